/*
 * Drives MainActivity through FakeMeter with a connected meter sending readings, presses the
 * record button, and checks the label, the button colour and the sample files saved on disk. Each
 * test first calls start, which stores the recording limits, starts the activity, connects and
 * feeds some readings. Further feed calls then advance the readings over time. Saved files are
 * read back through Samples, and each name begins with digits tied to the recorded modes.
 */
package kr.co.raldefen.dl429;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.graphics.Color;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

/** Recording to files from MainActivity, with the meter connected and sending readings. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Set by start and used by the helpers, so start must run before record or shownCount.
     */
    FakeMeter meter;
    BluetoothGatt gatt;

    private MainActivity start(int maxSamples, boolean continuous) {
        // commit writes synchronously, so the activity created next reads these two values.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.SETTING_FILE_NAME, Context.MODE_PRIVATE)
                .edit().putInt("max number of records in a file", maxSamples)
                .putBoolean("continuous logging", continuous).commit();
        meter = new FakeMeter(true, true);
        MainActivity activity = meter.start();
        gatt = meter.connect();
        // A first stretch of readings reaches the display before any test presses record.
        meter.feed(gatt, 1, 0, 300);
        return activity;
    }

    private void record() throws Exception {
        // The same button starts and stops recording; each click toggles it.
        meter.view(LayoutManager.ObjectID.RECORD_BTN).performClick();
    }

    private String shownCount() throws Exception {
        // The label reads "N samples" while recording and is empty once recording stops.
        return ((TextView) meter.view(LayoutManager.ObjectID.RECORD_TXT)).getText().toString();
    }

    @Test
    public void recordSamplesEverySecondAndSavesOnStop() throws Exception {
        MainActivity activity = start(100, false);
        record();
        assertEquals(Color.RED, ((Button) meter.view(LayoutManager.ObjectID.RECORD_BTN)).getCurrentTextColor());
        // With one sample per second, this stretch gives three samples, the first taken when
        // recording starts.
        meter.feed(gatt, 1, 0, 2500);
        assertEquals("3 samples", shownCount());
        record();
        // Saving after stop finishes only once the clock advances, so the label is checked after a
        // tick.
        FakeMeter.tick(100);
        assertEquals("", shownCount());

        List<String> files = Samples.getSampleFileList(activity);
        assertEquals(1, files.size());
        assertTrue(files.get(0), files.get(0).startsWith("0100"));
        Samples samples = Samples.readFromDiskWithFileName(activity, files.get(0));
        assertEquals(3, samples.count());
        assertEquals("DCV", samples.topModeString);
        assertEquals("ACV", samples.bottomModeString);

        // Recording again within the same second runs one loop, not two.
        record();
        // Three samples here, not six, shows the earlier loop was stopped before the new one
        // began.
        meter.feed(gatt, 1, 0, 2500);
        assertEquals("3 samples", shownCount());
    }

    @Test
    public void aLogThatCannotBeWrittenIsNotReportedSaved() throws Exception {
        MainActivity activity = start(100, false);
        record();
        meter.feed(gatt, 1, 0, 1500);
        // makeFileName is private, so reflection gets the name the current recording will be saved
        // under.
        Method fileName = Samples.class.getDeclaredMethod("makeFileName");
        fileName.setAccessible(true);
        Object samples = MeterLinkTest.field(activity, MainActivity.class, "sampleData");
        // A directory already holding that name blocks the write, so the save fails, the toast
        // must say so and no file is listed.
        assertTrue(new File(activity.getFilesDir(), (String) fileName.invoke(samples)).mkdir());
        record();
        assertEquals("The log could not be saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(Samples.getSampleFileList(activity).isEmpty());
    }

    @Test
    public void closingTheAppSavesTheRecordingAndStopsItsTimers() throws Exception {
        MainActivity activity = start(100, false);
        record();
        meter.feed(gatt, 1, 0, 1500);
        // Pausing, stopping and destroying the activity must save the two samples and leave no
        // pending message on any of the three timer handlers.
        meter.controller.pause().stop().destroy();
        assertEquals(2, Samples.readFromDiskWithFileName(activity, Samples.getSampleFileList(activity).get(0)).count());
        assertFalse(activity.displayTimerHandler.hasMessages(0));
        assertFalse(activity.connectTimerHandler.hasMessages(0));
        assertFalse(activity.loggingTimerHandler.hasMessages(0));
    }

    @Test
    public void aFullFileIsSavedAndRecordingStops() throws Exception {
        // A limit of three samples per file, with continuous logging off.
        MainActivity activity = start(3, false);
        record();
        // The third sample fills the file, so it is saved, recording ends and the button turns
        // back to white.
        meter.feed(gatt, 1, 0, 4500);
        assertEquals("", shownCount());
        assertEquals(Color.WHITE, ((Button) meter.view(LayoutManager.ObjectID.RECORD_BTN)).getCurrentTextColor());
        List<String> files = Samples.getSampleFileList(activity);
        assertEquals(1, files.size());
        assertEquals(3, Samples.readFromDiskWithFileName(activity, files.get(0)).count());
    }

    @Test
    public void continuousLoggingGoesOnInTheNextFile() throws Exception {
        MainActivity activity = start(3, true);
        record();
        // With continuous logging on, the full file of three is saved and a new one starts, which
        // holds two samples by the end of this feed.
        meter.feed(gatt, 1, 0, 4500);
        assertEquals("2 samples", shownCount());
        assertEquals(1, Samples.getSampleFileList(activity).size());
    }

    @Test
    public void aModeChangeSavesAndStartsAnew() throws Exception {
        MainActivity activity = start(100, false);
        record();
        meter.feed(gatt, 1, 0, 2500);
        // A different mode in the readings saves the first file under the old mode and starts a
        // new recording, which already holds two samples.
        meter.feed(gatt, 6, 0, 1800);
        List<String> files = Samples.getSampleFileList(activity);
        assertEquals(1, files.size());
        assertTrue(files.get(0), files.get(0).startsWith("0100"));
        assertEquals("2 samples", shownCount());
        // Stopping saves the second file; list order isn't relied on, so either entry may carry
        // the new mode.
        record();
        files = Samples.getSampleFileList(activity);
        assertEquals(2, files.size());
        assertTrue(files.toString(), files.get(0).startsWith("0600") || files.get(1).startsWith("0600"));
    }

    @Test
    public void aLostLinkStopsAndSaves() throws Exception {
        MainActivity activity = start(100, false);
        record();
        meter.feed(gatt, 1, 0, 1500);
        // The shadow reports the link as dropped; after a tick, recording has stopped and its two
        // samples are on disk.
        shadowOf(gatt).notifyDisconnection(FakeMeter.ADDRESS);
        FakeMeter.tick(1000);
        assertEquals("", shownCount());
        assertEquals(2, Samples.readFromDiskWithFileName(activity, Samples.getSampleFileList(activity).get(0)).count());
    }
}
