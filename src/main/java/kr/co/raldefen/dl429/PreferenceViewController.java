/*
 * Lets the user edit button sound, vibration, continuous logging, a refresh rate in milliseconds,
 * records per file and a sampling interval, then hands the values back. onCreate seeds the fields
 * from the launching Intent and pushes them into switches and seek bars. Only then does it attach
 * the shared listeners. From then on the listeners and the plus/minus buttons keep the fields
 * current, and onBackPressed saves them to SharedPreferences and returns them in the result
 * Intent. The sampling interval, in seconds, is split across a minute bar and a second bar and is
 * rebuilt from both whenever either bar moves.
 */
package kr.co.raldefen.dl429;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

public class PreferenceViewController extends Activity {

    /**
     * Working copies of the settings; the UI listeners update them and onBackPressed writes them
     * out.
     */
    private boolean bButtonSound;
    private boolean bButtonVibration;
    private boolean bContinuousRecording;
    private int refreshRate;
    private int maxSamples;
    /**
     * Total seconds; the plus/minus buttons keep it within 1 to 3599 (59 min 59 s).
     */
    private int samplingInterval;

    private Switch soundSwitch;
    private Switch vibrationSwitch;
    private Switch continuousSwitch;

    private TextView refreshRateText;
    private TextView samplingIntervalText;
    private TextView maxSamplesText;

    private SeekBar refreshRateBar;
    private SeekBar maxSamplesBar;
    private SeekBar minuteBar;
    private SeekBar secondBar;

    /**
     * These strings serve as SharedPreferences keys, Intent extra names and view tags. Changing a
     * value leaves settings already saved under the old string unread.
     */
    static final String BUTTON_SOUND = "button sound";
    static final String BUTTON_VIBRATION = "buttion vibration";
    static final String REFRESH_RATE = "refresh rate";
    static final String CONTINUOUS_LOGGING = "continuous logging";
    static final String MAX_NUM_OF_REC_IN_FILE = "max number of records in a file";
    static final String SAMPLING_INTERVAL = "sampling interval";
    static final String MINUTE_RATE = "minute rate";
    static final String SECOND_RATE = "second rate";
    static final String MINUTE_PLUS = "minute plus";
    static final String SECOND_PLUS = "second plus";
    static final String MINUTE_MINUS = "minute minus";
    static final String SECOND_MINUS = "second minus";

    @Override
    public void onBackPressed() {

        // commit() writes before the activity finishes, so the stored values are in place when the
        // caller resumes.
        SharedPreferences preferences = getSharedPreferences(MainActivity.SETTING_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(BUTTON_SOUND, bButtonSound);
        editor.putBoolean(BUTTON_VIBRATION, bButtonVibration);
        editor.putBoolean(CONTINUOUS_LOGGING, bContinuousRecording);
        editor.putInt(REFRESH_RATE, refreshRate);
        editor.putInt(MAX_NUM_OF_REC_IN_FILE, maxSamples);
        editor.putInt(SAMPLING_INTERVAL, samplingInterval);
        editor.commit();

        // The caller gets the same values as extras under the same keys, together with RESULT_OK.
        Intent intent = new Intent();
        intent.putExtra(BUTTON_SOUND, bButtonSound);
        intent.putExtra(BUTTON_VIBRATION, bButtonVibration);
        intent.putExtra(CONTINUOUS_LOGGING, bContinuousRecording);
        intent.putExtra(REFRESH_RATE, refreshRate);
        intent.putExtra(MAX_NUM_OF_REC_IN_FILE, maxSamples);
        intent.putExtra(SAMPLING_INTERVAL, samplingInterval);

        setResult(RESULT_OK, intent);
        // Runs last so the result is already set when the activity finishes.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity.adjustFontScale(this);

        setContentView(R.layout.preference_view_layout);

        Intent passed = getIntent();

        // Missing extras fall back to sound, vibration and continuous logging off, 100 for refresh
        // rate and record count, and a 1 s interval.
        bButtonSound = passed.getBooleanExtra(BUTTON_SOUND, false);
        bButtonVibration = passed.getBooleanExtra(BUTTON_VIBRATION, false);
        bContinuousRecording = passed.getBooleanExtra(CONTINUOUS_LOGGING, false);
        refreshRate = passed.getIntExtra(REFRESH_RATE, 100);
        maxSamples = passed.getIntExtra(MAX_NUM_OF_REC_IN_FILE, 100);
        samplingInterval = passed.getIntExtra(SAMPLING_INTERVAL, 1);

        // Each control gets its value before its listener is attached, so seeding the UI does not
        // fire callbacks that rewrite the fields.
        soundSwitch = findViewById(R.id.pref_btn_sound_switch);
        soundSwitch.setChecked(bButtonSound);
        // The tag is the constant object itself; the listeners compare tags by reference, so it
        // must be this exact String.
        soundSwitch.setTag(BUTTON_SOUND);
        soundSwitch.setOnCheckedChangeListener(switchChangeListener);

        vibrationSwitch = findViewById(R.id.pref_btn_vibration_switch);
        vibrationSwitch.setChecked(bButtonVibration);
        vibrationSwitch.setTag(BUTTON_VIBRATION);
        vibrationSwitch.setOnCheckedChangeListener(switchChangeListener);

        continuousSwitch = findViewById(R.id.continuous_rec_switch);
        continuousSwitch.setChecked(bContinuousRecording);
        continuousSwitch.setTag(CONTINUOUS_LOGGING);
        continuousSwitch.setOnCheckedChangeListener(switchChangeListener);

        refreshRateText = findViewById(R.id.pref_refresh_rate_text);
        refreshRateText.setText(String.format(getString(R.string.preference_refresh_rate) + " (%d ms)", refreshRate));

        samplingIntervalText = findViewById(R.id.sampling_interval_text);
        setSampleIntervalText();

        maxSamplesText = findViewById(R.id.max_samples_text);
        maxSamplesText.setText(String.format(getString(R.string.max_num_of_samples) + " (%d)", maxSamples));

        refreshRateBar = findViewById(R.id.pref_refresh_rate_seekBar);
        refreshRateBar.setTag(REFRESH_RATE);
        refreshRateBar.setProgress(refreshRate);
        refreshRateBar.setOnSeekBarChangeListener(seekBarChangeListener);

        maxSamplesBar = findViewById(R.id.max_num_of_samples_seekBar);
        maxSamplesBar.setTag(MAX_NUM_OF_REC_IN_FILE);
        maxSamplesBar.setProgress(maxSamples);
        maxSamplesBar.setOnSeekBarChangeListener(seekBarChangeListener);

        // If the listener were already attached, setting the minute bar would recompute
        // samplingInterval from a second bar not yet set. For example, 75 s gives minute 1 and
        // second 15.
        minuteBar = findViewById(R.id.minute_seek_bar);
        minuteBar.setTag(MINUTE_RATE);
        minuteBar.setProgress(samplingInterval / 60);
        minuteBar.setOnSeekBarChangeListener(seekBarChangeListener);

        secondBar = findViewById(R.id.second_seek_bar);
        secondBar.setTag(SECOND_RATE);
        secondBar.setProgress(samplingInterval % 60);
        secondBar.setOnSeekBarChangeListener(seekBarChangeListener);

        Button minuteMinus = findViewById(R.id.minute_minus_btn);
        minuteMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below one minute there is nothing to take away. When the result is 0, the second
                // bar is forced to 1 so the listener rebuilds the interval as 1 s: 60 -> 0 -> 1.
                if(samplingInterval < 60) return;
                samplingInterval -= 60;

                minuteBar.setProgress(samplingInterval / 60);
                if(samplingInterval == 0) secondBar.setProgress(1);

                setSampleIntervalText();
            }
        });

        Button minutePlus = findViewById(R.id.minute_plus_btn);
        minutePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 3540 is 59 minutes, so the largest result is 3539 + 60 = 3599. The listener then
                // rebuilds the same value from both bars.
                if(samplingInterval >= 3540) return;
                samplingInterval += 60;

                minuteBar.setProgress(samplingInterval / 60);

                setSampleIntervalText();
            }
        });

        Button secondMinus = findViewById(R.id.second_minus_btn);
        secondMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1 s is the floor.
                if(samplingInterval == 1) return;
                samplingInterval -= 1;

                // A step across a whole minute moves the minute bar too. The bars' listener
                // rebuilds samplingInterval from both, so the new value is kept aside first.
                int interval = samplingInterval;
                // For example, 120 -> 119: moving the minute bar to 1 lets the listener set
                // samplingInterval to 60 + 0 = 60. The saved 119 then puts the second bar at 59,
                // giving 119 again.
                minuteBar.setProgress(interval / 60);
                secondBar.setProgress(interval % 60);

                setSampleIntervalText();
            }
        });

        Button secondPlus = findViewById(R.id.second_plus_btn);
        secondPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 3599 is the ceiling. For example, 59 -> 60: the minute bar goes to 1, briefly
                // giving 60 + 59 = 119, and then the second bar goes to 0, giving 60.
                if(samplingInterval == 3599) return;
                samplingInterval += 1;

                int interval = samplingInterval;
                minuteBar.setProgress(interval / 60);
                secondBar.setProgress(interval % 60);

                setSampleIntervalText();
            }
        });
    }

    /**
     * One listener serves all four bars, told apart by tag. A setProgress call inside it to a new
     * value calls it again with fromUser false, and that pass stores the adjusted value.
     */
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(seekBar.getTag() == REFRESH_RATE) {
                if(fromUser) {
                    // User moves are clamped to at least 100 and floored to a multiple of 100,
                    // e.g. 250 -> 200 and 40 -> 100. Programmatic changes are taken as they are.
                    if(progress < 100) progress = 100;
                    progress = (progress / 100) * 100;
                    // Pushes the snapped value back onto the bar so the thumb matches what is
                    // stored.
                    refreshRateBar.setProgress(progress);
                }
                refreshRate = progress;
                refreshRateText.setText(String.format(getString(R.string.preference_refresh_rate) + " (%d ms)", refreshRate));
            } else if(seekBar.getTag() == MAX_NUM_OF_REC_IN_FILE) {
                if(fromUser) {
                    if(progress < 100) progress = 100;
                    progress = (progress / 100) * 100;
                    maxSamplesBar.setProgress(progress);
                }
                maxSamples = progress;
                maxSamplesText.setText(String.format(getString(R.string.max_num_of_samples) + " (%d)", maxSamples));
            } else if(seekBar.getTag() == MINUTE_RATE) {
                if(fromUser) {
                    // Minute 0 with second 0 would mean a 0 s interval, so the second bar is
                    // nudged to 1.
                    if(progress == 0 && secondBar.getProgress() == 0) secondBar.setProgress(1);
                    minuteBar.setProgress(progress);
                }
                // Rebuilt from both bars rather than from progress, so the result holds whichever
                // bar moved, including the nudged second bar.
                samplingInterval = (minuteBar.getProgress() * 60) + secondBar.getProgress();
                setSampleIntervalText();
            } else if(seekBar.getTag() == SECOND_RATE) {
                if(fromUser) {
                    // Same guard as for minutes: 0 min 0 s becomes 0 min 1 s, and setProgress then
                    // re-enters with the corrected value.
                    if(progress == 0 && minuteBar.getProgress() == 0) progress = 1;
                    secondBar.setProgress(progress);
                }
                samplingInterval = (minuteBar.getProgress() * 60) + secondBar.getProgress();
                setSampleIntervalText();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    CompoundButton.OnCheckedChangeListener switchChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Reference comparison against the constants set as tags in onCreate; a switch with
            // any other tag changes nothing.
            if(buttonView.getTag() == BUTTON_SOUND) {
                bButtonSound = isChecked;
            } else if(buttonView.getTag() == BUTTON_VIBRATION) {
                bButtonVibration = isChecked;
            } else if(buttonView.getTag() == CONTINUOUS_LOGGING) {
                bContinuousRecording = isChecked;
            }
        }
    };

    private void setSampleIntervalText()
    {
        // Splits the seconds into minutes and seconds for display, e.g. 75 shows 1 and 15.
        samplingIntervalText.setText(String.format(getString(R.string.pref_sampling_interval) + " (%d " + getString(R.string.minute) + " %d" + getString(R.string.second) + ")", samplingInterval / 60, samplingInterval % 60));
    }
}
