/*
 * Records two real files by playing the meter through FakeMeter, then opens them the way the app
 * does. The Intent from LOGS_BTN builds LogListView, and a row's Intent, or one built directly,
 * builds SampleViewController. SampleViewController loads a file into the static sampleData, which
 * the Summary and Samples screens built later in a test read. The Samples-tab test skips the meter
 * and builds a recording in memory. No order is assumed for Samples.getSampleFileList; each test
 * picks its file by the mode digits at the start of the name.
 */
package kr.co.raldefen.dl429;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTabHost;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Saved logs: the list, edit mode, and the recording view that a tap opens. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    /** Records two files from the meter: DCV-ACV, then OHM-ACV. */
    static MainActivity recordTwoFiles(FakeMeter meter) throws Exception {
        MainActivity activity = meter.start();
        BluetoothGatt gatt = meter.connect();
        // Three packet pairs reach the app before the first record press.
        meter.feed(gatt, 1, 0, 300);
        View record = meter.view(LayoutManager.ObjectID.RECORD_BTN);
        // The first press starts the DCV-ACV file; with 2.5 s of readings in it, it holds the
        // three samples and the "1 second" interval that
        // recordingViewOffersSummarySamplesAndExportTabs checks, and the next press ends it.
        record.performClick();
        meter.feed(gatt, 1, 0, 2500);
        record.performClick();
        // Switching the top to mode 6 between files gives the second file a name starting 0600.
        meter.feed(gatt, 6, 0, 1000);
        record.performClick();
        meter.feed(gatt, 6, 0, 1500);
        record.performClick();
        return activity;
    }

    @Test
    public void logsListTheSavedFilesAndEditDeletes() throws Exception {
        FakeMeter meter = new FakeMeter(true, true);
        MainActivity activity = recordTwoFiles(meter);
        meter.view(LayoutManager.ObjectID.LOGS_BTN).performClick();
        // LOGS_BTN only starts LogListView; the test builds that activity from the captured
        // Intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        LogListView logs = Robolectric.buildActivity(LogListView.class, started).setup().get();
        ListView list = logs.findViewById(R.id.logsList);
        assertEquals(2, list.getAdapter().getCount());
        List<String> files = Samples.getSampleFileList(activity);
        View row = list.getAdapter().getView(0, null, list);
        // A file name is two two-digit mode numbers and then the record time: the title drops the
        // first four characters, and 0600 marks top mode 6 (OHM) with bottom mode 0 (ACV), 0100
        // the DCV-ACV file.
        assertEquals(files.get(0).substring(4), ((TextView) row.findViewById(R.id.LogItemTitle)).getText().toString());
        assertEquals(files.get(0).startsWith("0600") ? "OHM-ACV" : "DCV-ACV",
                ((TextView) row.findViewById(R.id.LogItemSubTitle)).getText().toString());
        // Delete buttons stay hidden outside edit mode.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.LogItemDeleteBtn).getVisibility());

        TextView edit = logs.findViewById(R.id.LogEditBtn);
        // Edit switches the label between Edit and Done; the row is fetched again afterwards
        // because getView with a null convertView inflates a new row that shows the current mode.
        edit.performClick();
        assertEquals("Done", edit.getText().toString());
        row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.LogItemDeleteBtn).getVisibility());
        // Deleting row 0 removes both the row and the saved file, leaving files.get(1).
        row.findViewById(R.id.LogItemDeleteBtn).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, Samples.getSampleFileList(activity).size());
        assertFalse(Samples.getSampleFileList(activity).contains(files.get(0)));
        edit.performClick();
        assertEquals("Edit", edit.getText().toString());
        // A third click re-enters edit mode so that the back press can be seen to leave it:
        // bViewMode is true afterwards.
        edit.performClick();
        logs.onBackPressed();
        assertTrue(LogListView.bViewMode);

        row = list.getAdapter().getView(0, null, list);
        // In view mode a tap opens the recording and passes the remaining file's name as the
        // K_FILENAME_EXTRA extra.
        row.performClick();
        Intent open = shadowOf(logs).getNextStartedActivity();
        assertEquals(SampleViewController.class.getName(), open.getComponent().getClassName());
        assertEquals(files.get(1), open.getStringExtra(SampleViewController.K_FILENAME_EXTRA));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void recordingViewOffersSummarySamplesAndExportTabs() throws Exception {
        FakeMeter meter = new FakeMeter(true, true);
        MainActivity activity = recordTwoFiles(meter);
        // Picks the DCV-ACV file, starting 0100, whichever position it has in the list.
        String file = Samples.getSampleFileList(activity).get(0);
        if (!file.startsWith("0100")) file = Samples.getSampleFileList(activity).get(1);
        SampleViewController view = Robolectric.buildActivity(SampleViewController.class,
                new Intent(activity, SampleViewController.class).putExtra(SampleViewController.K_FILENAME_EXTRA, file))
                .setup().get();
        // SampleViewController has loaded the file into the static sampleData that every tab
        // screen reads.
        Samples samples = SampleViewController.sampleData;
        assertEquals(3, samples.count());
        TabHost tabs = view.findViewById(android.R.id.tabhost);
        String[] labels = {"Summary", "Samples", "Export"};
        Class<?>[] screens = {SummaryView.class, SampleListView.class, ExportView.class};
        // For each of the three tabs the label and the activity named by its content Intent are
        // checked.
        for (int i = 0; i < 3; i++) {
            tabs.setCurrentTab(i);
            ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(tabs).getCurrentTabSpec());
            assertEquals(labels[i], spec.getIndicatorLabel());
            assertEquals(screens[i].getName(), spec.getContentAsIntent().getComponent().getClassName());
        }

        // SummaryView is built on its own rather than inside the tab host; it reads the same
        // static sampleData.
        ActivityController<SummaryView> controller = Robolectric.buildActivity(SummaryView.class).setup();
        SummaryView summary = controller.get();
        // The bottom was fed a constant 2000 at range 1, so its max, average and min all read
        // 2.000.
        String[][] shown = {{samples.getStartTimeString(), "1 second", "3", "DCV"},
                {"ACV", "2.000", "2.000", "2.000"}};
        int[][] ids = {{R.id.dataValue, R.id.intervalValue, R.id.numOfSamplesValue, R.id.topModeValue},
                {R.id.bottomModeValue, R.id.bottomMaxValue, R.id.bottomAvgValue, R.id.bottomMinValue}};
        for (int row = 0; row < 2; row++)
            for (int i = 0; i < 4; i++)
                assertEquals(shown[row][i], ((TextView) summary.findViewById(ids[row][i])).getText().toString());
        // The top max is recomputed from the stored values and compared after the same
        // three-decimal formatting; Float.MIN_VALUE is the smallest positive float, below every
        // top value fed here.
        float max = Float.MIN_VALUE;
        for (Number value : samples.getSampleList(0)) max = Math.max(max, value.floatValue());
        assertEquals(String.format("%.3f", max), ((TextView) summary.findViewById(R.id.topMaxValue)).getText().toString());
        // The graph container's first child is the plot, and each of its two series must hold the
        // three samples.
        DualGraph_new plot = (DualGraph_new) ((ViewGroup) summary.findViewById(R.id.graph)).getChildAt(0);
        for (String graph : new String[] {"leftGraph", "rightGraph"}) {
            GraphView_new series = (GraphView_new) MeterLinkTest.field(plot, DualGraph_new.class, graph);
            assertEquals(3, series.getSeriesSet().iterator().next().size());
        }

        // The graph fills the room below the figures: the width less the 8 dp padding and 250 dp
        // high in portrait; after the turn, LayoutManager.screenHeight wide, scrolling sideways.
        FakeMeter.idle();
        // The content frame is the window that the graph has to fit inside.
        View root = summary.findViewById(android.R.id.content);
        assertGraphBelowFigures(summary, plot, root, "portrait");
        // At xhdpi one dp is two pixels, so 8 dp of padding on each side takes 2 × 16 px and 250
        // dp is 500 px.
        assertEquals(root.getWidth() - 2 * 16, plot.getWidth());
        assertEquals(500, plot.getHeight());
        MainActivityStartTest.turnToLandscape(controller);
        FakeMeter.idle();
        assertGraphBelowFigures(summary, plot, root, "landscape");
        // After the turn the plot's width equals LayoutManager.screenHeight.
        assertEquals(LayoutManager.screenHeight, plot.getWidth());
        // The plot is wider than its container's parent, which is what lets it scroll sideways,
        // and it still takes over half the window height.
        assertTrue(plot.getWidth() > ((View) plot.getParent().getParent()).getWidth());
        assertTrue(plot.getHeight() > root.getHeight() / 2);
    }

    /**
     * Prints the window and graph geometry to the test log, then checks that four figures are laid
     * out (height above zero) and end at or above the graph's top, and that the graph's bottom
     * stays inside the root.
     */
    private static void assertGraphBelowFigures(Activity summary, View plot, View root, String name) {
        int[] at = new int[2];
        plot.getLocationInWindow(at);
        System.out.printf("%s: window %dx%d, graph %dx%d at (%d, %d)%n", name, root.getWidth(), root.getHeight(),
                plot.getWidth(), plot.getHeight(), at[0], at[1]);
        int graphTop = at[1];
        // The date, the sample count and both Min figures are checked; the single array at is
        // reused for each location read.
        for (int id : new int[] {R.id.dataValue, R.id.numOfSamplesValue, R.id.topMinValue, R.id.bottomMinValue}) {
            View figure = summary.findViewById(id);
            figure.getLocationInWindow(at);
            assertTrue(name, figure.getHeight() > 0 && at[1] + figure.getHeight() <= graphTop);
        }
        root.getLocationInWindow(at);
        assertTrue(name, graphTop + plot.getHeight() <= at[1] + root.getHeight());
    }

    @Test
    public void samplesTabListsDateTimeAndBothValuesWithOverloads() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Interval 1 second; the second argument is passed through as the tests elsewhere use it.
        Samples samples = new Samples(host, 100, 1, false);
        samples.setMode((byte) 1, "DCV", "V", 0);
        samples.setMode((byte) 6, "OHM", "K\u2126", 1);
        samples.startWriteToFile();
        // In the int array 0 is a plain value, 1 an overload and -1 a negative overload: the
        // bottom texts below read " O.L." and "- O.L." with the unit after three spaces.
        samples.addSamples(new float[] {1.5f, 2f}, new int[] {0, 1});
        samples.addSamples(new float[] {-0.25f, 3f}, new int[] {0, -1});
        SampleViewController.sampleData = samples;

        SampleListView list = Robolectric.buildActivity(SampleListView.class).setup().get();
        assertEquals(2, list.getListView().getAdapter().getCount());
        View row = list.getListView().getAdapter().getView(1, null, list.getListView());
        // Date and time are formatted here in Locale.US from the sample's own stored time, so the
        // expected text follows whatever clock the recording took.
        Date time = samples.sampleDateAtIndex(1).getTime();
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(time), text(row, R.id.SampleDate));
        assertEquals(new SimpleDateFormat("[HH:mm:ss]", Locale.US).format(time), text(row, R.id.SampleTime));
        // Values print as given, without fixed decimals, then a space and the unit: -0.25 gives
        // "-0.25 V".
        assertEquals("-0.25 V", text(row, R.id.TopValue));
        assertEquals("- O.L.   K\u2126", text(row, R.id.BottomValue));
        row = list.getListView().getAdapter().getView(0, null, list.getListView());
        assertEquals("1.5 V", text(row, R.id.TopValue));
        assertEquals(" O.L.   K\u2126", text(row, R.id.BottomValue));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
