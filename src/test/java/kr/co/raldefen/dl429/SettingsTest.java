/*
 * Exercises PreferenceViewController, both when opened from MainActivity's menu and when opened
 * alone with a crafted Intent, checking its labels, seek bars and buttons, what it writes to
 * shared preferences and what it returns in its result Intent. The first test hands that result
 * back to MainActivity, checks the sampling interval, button sound and graph title it applies, and
 * checks that a newly started activity reads the same values. The last test follows the menu to
 * the information screen and then on to the distributor web page.
 */
package kr.co.raldefen.dl429;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen, its rules, and the information screen, opened from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * setup runs the activity lifecycle through resume, so its views exist and can take clicks.
     */
    private static PreferenceViewController open(Intent intent) {
        return Robolectric.buildActivity(PreferenceViewController.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Calls the listener directly with fromUser set to true, as a user's drag would, instead of
     * setting the bar's progress.
     */
    private static void drag(PreferenceViewController prefs, int barId, int progress) {
        prefs.seekBarChangeListener.onProgressChanged(prefs.findViewById(barId), progress, true);
    }

    /**
     * The interval in seconds is the minute bar times 60 plus the second bar, so 2 and 2 give 122.
     */
    private static int interval(PreferenceViewController prefs) {
        return ((SeekBar) prefs.findViewById(R.id.minute_seek_bar)).getProgress() * 60
                + ((SeekBar) prefs.findViewById(R.id.second_seek_bar)).getProgress();
    }

    /**
     * Reflection reaches the private plot and its left graph to read the time-axis title.
     */
    private static String domainTitle(MainActivity activity) throws Exception {
        Object plot = MeterLinkTest.field(activity, MainActivity.class, "mPlot");
        return ((GraphView_new) MeterLinkTest.field(plot, DualGraph_new.class, "leftGraph")).domainTitle;
    }

    @Test
    public void settingsAreEditedStoredAndApplied() throws Exception {
        FakeMeter meter = new FakeMeter(true, true);
        MainActivity activity = meter.start();
        BluetoothGatt gatt = meter.connect();
        meter.feed(gatt, 1, 0, 300);
        meter.view(LayoutManager.ObjectID.RECORD_BTN).performClick();
        meter.feed(gatt, 1, 0, 1500);

        // Opening settings while recording saves the recording first, so one file already exists.
        shadowOf(activity).clickMenuItem(R.id.menu_preference);
        assertEquals(1, Samples.getSampleFileList(activity).size());
        // Settings is started for a result, and its Intent carries the current values in.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        PreferenceViewController prefs = open(intent);
        assertTrue(((Switch) prefs.findViewById(R.id.pref_btn_sound_switch)).isChecked());
        // The screen starts from the defaults: sound on, 100 ms refresh, 100 samples per file and
        // a one-second interval.
        assertEquals("Refresh rate (100 ms)", text(prefs, R.id.pref_refresh_rate_text));
        assertEquals("Max samples in a file (100)", text(prefs, R.id.max_samples_text));
        assertEquals("Sampling interval (0 minute 1second)", text(prefs, R.id.sampling_interval_text));

        prefs.findViewById(R.id.pref_btn_sound_switch).performClick();
        prefs.findViewById(R.id.continuous_rec_switch).performClick();
        // 250 snaps down to 200 on the refresh bar; 40 is below the samples bar's floor, so 100 is
        // what gets stored.
        drag(prefs, R.id.pref_refresh_rate_seekBar, 250);
        drag(prefs, R.id.max_num_of_samples_seekBar, 40);
        // Two minutes plus one more second gives 2 minutes 2 seconds, 122 seconds in total.
        drag(prefs, R.id.minute_seek_bar, 2);
        prefs.findViewById(R.id.second_plus_btn).performClick();
        assertEquals("Refresh rate (200 ms)", text(prefs, R.id.pref_refresh_rate_text));
        assertEquals("Sampling interval (2 minute 2second)", text(prefs, R.id.sampling_interval_text));
        // Going back stores the settings and sets the result Intent.
        prefs.onBackPressed();

        SharedPreferences stored = activity.getSharedPreferences(MainActivity.SETTING_FILE_NAME, Context.MODE_PRIVATE);
        assertFalse(stored.getBoolean("button sound", true));
        assertTrue(stored.getBoolean("continuous logging", false));
        assertEquals(200, stored.getInt("refresh rate", 0));
        assertEquals(100, stored.getInt("max number of records in a file", 0));
        assertEquals(122, stored.getInt("sampling interval", 0));

        // Delivering the result lets MainActivity apply the new interval, turn off button sound
        // and update the graph's axis title.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(prefs).getResultIntent());
        assertEquals(122, ((Samples) MeterLinkTest.field(activity, MainActivity.class, "sampleData")).samplingInterval.intValue());
        assertFalse(meter.view(LayoutManager.ObjectID.HOLD_BTN).isSoundEffectsEnabled());
        assertEquals("Time(unit: 2 seconds)", domainTitle(activity));

        // A fresh activity reads the stored settings back, so the title and the interval carry
        // over.
        MainActivity next = new FakeMeter(true, true).start();
        assertEquals("Time(unit: 2 seconds)", domainTitle(next));
        assertEquals(122, ((Samples) MeterLinkTest.field(next, MainActivity.class, "sampleData")).samplingInterval.intValue());
    }

    @Test
    public void barsSnapDownToHundredsAndNoLowerThan100() {
        PreferenceViewController prefs = open(new Intent());
        // 40 is raised to 100, the lowest value allowed, and 990 snaps down to 900.
        drag(prefs, R.id.pref_refresh_rate_seekBar, 40);
        assertEquals(100, ((SeekBar) prefs.findViewById(R.id.pref_refresh_rate_seekBar)).getProgress());
        drag(prefs, R.id.max_num_of_samples_seekBar, 990);
        assertEquals("Max samples in a file (900)", text(prefs, R.id.max_samples_text));
    }

    @Test
    public void intervalStaysWithinOneSecondAnd3599() {
        // Starting at 60 s, minus gives 59 and plus returns to 60.
        PreferenceViewController prefs = open(new Intent().putExtra(PreferenceViewController.SAMPLING_INTERVAL, 60));
        prefs.findViewById(R.id.second_minus_btn).performClick();
        assertEquals(59, interval(prefs));
        prefs.findViewById(R.id.second_plus_btn).performClick();
        assertEquals(60, interval(prefs));
        prefs.findViewById(R.id.second_minus_btn).performClick();
        // At 0 minutes 59 s, minute minus has no whole minute to take away, so the interval stays
        // at 59.
        prefs.findViewById(R.id.minute_minus_btn).performClick();
        assertEquals(59, interval(prefs));
        // Dragging the seconds to 0 with zero minutes is raised to the 1 s floor, and minus can't
        // go below it.
        drag(prefs, R.id.second_seek_bar, 0);
        assertEquals(1, interval(prefs));
        prefs.findViewById(R.id.second_minus_btn).performClick();
        assertEquals(1, interval(prefs));

        prefs = open(new Intent().putExtra(PreferenceViewController.SAMPLING_INTERVAL, 60));
        // At 1 minute 0 s, dragging the minutes to 0 would leave 0 s, so the interval becomes 1 s.
        drag(prefs, R.id.minute_seek_bar, 0);
        assertEquals(1, interval(prefs));

        // 3598 is 59 minutes 58 seconds; neither minute plus nor the two second presses can take
        // it past 3599.
        prefs = open(new Intent().putExtra(PreferenceViewController.SAMPLING_INTERVAL, 3598));
        prefs.findViewById(R.id.minute_plus_btn).performClick();
        prefs.findViewById(R.id.second_plus_btn).performClick();
        prefs.findViewById(R.id.second_plus_btn).performClick();
        assertEquals(3599, interval(prefs));
        prefs.onBackPressed();
        // The clamped value is also what the result Intent returns.
        assertEquals(3599, shadowOf(prefs).getResultIntent().getIntExtra(PreferenceViewController.SAMPLING_INTERVAL, 0));
    }

    @Test
    public void informationShowsTheVersionAndFindsDistributors() {
        MainActivity activity = new FakeMeter(false, true).start();
        shadowOf(activity).clickMenuItem(R.id.menu_information);
        InfoViewController info = Robolectric.buildActivity(InfoViewController.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("1.8.8", text(info, R.id.version));

        // The distributor button opens a web activity that must have JavaScript on and must load
        // the locator page.
        info.findViewById(R.id.find_distributor_btn).performClick();
        FindDistributorActivity distributor = Robolectric.buildActivity(FindDistributorActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        WebView web = distributor.findViewById(R.id.web_view);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("http://www.vendor.example/distributor-locator", shadowOf(web).getLastLoadedUrl());
    }
}
