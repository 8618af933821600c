/*
 * Runs the main screen of an app that shows two live readings from a Bluetooth-linked instrument,
 * sends button presses to it as four-byte commands, and can plot and log the readings. onCreate
 * reads the saved settings, builds every view into the viewObjs map keyed by
 * LayoutManager.ObjectID, and places each one through LayoutManager for the current orientation.
 * Three Handler loops on the main thread drive the rest: one copies the Protocol fields into the
 * views every refreshRate milliseconds, one checks the link once a second and offers to reconnect,
 * and one appends samples to Samples while recording is on. Both click listeners find the pressed
 * view by its id, which is the ObjectID ordinal set when the view was created.
 */
package kr.co.raldefen.dl429;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {
    /**
     * Request code for a result handled in onActivityResult, where an OK result replaces
     * dataProvider with a new one and connects it at once.
     */
    public static final int REQUEST_ENABLE_BT = 2;
    /**
     * Request code for the preference screen, whose result carries the changed settings back as
     * intent extras.
     */
    private static final int PREFERENCE_ACTIVITY = 1;

    /**
     * Name of the SharedPreferences file that onCreate reads its starting settings from.
     */
    static final String SETTING_FILE_NAME = "DL429_Setting";
    /**
     * Used for every vibration in this class, including the one triggered by a sync flag from the
     * device.
     */
    static final int VIBRATION_TIME = 50; // millisecond
    /**
     * Four-byte commands written to the device with dataProvider.send. The click and long-click
     * listeners below pick which one each button sends, and the inrush pair is chosen by the
     * inrush state last seen on the display.
     */
    static final byte[] KEYCODE_AUTORANGE = {(byte) 0x86, (byte) 0x04, (byte) 0x02, (byte) 0x01};
    static final byte[] KEYCODE_RANGE = {(byte) 0x86, (byte) 0x04, (byte) 0x02, (byte) 0x00};
    static final byte[] KEYCODE_HOLD = {(byte) 0x86, (byte) 0x04, (byte) 0x03, (byte) 0x00};
    static final byte[] KEYCODE_MMX = {(byte) 0x86, (byte) 0x04, (byte) 0x04, (byte) 0x01};
    static final byte[] KEYCODE_MMX_OFF = {(byte) 0x86, (byte) 0x04, (byte) 0x04, (byte) 0x00};
    static final byte[] KEYCODE_BACKLIGHT = {(byte) 0x86, (byte) 0x04, (byte) 0x08, (byte) 0x78};
    static final byte[] KEYCODE_VOLT_MODE = {(byte) 0x86, (byte) 0x04, (byte) 0x00, (byte) 0x00};
    static final byte[] KEYCODE_AMPS_MODE = {(byte) 0x86, (byte) 0x04, (byte) 0x00, (byte) 0x08};
    static final byte[] KEYCODE_TEMP_MODE = {(byte) 0x86, (byte) 0x04, (byte) 0x01, (byte) 0x06};
    static final byte[] KEYCODE_FAHR_MODE = {(byte) 0x86, (byte) 0x04, (byte) 0x00, (byte) 0x06};
    static final byte[] KEYCODE_OHM_MODE = {(byte) 0x86, (byte) 0x04, (byte) 0x00, (byte) 0x02};
    static final byte[] KEYCODE_HZ_MODE = {(byte) 0x86, (byte) 0x04, (byte) 0x06, (byte) 0x00};
    static final byte[] KEYCODE_INRUSH_ON = {(byte) 0x86, (byte) 0x04, (byte) 0x0A, (byte) 0x01};
    static final byte[] KEYCODE_INRUSH_OFF = {(byte) 0x86, (byte) 0x04, (byte) 0x0A, (byte) 0x00};
    static final byte[] KEYCODE_DISCONNECT = {(byte) 0x86, (byte) 0x04, (byte) 0x04, (byte) 0x04};
    static final byte[] KEYCODE_BUZZER = {(byte) 0x86, (byte) 0x04, (byte) 0x04, (byte) 0x03};

    /**
     * Holds the latest reading state that displayData and the logging loop read; the same instance
     * is handed to each DataProvider built in this class.
     */
    private Protocol protocol;
    private DataProvider dataProvider;
    private Samples sampleData;

    /**
     * Read once in onCreate. Later changes arrive as extras in onActivityResult and are not read
     * back from this file.
     */
    private SharedPreferences settings;
    private boolean bButtonSound;
    private boolean bButtonVibration;
    private boolean bContinuousLogging;
    private int refreshRate;
    private int maxNumberOfRecInFile;
    private int samplingInterval;

    private Vibrator vibrator;
    private AlertDialog.Builder reconnectDialog;

    private LayoutManager layoutManager;
    /**
     * Every on-screen view keyed by its ObjectID, filled once in initViewObject. objPosition, the
     * menu toggles and displayData all work through this map. BACKGROUND comes from the layout
     * file; every other entry is created in code.
     */
    private HashMap<LayoutManager.ObjectID, View> viewObjs
            = new HashMap<LayoutManager.ObjectID, View>();
    private FrameLayout mainLayout;

    /**
     * True while a recording is open. Only recordBtnAction changes it, and the logging loop reads
     * it to decide whether to keep rescheduling.
     */
    private boolean bLogging = false;
    private DualGraph_new mPlot = null;
    private boolean bGraphShow = false;
    /**
     * Both menu flags start true, so the toggles called at the end of initViewObject flip them to
     * false and hide both button groups.
     */
    private boolean bShowModeMenu = true;
    private boolean bShowFunctionMenu = true;
    /**
     * Last inrush state copied from protocol in displayData. It decides whether the inrush button
     * sends the on or the off command.
     */
    private boolean bInrushFunction = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The keys read here are the same ones passed to and from the preference screen.
        settings = getSharedPreferences(SETTING_FILE_NAME, MODE_PRIVATE);
        // Defaults used when nothing is saved yet: sound and vibration on, a 100 ms display
        // refresh, 100 records per file, a sampling interval of 1 and continuous logging off.
        bButtonSound = settings.getBoolean(PreferenceViewController.BUTTON_SOUND, true);
        bButtonVibration = settings.getBoolean(PreferenceViewController.BUTTON_VIBRATION, true);
        refreshRate = settings.getInt(PreferenceViewController.REFRESH_RATE, 100);
        maxNumberOfRecInFile = settings.getInt(PreferenceViewController.MAX_NUM_OF_REC_IN_FILE, 100);
        samplingInterval = settings.getInt(PreferenceViewController.SAMPLING_INTERVAL, 1);
        bContinuousLogging = settings.getBoolean(PreferenceViewController.CONTINUOUS_LOGGING, false);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // The font scale is forced back to 1 before any view is built.
        adjustFontScale(this);

        // 화면의 크기를 구한다.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The display size feeds LayoutManager. LayoutManager has to exist before initViewObject
        // runs, because createButton asks it for text sizes.
        Display display = wm.getDefaultDisplay();
        Point deviceSize = new Point();
        display.getSize(deviceSize);
        // 위치 변환을 위한 클래스의 초기화
        layoutManager = new LayoutManager(deviceSize.x, deviceSize.y);

        // Views are built before setButtonEffect and DataProvider, since both look views up in
        // viewObjs; DataProvider is given the Bluetooth icon view.
        initViewObject();
        setButtonEffect();

        protocol = new Protocol(this);
        dataProvider = new DataProvider(protocol, (ImageView) viewObjs.get(LayoutManager.ObjectID.BLUETOOTH_IMG), this);

        // Initial placement follows the orientation the activity starts in; later rotations go
        // through onConfigurationChanged.
        if (getResources().getConfiguration().orientation == Configuration.
                ORIENTATION_PORTRAIT) {
            objPosition(LayoutManager.Orientation.PORTRAIT);
        } else {
            objPosition(LayoutManager.Orientation.LANDSCAPE);
        }
        // The first display tick is only queued here and runs after onCreate returns. By then
        // sampleData and mPlot, which are created below, exist when displayData reads them.
        displayTimerHandler.sendEmptyMessage(0);
        sampleData = new Samples(this, maxNumberOfRecInFile, samplingInterval, bContinuousLogging);
        // The graph is added on top of the content at the height LayoutManager gives for the
        // current orientation, and it shares this LayoutManager instance.
        mPlot = createPlot(layoutManager.getGraphHeight(), true);
        mPlot.layoutManager = layoutManager;
        // The unit comes from refreshRate by integer division by 100. A value of 100 gives 1 with
        // the singular word, 250 gives 2 with the plural, and any value under 100 gives 0 with the
        // plural.
        mPlot.setDomainTitle(getString(R.string.time) + "(" + getString(R.string.unit) + ": "
                + (refreshRate / 100)
                + (refreshRate / 100 == 1 ? " " + getString(R.string.second)
                : " " + getString(R.string.seconds)) + ")");

        // The reconnect dialog builder is ready before the once-a-second link check starts,
        // because that check may show it.
        initReconnectDialog();
        connectTimerHandler.sendEmptyMessage(0);

        // Keeps the screen on while this activity is shown. The permission request that follows
        // leads to the first connect in onRequestPermissionsResult.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Permission request
        requestPermissions(requiredPermissions(), PERMISSION_REQUEST_FINE_LOCATION);
    }

    /**
     * Picks the runtime permissions by API level. Above 30 it asks for the Bluetooth scan,
     * advertise and connect permissions; otherwise it asks for fine location and external storage
     * writing. Network state is requested in both cases.
     */
    private String[] requiredPermissions() {

        if (Build.VERSION.SDK_INT > 30) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_ADVERTISE,Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.ACCESS_NETWORK_STATE};
        } else {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
    }

    /**
     * Connects only when the first permission in the requested array was granted, and only after a
     * one-second delay posted on a new Handler. The other entries in grantResults are not checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_FINE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // bluetooth connecting
                        dataProvider.connect();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Creates the graph view and adds it over the existing content at full width and the given
     * height. It is initialised, then raised above its siblings so it draws on top.
     */
    private DualGraph_new createPlot(int h, boolean show) {
        DualGraph_new p = new DualGraph_new(this);
        addContentView(p, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        p.getLayoutParams().height = h;
        p.initPlot(show);
        p.bringToFront();
        return p;
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu){
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Runs each time the menu is about to show, so the connect item's title matches the link state
     * at that moment.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (dataProvider.isConnected())
            menu.findItem(R.id.menu_connect).setTitle(getString(R.string.menu_connected));
        else
            menu.findItem(R.id.menu_connect).setTitle(getString(R.string.menu_connect));

        return true;
    }

    /**
     * Vibrates for every selected item when vibration is on, before the item is known.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        if (bButtonVibration)
            vibrator.vibrate(VIBRATION_TIME);

        switch (item.getItemId()) {
            case R.id.menu_connect:
                // Connect does nothing while a link is already up.
                if (dataProvider.isConnected() == true)
                    break;
                dataProvider.connect();
                break;
            case R.id.menu_preference:
                // An open recording is closed first. The changed settings reach Samples only
                // later, through onActivityResult.
                if (bLogging)
                    recordBtnAction();
                // The current values go out as extras under the same keys that onActivityResult
                // reads back from the returned intent.
                Intent preference = new Intent(this, PreferenceViewController.class);
                preference.putExtra(PreferenceViewController.BUTTON_SOUND, bButtonSound);
                preference.putExtra(PreferenceViewController.BUTTON_VIBRATION, bButtonVibration);
                preference.putExtra(PreferenceViewController.CONTINUOUS_LOGGING, bContinuousLogging);
                preference.putExtra(PreferenceViewController.REFRESH_RATE, refreshRate);
                preference.putExtra(PreferenceViewController.MAX_NUM_OF_REC_IN_FILE, maxNumberOfRecInFile);
                preference.putExtra(PreferenceViewController.SAMPLING_INTERVAL, samplingInterval);
                startActivityForResult(preference, PREFERENCE_ACTIVITY);
                break;
            case R.id.menu_information:
                Intent information = new Intent(this, InfoViewController.class);
                startActivity(information);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code tells the two possible sources of a result apart.
        switch (requestCode) {
            case PREFERENCE_ACTIVITY:
                // Missing extras fall back to false for the switches and to the same numbers
                // onCreate uses for the other settings.
                bButtonSound = data.getBooleanExtra(PreferenceViewController.BUTTON_SOUND, false);
                bButtonVibration = data.getBooleanExtra(PreferenceViewController.BUTTON_VIBRATION, false);
                bContinuousLogging = data.getBooleanExtra(PreferenceViewController.CONTINUOUS_LOGGING, false);
                refreshRate = data.getIntExtra(PreferenceViewController.REFRESH_RATE, 100);
                maxNumberOfRecInFile = data.getIntExtra(PreferenceViewController.MAX_NUM_OF_REC_IN_FILE, 100);
                samplingInterval = data.getIntExtra(PreferenceViewController.SAMPLING_INTERVAL, 1);
                // Samples picks up the new interval, file size and continuous flag. The logging
                // loop reads its delay from sampleData, so its next tick uses the new interval.
                if (sampleData != null)
                    sampleData.setRecordingEnv(samplingInterval, maxNumberOfRecInFile,
                            bContinuousLogging);
                // The sound flags are pushed back onto the buttons, and the graph is cleared and
                // rebuilt at the current graph height. The display loop reads refreshRate on every
                // tick, so a new rate applies from its next reschedule.
                setButtonEffect();
                mPlot.reset();
                mPlot.initPlot(true);
                mPlot.bringToFront();
                mPlot.getLayoutParams().height = layoutManager.getGraphHeight();
                mPlot.setDomainTitle(getString(R.string.time) + "(" + getString(R.string.unit) + ": "
                        + (refreshRate / 100)
                        + (refreshRate / 100 == 1 ? " " + getString(R.string.second)
                        : " " + getString(R.string.seconds)) + ")");
                break;
            // On an OK result, a new DataProvider built around the same protocol and Bluetooth
            // icon replaces the old one and connects. Any other result leaves dataProvider
            // unchanged.
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    dataProvider =
                            new DataProvider(protocol,
                                    (ImageView) viewObjs.get(LayoutManager.ObjectID.BLUETOOTH_IMG),
                                    this);
                    dataProvider.connect();
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Turns the framework click sound on or off for each button. Ordinary clicks then play it or
     * skip it on their own, while the long-click listener checks bButtonSound itself.
     */
    private void setButtonEffect() {
        viewObjs.get(LayoutManager.ObjectID.RECORD_BTN).setSoundEffectsEnabled(bButtonSound);
        viewObjs.get(LayoutManager.ObjectID.MENU_BTN).setSoundEffectsEnabled(bButtonSound);
        viewObjs.get(LayoutManager.ObjectID.HOLD_BTN).setSoundEffectsEnabled(bButtonSound);
        viewObjs.get(LayoutManager.ObjectID.FUNCTION_BTN).setSoundEffectsEnabled(bButtonSound);
        viewObjs.get(LayoutManager.ObjectID.MINMAX_BTN).setSoundEffectsEnabled(bButtonSound);
        viewObjs.get(LayoutManager.ObjectID.INRUSH_BTN).setSoundEffectsEnabled(bButtonSound);
        viewObjs.get(LayoutManager.ObjectID.RANGE_BTN).setSoundEffectsEnabled(bButtonSound);
        viewObjs.get(LayoutManager.ObjectID.GRAPH_BTN).setSoundEffectsEnabled(bButtonSound);
        viewObjs.get(LayoutManager.ObjectID.LOGS_BTN).setSoundEffectsEnabled(bButtonSound);
        viewObjs.get(LayoutManager.ObjectID.MODE_BTN).setSoundEffectsEnabled(bButtonSound);
        viewObjs.get(LayoutManager.ObjectID.MODE_AMPS).setSoundEffectsEnabled(bButtonSound);
        viewObjs.get(LayoutManager.ObjectID.MODE_VOLT).setSoundEffectsEnabled(bButtonSound);
        viewObjs.get(LayoutManager.ObjectID.MODE_TEMP).setSoundEffectsEnabled(bButtonSound);
        viewObjs.get(LayoutManager.ObjectID.MODE_OHM).setSoundEffectsEnabled(bButtonSound);
    }

    /**
     * Handles a configuration change in place. The font scale, view positions, button visibility
     * for the graph state and graph height are all redone for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustFontScale(this);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                objPosition(LayoutManager.Orientation.PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                objPosition(LayoutManager.Orientation.LANDSCAPE);
                break;
        }
        // Button visibility depends on both the orientation and bGraphShow, so it is recomputed
        // after objPosition.
        reconfigureBtnInGraphMode();
        mPlot.getLayoutParams().height = layoutManager.getGraphHeight();
    }

    /**
     * Portrait keeps range, mode and menu visible, and hides only the function button while the
     * graph shows. Landscape hides all four while the graph shows, and keeps the menu button
     * hidden even when it does not.
     */
    private void reconfigureBtnInGraphMode() {
        switch (layoutManager.getOrientation()) {
            // Portrait lays all the views out again before setting their visibility.
            case PORTRAIT:
                objPosition(LayoutManager.Orientation.PORTRAIT);
                viewObjs.get(LayoutManager.ObjectID.FUNCTION_BTN).setVisibility(bGraphShow ? View.INVISIBLE : View.VISIBLE);
                viewObjs.get(LayoutManager.ObjectID.RANGE_BTN).setVisibility(View.VISIBLE);
                viewObjs.get(LayoutManager.ObjectID.MODE_BTN).setVisibility(View.VISIBLE);
                viewObjs.get(LayoutManager.ObjectID.MENU_BTN).setVisibility(View.VISIBLE);
                break;
            case LANDSCAPE:
                if (bGraphShow) {
                    viewObjs.get(LayoutManager.ObjectID.FUNCTION_BTN).setVisibility(View.INVISIBLE);
                    viewObjs.get(LayoutManager.ObjectID.RANGE_BTN).setVisibility(View.INVISIBLE);
                    viewObjs.get(LayoutManager.ObjectID.MODE_BTN).setVisibility(View.INVISIBLE);
                    viewObjs.get(LayoutManager.ObjectID.MENU_BTN).setVisibility(View.INVISIBLE);
                } else {
                    viewObjs.get(LayoutManager.ObjectID.FUNCTION_BTN).setVisibility(View.VISIBLE);
                    viewObjs.get(LayoutManager.ObjectID.RANGE_BTN).setVisibility(View.VISIBLE);
                    viewObjs.get(LayoutManager.ObjectID.MODE_BTN).setVisibility(View.VISIBLE);
                    viewObjs.get(LayoutManager.ObjectID.MENU_BTN).setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    // 4개의 모드버튼 보이기/감추기 전환
    private void modeBtnAction() {
        // Opening one menu closes the other. When both flags end up true, the other toggle is
        // called; it flips its own flag to false first, so the recursion stops after one step.
        // Example: mode is shown and function is hidden. Pressing function sets both flags true,
        // modeBtnAction hides the mode buttons, and then the function buttons are shown.
        bShowModeMenu = !bShowModeMenu;

        if (bShowModeMenu && bShowFunctionMenu)
            functionBtnAction();
        // Only the four mode buttons are touched. Each is raised within its parent before being
        // shown or hidden.
        for (Map.Entry<LayoutManager.ObjectID, View> objs : viewObjs.entrySet()) {
            LayoutManager.ObjectID key = objs.getKey();
            if ((key ==  LayoutManager.ObjectID.MODE_TEMP) ||
                    (key ==  LayoutManager.ObjectID.MODE_OHM) ||
                    (key ==  LayoutManager.ObjectID.MODE_VOLT) ||
                    (key ==  LayoutManager.ObjectID.MODE_AMPS)) {
                objs.getValue().bringToFront();
                objs.getValue().setVisibility(bShowModeMenu ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
    // 2개의 펑션버튼 보이기/감추기 전환
    private void functionBtnAction() {
        // Works like modeBtnAction for the min/max and inrush buttons, and the same check closes
        // the mode menu when this one opens.
        bShowFunctionMenu = !bShowFunctionMenu;
        if (bShowModeMenu && bShowFunctionMenu)
            modeBtnAction();
        for (Map.Entry<LayoutManager.ObjectID, View> objs : viewObjs.entrySet()) {
            LayoutManager.ObjectID key = objs.getKey();
            if ((key ==  LayoutManager.ObjectID.INRUSH_BTN) ||
                    (key ==  LayoutManager.ObjectID.MINMAX_BTN)) {
                objs.getValue().bringToFront();
                objs.getValue().setVisibility(bShowFunctionMenu ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Toggles the graph. The graph button text is red while the graph shows, and hiding it clears
     * the plotted data so the next showing starts empty.
     */
    private void graphBtnAction() {
        bGraphShow = !bGraphShow;
        mPlot.show(this, bGraphShow);
        if (bGraphShow == true) {
            ((Button) viewObjs.get(LayoutManager.ObjectID.GRAPH_BTN)).setTextColor(Color.RED);
        } else {
            ((Button) viewObjs.get(LayoutManager.ObjectID.GRAPH_BTN)).setTextColor(Color.WHITE);
            mPlot.reset();
        }
        reconfigureBtnInGraphMode();
    }

    /**
     * Toggles recording. Starting opens the output file in Samples and starts the timed loop;
     * stopping closes the file. It is also called to stop recording from the logging loop, the
     * settings menu item and onDestroy.
     */
    private void recordBtnAction() {
        bLogging = !bLogging;
        if (bLogging) {
            sampleData.startWriteToFile();
            ((Button) viewObjs.get(LayoutManager.ObjectID.RECORD_BTN)).setTextColor(Color.RED);
            // Starts the logging loop, which stops itself once bLogging is false. A tick still
            // pending from an earlier recording is dropped, so only one loop runs.
            loggingTimerHandler.removeMessages(0);
            loggingTimerHandler.sendEmptyMessage(0);
        } else {
            sampleData.endWriteToFile();
            ((Button) viewObjs.get(LayoutManager.ObjectID.RECORD_BTN)).setTextColor(Color.WHITE);
        }
    }

    /**
     * Sets the given context's font scale to 1 and scaledDensity to density, so sp-sized text is
     * drawn as if no system font scaling were set. Example: with fontScale 1.3 and density 2.0,
     * scaledDensity becomes 2.0 instead of 2.6. Nothing changes when the scale is already 1.
     */
    public static void adjustFontScale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration.fontScale != 1.0f) {
            // Apply changes to the default config directly.
            configuration.fontScale = 1.0f;
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // The metrics are refreshed from the display before their scaled density is
            // overwritten.
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            context.getResources().updateConfiguration(configuration, metrics);
        }
    }

    // 위치와 크기를 맞춘다
    private void objPosition(LayoutManager.Orientation orientation) {
        // The orientation is set before the loop because each lookup below passes only the id, so
        // LayoutManager answers for the orientation set here.
        layoutManager.setOrientation(orientation);
        for (Map.Entry<LayoutManager.ObjectID, View> objs : viewObjs.entrySet()) {
            objs.getValue().setX(layoutManager.getX(objs.getKey()));
            objs.getValue().setY(layoutManager.getY(objs.getKey()));
            objs.getValue().setLayoutParams(layoutManager.getSize(objs.getKey()));
            // The background image is the only view whose drawable is swapped for each
            // orientation.
            if (objs.getKey() == LayoutManager.ObjectID.BACKGROUND) {
                if (orientation == LayoutManager.Orientation.LANDSCAPE) {
                    ((ImageView) objs.getValue()).setImageResource(R.drawable.landscape_background);
                } else {
                    ((ImageView) objs.getValue()).setImageResource(R.drawable.portrait_background);
                }
            }
            LayoutManager.ObjectID id = objs.getKey();
            // Only the status TextViews get a text size here, and buttons keep the size given in
            // createButton. Every id in this list is created by createTextView, so the cast holds.
            if ((id == LayoutManager.ObjectID.RECORD_TXT) ||
                    (id == LayoutManager.ObjectID.MINMAX_TXT) ||

                    (id == LayoutManager.ObjectID.UPPER_NUM_TXT) ||
                    (id == LayoutManager.ObjectID.UPPER_MODE_TXT) ||
                    (id == LayoutManager.ObjectID.UPPER_UNIT_TXT) ||
                    (id == LayoutManager.ObjectID.UPPER_AT_TXT) ||

                    (id == LayoutManager.ObjectID.BOTTOM_NUM_TXT) ||
                    (id == LayoutManager.ObjectID.BOTTOM_MODE_TXT) ||
                    (id == LayoutManager.ObjectID.BOTTOM_UNIT_TXT) ||
                    (id == LayoutManager.ObjectID.BOTTOM_AT_TXT) ||

                    (id == LayoutManager.ObjectID.HOLD_TXT) ||
                    (id == LayoutManager.ObjectID.LOWBATT_TXT) ||
                    (id == LayoutManager.ObjectID.APO_TXT) ||

                    (id == LayoutManager.ObjectID.UPPER_ACDC_TXT) ||
                    (id == LayoutManager.ObjectID.BOTTOM_ACDC_TXT) ||
                    (id == LayoutManager.ObjectID.T1T2_TXT))
                ((TextView) objs.getValue()).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        layoutManager.getTextSize(objs.getKey()));
        }
    }

    // 객체 만듬. 한번만 호출
    private void initViewObject() {
        // Meant to run once: it builds each view and adds it to mainLayout. View ids are ObjectID
        // ordinals, so the listeners can map a view back to its key.
        mainLayout = findViewById(R.id.FrameLayout);
        viewObjs.put(LayoutManager.ObjectID.RECORD_BTN, createButton(
                getString(R.string.menu_record), LayoutManager.ObjectID.RECORD_BTN.ordinal()));
        viewObjs.put(LayoutManager.ObjectID.GRAPH_BTN, createButton(
                getString(R.string.menu_graph), LayoutManager.ObjectID.GRAPH_BTN.ordinal()));
        viewObjs.put(LayoutManager.ObjectID.MODE_BTN, createButton(
                getString(R.string.menu_mode), LayoutManager.ObjectID.MODE_BTN.ordinal()));
        viewObjs.put(LayoutManager.ObjectID.HOLD_BTN, createButton(
                getString(R.string.menu_hold), LayoutManager.ObjectID.HOLD_BTN.ordinal()));
        viewObjs.put(LayoutManager.ObjectID.FUNCTION_BTN, createButton(
                getString(R.string.menu_func), LayoutManager.ObjectID.FUNCTION_BTN.ordinal()));
        viewObjs.put(LayoutManager.ObjectID.MINMAX_BTN, createImageButton(
                R.drawable.minmax, LayoutManager.ObjectID.MINMAX_BTN.ordinal()));
        viewObjs.put(LayoutManager.ObjectID.INRUSH_BTN, createImageButton(
                R.drawable.inrush, LayoutManager.ObjectID.INRUSH_BTN.ordinal()));
        viewObjs.put(LayoutManager.ObjectID.RANGE_BTN, createButton(
                getString(R.string.menu_range), LayoutManager.ObjectID.RANGE_BTN.ordinal()));
        viewObjs.put(LayoutManager.ObjectID.MENU_BTN, createButton(
                getString(R.string.menu_menu), LayoutManager.ObjectID.MENU_BTN.ordinal()));
        viewObjs.put(LayoutManager.ObjectID.LOGS_BTN, createButton(
                getString(R.string.menu_logs), LayoutManager.ObjectID.LOGS_BTN.ordinal()));
        viewObjs.put(LayoutManager.ObjectID.BLUETOOTH_IMG, createImageView(
                R.drawable.bluetooth));
        // The background comes from the layout file and is already in it, so the add loop below
        // skips it.
        viewObjs.put(LayoutManager.ObjectID.BACKGROUND, findViewById(R.id.background));
        // Most of these starting texts are replaced, or hidden through visibility, on the first
        // display tick.
        viewObjs.put(LayoutManager.ObjectID.RECORD_TXT, createTextView(
                "10 samples", Gravity.CENTER, Color.RED));
        viewObjs.put(LayoutManager.ObjectID.MINMAX_TXT, createTextView(
                "", Gravity.START, Color.BLACK));
        viewObjs.put(LayoutManager.ObjectID.UPPER_NUM_TXT, createTextView(
                "-0.000", Gravity.END, Color.RED));
        viewObjs.put(LayoutManager.ObjectID.UPPER_MODE_TXT, createTextView(
                getString(R.string.DIODE), Gravity.START, Color.BLACK));
        viewObjs.put(LayoutManager.ObjectID.UPPER_UNIT_TXT, createTextView(
                "Khz", Gravity.START, Color.BLACK));
        viewObjs.put(LayoutManager.ObjectID.UPPER_AT_TXT, createTextView(
                "AT", Gravity.END, Color.BLACK));
        viewObjs.put(LayoutManager.ObjectID.UPPER_ACDC_TXT, createTextView(
                getString(R.string.AC), Gravity.END, Color.BLACK));
        viewObjs.put(LayoutManager.ObjectID.BOTTOM_NUM_TXT, createTextView(
                "-0.000", Gravity.END, Color.BLUE));
        viewObjs.put(LayoutManager.ObjectID.BOTTOM_MODE_TXT, createTextView(
                getString(R.string.DIODE), Gravity.START, Color.BLACK));
        viewObjs.put(LayoutManager.ObjectID.BOTTOM_UNIT_TXT, createTextView(
                "Khz", Gravity.START, Color.BLACK));
        viewObjs.put(LayoutManager.ObjectID.BOTTOM_AT_TXT, createTextView(
                "AT", Gravity.END, Color.BLACK));
        viewObjs.put(LayoutManager.ObjectID.BOTTOM_ACDC_TXT, createTextView(
                getString(R.string.AC), Gravity.END, Color.BLACK));
        viewObjs.put(LayoutManager.ObjectID.HOLD_TXT, createTextView(
                getString(R.string.Hold), Gravity.START, Color.RED));
        viewObjs.put(LayoutManager.ObjectID.T1T2_TXT, createTextView(
                "T1-T2", Gravity.END, Color.BLACK));
        viewObjs.put(LayoutManager.ObjectID.LOWBATT_TXT, createTextView(
                getString(R.string.LowBatt), Gravity.START, Color.RED));
        viewObjs.put(LayoutManager.ObjectID.APO_TXT, createTextView(
                "APO", Gravity.START, Color.RED));
        viewObjs.put(LayoutManager.ObjectID.MODE_AMPS, createImageButton(
                R.drawable.amps_mode, LayoutManager.ObjectID.MODE_AMPS.ordinal()));
        viewObjs.put(LayoutManager.ObjectID.MODE_TEMP, createImageButton(
                R.drawable.temp_mode, LayoutManager.ObjectID.MODE_TEMP.ordinal()));
        viewObjs.put(LayoutManager.ObjectID.MODE_VOLT, createImageButton(
                R.drawable.volt_mode, LayoutManager.ObjectID.MODE_VOLT.ordinal()));
        viewObjs.put(LayoutManager.ObjectID.MODE_OHM, createImageButton(
                R.drawable.ohm_mode, LayoutManager.ObjectID.MODE_OHM.ordinal()));

        // Views are added in HashMap iteration order, which sets their stacking order in
        // mainLayout until something calls bringToFront.
        for (Map.Entry<LayoutManager.ObjectID, View> objs : viewObjs.entrySet()) {
            if (objs.getKey() != LayoutManager.ObjectID.BACKGROUND)
                mainLayout.addView(objs.getValue());
        }

        // Both flags start true, so these two calls flip them to false and hide both groups.
        // Neither call triggers the other, because the two flags are never both true here.
        modeBtnAction(); // 4개의 모드버튼 화면에서 감추기
        functionBtnAction(); // 2개의 펑션버튼 화면에서 감추기
    }

    /**
     * Pads the image from dp converted to pixels and rounded to nearest. At density 2.0, 5 dp
     * gives 10 px and 8 dp gives 16 px.
     */
    private ImageButton createImageButton(int res, int tag) {
        ImageButton ib = new ImageButton(this);
        ib.setBackgroundResource(R.drawable.button_background_blue);
        ib.setImageResource(res);
        ib.setScaleType(ImageView.ScaleType.FIT_XY);
        final float scale = getResources().getDisplayMetrics().density;
        int horizontalPad = (int) (5.0f * scale + 0.5f);
        int verticalPad = (int) (8.0f * scale + 0.5f);

        ib.setPadding(horizontalPad, verticalPad, horizontalPad, verticalPad);
        ib.setClickable(true);
        ib.setOnClickListener(buttonListener);
        // The tag, an ObjectID ordinal, becomes the view id that the listeners compare against.
        ib.setId(tag);

        // Only the temperature, volt and min/max image buttons get a long-press action.
        if ((tag == LayoutManager.ObjectID.MODE_TEMP.ordinal()) ||
                (tag == LayoutManager.ObjectID.MODE_VOLT.ordinal()) ||
                (tag == LayoutManager.ObjectID.MINMAX_BTN.ordinal())) {
            ib.setLongClickable(true);
            ib.setOnLongClickListener(buttonLongListener);
        }

        return ib;
    }

    /**
     * ObjectID.values()[tag] turns the ordinal back into its id to look up the text size. That
     * size is taken for the orientation LayoutManager holds at creation time, and objPosition does
     * not change it later.
     */
    private Button createButton(String text, int tag) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                layoutManager.getTextSize(LayoutManager.ObjectID.values()[tag]));
        button.setTextColor(getResources().getColor(R.color.buttonText));
        button.setBackgroundResource(R.drawable.button_background);
        button.setOnClickListener(buttonListener);
        button.setId(tag);
        button.setTypeface(Typeface.SERIF, Typeface.NORMAL);
        button.setPadding(0, 0, 0, 0);

        // Range is the only text button with a long press; setting the listener also makes the
        // view long-clickable.
        if (tag == LayoutManager.ObjectID.RANGE_BTN.ordinal()) {
            button.setOnLongClickListener(buttonLongListener);
        }
        return button;
    }

    /**
     * A plain serif label. Its text size is set later, in objPosition.
     */
    private TextView createTextView(String text, int alignment, int color) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextColor(color);
        textView.setGravity(alignment);
        textView.setTypeface(Typeface.SERIF, Typeface.NORMAL);
        return textView;
    }

    /**
     * Starts hidden; this view is the one handed to DataProvider in onCreate.
     */
    private ImageView createImageView(int res) {
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(res);
        imageView.setVisibility(View.INVISIBLE);
        return imageView;
    }

    @Override
    protected void onDestroy() {
        // Ends a running recording, stops the timers and closes the Bluetooth link when the
        // activity is destroyed.
        if (bLogging)
            recordBtnAction();
        // All pending ticks are removed. Each loop continues only by rescheduling itself, so this
        // also ends all three loops.
        displayTimerHandler.removeCallbacksAndMessages(null);
        connectTimerHandler.removeCallbacksAndMessages(null);
        loggingTimerHandler.removeCallbacksAndMessages(null);
        dataProvider.disConnect();
        super.onDestroy();
    }

    /**
     * One request code covers the whole permission array; onRequestPermissionsResult matches it.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 456;

    /**
     * Copies the current protocol state into the views, and is called only from the display loop.
     * While hold is off it also follows mode changes and feeds the graph. Value, mode and unit
     * texts and the status flags are refreshed even under hold. The T1/T2 label shows T1-T2 only
     * when all three flags are set, and pads T1 or T2 with spaces to the same width.
     */
    private void displayData() {
        if (protocol.bHold == false) {
            // A change in the upper channel's mode code or unit text updates Samples, retitles
            // both graph axes and clears the plot.
            if ((sampleData.topMode != protocol.modes[0])
                    || (sampleData.topUnitString.equals(protocol.unitStrings[0]) == false)) {
                sampleData.setMode((byte) protocol.modes[0], protocol.modeStrings[0],
                        protocol.unitStrings[0], 0);
                mPlot.setLeftRangeTitle(protocol.modeStrings[0]);
                mPlot.setRightRangeTitle(protocol.modeStrings[1]);
                mPlot.reset();
            }
            if ((sampleData.bottomMode != protocol.modes[1])
                    || (sampleData.bottomUnitString.equals(protocol.unitStrings[1]) == false)) {
                sampleData.setMode((byte) protocol.modes[1], protocol.modeStrings[1],
                        protocol.unitStrings[1], 1);
                mPlot.setLeftRangeTitle(protocol.modeStrings[0]);
                mPlot.setRightRangeTitle(protocol.modeStrings[1]);
                mPlot.reset();
            }
            // While either channel is auto-ranging and the overload flag is set, a point is added
            // only if the plot already holds data. A trace therefore never begins on such a
            // reading.
            if (bGraphShow == true) {
                if ((protocol.bAutoRange[1] || protocol.bAutoRange[0])
                        && (protocol.bOL)) {
                    if (mPlot.countData() != 0)
                        mPlot.insertData(protocol.measuredValues[0], protocol.measuredValues[1]);
                } else {
                    mPlot.insertData(protocol.measuredValues[0], protocol.measuredValues[1]);
                }
            }
        }
        ((TextView) viewObjs.get(LayoutManager.ObjectID.UPPER_NUM_TXT))
                .setText(protocol.valueStrings[0]);
        ((TextView) viewObjs.get(LayoutManager.ObjectID.BOTTOM_NUM_TXT))
                .setText(protocol.valueStrings[1]);
        ((TextView) viewObjs.get(LayoutManager.ObjectID.UPPER_MODE_TXT))
                .setText(protocol.modeStrings[0]);
        ((TextView) viewObjs.get(LayoutManager.ObjectID.BOTTOM_MODE_TXT))
                .setText(protocol.modeStrings[1]);
        ((TextView) viewObjs.get(LayoutManager.ObjectID.UPPER_UNIT_TXT))
                .setText(protocol.unitStrings[0]);
        ((TextView) viewObjs.get(LayoutManager.ObjectID.BOTTOM_UNIT_TXT))
                .setText(protocol.unitStrings[1]);
        // 홀드 버튼 표시
        if (protocol.bHold) {
            ((Button) viewObjs.get(LayoutManager.ObjectID.HOLD_BTN)).setTextColor(Color.RED);
        } else {
            ((Button) viewObjs.get(LayoutManager.ObjectID.HOLD_BTN)).setTextColor(Color.WHITE);

        }
        // The status flags change only visibility; their texts stay as created.
        viewObjs.get(LayoutManager.ObjectID.HOLD_TXT).setVisibility(protocol.bHold ? View.VISIBLE : View.INVISIBLE);
        viewObjs.get(LayoutManager.ObjectID.LOWBATT_TXT).setVisibility(protocol.bLowBatt ? View.VISIBLE : View.INVISIBLE);
        viewObjs.get(LayoutManager.ObjectID.APO_TXT).setVisibility(protocol.bAPO ? View.VISIBLE : View.INVISIBLE);
        viewObjs.get(LayoutManager.ObjectID.UPPER_AT_TXT).setVisibility(protocol.bAutoRange[0] ? View.VISIBLE : View.INVISIBLE);
        viewObjs.get(LayoutManager.ObjectID.BOTTOM_AT_TXT).setVisibility(protocol.bAutoRange[1] ? View.VISIBLE : View.INVISIBLE);
        // 최소/최대 표기
        if (protocol.bMax) {
            ((TextView) viewObjs.get(LayoutManager.ObjectID.MINMAX_TXT))
                    .setText(getString(R.string.Maximum));
        } else if (protocol.bMin) {
            ((TextView) viewObjs.get(LayoutManager.ObjectID.MINMAX_TXT))
                    .setText(getString(R.string.Minimum));
        } else if (protocol.bInrush) {
            ((TextView) viewObjs.get(LayoutManager.ObjectID.MINMAX_TXT))
                    .setText(getString(R.string.LRAInrush));
        } else {
            ((TextView) viewObjs.get(LayoutManager.ObjectID.MINMAX_TXT)).setText("");
        }
        // L-R_A 버튼 그림
        if (bInrushFunction != protocol.bInrush) {
            // The cached state makes the image swap happen only when inrush turns on or off. While
            // inrush is on, the min/max button is disabled and shows its off image.
            bInrushFunction = protocol.bInrush;
            viewObjs.get(LayoutManager.ObjectID.MINMAX_BTN).setEnabled(!bInrushFunction);
            if (bInrushFunction == true) {
                ((ImageButton) viewObjs.get(LayoutManager.ObjectID.INRUSH_BTN))
                        .setImageResource(R.drawable.inrush_on);
                ((ImageButton) viewObjs.get(LayoutManager.ObjectID.MINMAX_BTN))
                        .setImageResource(R.drawable.minmax_off);
            } else {
                ((ImageButton) viewObjs.get(LayoutManager.ObjectID.INRUSH_BTN))
                        .setImageResource(R.drawable.inrush);
                ((ImageButton) viewObjs.get(LayoutManager.ObjectID.MINMAX_BTN))
                        .setImageResource(R.drawable.minmax);
            }
        }
        // 기록된 샘플 수 표시
        if (bLogging) {
            ((TextView) viewObjs.get(LayoutManager.ObjectID.RECORD_TXT))
                    .setText(String.format("%d " + getString(R.string.samples), sampleData.count()));
        } else {
            ((TextView) viewObjs.get(LayoutManager.ObjectID.RECORD_TXT)).setText("");
        }

        // 데이터 연동
        if (protocol.bSync) {
            ((ImageView) viewObjs.get(LayoutManager.ObjectID.BACKGROUND)).playSoundEffect(SoundEffectConstants.CLICK);
            // A sync flag clicks and vibrates on every display tick where it is set, regardless of
            // the button sound and vibration settings.
            vibrator.vibrate(VIBRATION_TIME);
        }
        // AC/DC 표시
        // Upper
        switch (protocol.modes[0]) {
            // Mode codes 0x0, 0x2 and 0xD show the AC label, 0x1, 0x3 and 0xE show DC, and any
            // other code clears the label.
            case 0x0:
                ((TextView) viewObjs.get(LayoutManager.ObjectID.UPPER_ACDC_TXT))
                        .setText(getString(R.string.AC));
                break;
            case 0x1:
                ((TextView) viewObjs.get(LayoutManager.ObjectID.UPPER_ACDC_TXT))
                        .setText(getString(R.string.DC));
                break;
            case 0x3:
                ((TextView) viewObjs.get(LayoutManager.ObjectID.UPPER_ACDC_TXT))
                        .setText(getString(R.string.DC));
                break;
            case 0x2:
                ((TextView) viewObjs.get(LayoutManager.ObjectID.UPPER_ACDC_TXT))
                        .setText(getString(R.string.AC));
                break;
            case 0xD:
                ((TextView) viewObjs.get(LayoutManager.ObjectID.UPPER_ACDC_TXT))
                        .setText(getString(R.string.AC));
                break;
            case 0xE:
                ((TextView) viewObjs.get(LayoutManager.ObjectID.UPPER_ACDC_TXT))
                        .setText(getString(R.string.DC));
                break;
            default:
                ((TextView) viewObjs.get(LayoutManager.ObjectID.UPPER_ACDC_TXT))
                        .setText("");
                break;
        }
        // Bottom
        switch (protocol.modes[1]) {
            // The bottom channel uses the same code-to-label mapping as the upper one.
            case 0x0:
                ((TextView) viewObjs.get(LayoutManager.ObjectID.BOTTOM_ACDC_TXT))
                        .setText(getString(R.string.AC));
                break;
            case 0x1:
                ((TextView) viewObjs.get(LayoutManager.ObjectID.BOTTOM_ACDC_TXT))
                        .setText(getString(R.string.DC));
                break;
            case 0x3:
                ((TextView) viewObjs.get(LayoutManager.ObjectID.BOTTOM_ACDC_TXT))
                        .setText(getString(R.string.DC));
                break;
            case 0x2:
                ((TextView) viewObjs.get(LayoutManager.ObjectID.BOTTOM_ACDC_TXT))
                        .setText(getString(R.string.AC));
                break;
            case 0xD:
                ((TextView) viewObjs.get(LayoutManager.ObjectID.BOTTOM_ACDC_TXT))
                        .setText(getString(R.string.AC));
                break;
            case 0xE:
                ((TextView) viewObjs.get(LayoutManager.ObjectID.BOTTOM_ACDC_TXT))
                        .setText(getString(R.string.DC));
                break;
            default:
                ((TextView) viewObjs.get(LayoutManager.ObjectID.BOTTOM_ACDC_TXT))
                        .setText("");
                break;
        }
        // T1T2 표시
        if ((protocol.bT1 == true)
                && (protocol.bT1minusT2 == true)
                && (protocol.bT2 == true)) {
            ((TextView) viewObjs.get(LayoutManager.ObjectID.T1T2_TXT))
                    .setText("T1-T2");
        } else if (protocol.bT1 == true) {
            ((TextView) viewObjs.get(LayoutManager.ObjectID.T1T2_TXT))
                    .setText("T1   ");
        } else if (protocol.bT2 == true) {
            ((TextView) viewObjs.get(LayoutManager.ObjectID.T1T2_TXT))
                    .setText("   T2");
        } else {
            ((TextView) viewObjs.get(LayoutManager.ObjectID.T1T2_TXT))
                    .setText("");
        }
    }

    /**
     * Link watchdog that ticks once a second from onCreate onward. When connected and
     * bCheckedConnectStart is set, each tick sets bCheckedConnect. If the next tick still finds it
     * set, nothing cleared it during that second, so the link is dropped and the reconnect dialog
     * is shown.
     */
    Handler connectTimerHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (dataProvider.isConnected() == true) {
                if (protocol.bCheckedConnectStart == true) {
                    // Example: tick 1 sets the flag. If it is cleared before tick 2, tick 2 only
                    // sets it again; if not, tick 2 disconnects.
                    if (protocol.bCheckedConnect == true) {
                        dataProvider.disConnect();
                        reconnectDialog.show();
                    }
                    protocol.bCheckedConnect = true;
                }
            }
            // delay가 지나기 위한 다음 메시지 
            connectTimerHandler
                    .sendEmptyMessageDelayed(0, 1000);
            return true;
        }
    });
    /**
     * Display loop: runs displayData, then reschedules itself refreshRate ms later. It reads the
     * field each time and stops only when onDestroy removes its messages.
     */
    Handler displayTimerHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            // refreshRate 간격으로 화면 갱신
            displayData();
            displayTimerHandler.sendEmptyMessageDelayed(0, refreshRate);
            return true;
        }
    });
    /**
     * Logging loop started by recordBtnAction. It repeats every sampleData.samplingInterval
     * seconds (an interval of 2 gives 2000 ms) while bLogging stays true.
     */
    Handler loggingTimerHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            // samplingInterval(초) 간격으로 기록
            if (bLogging == true) {
                // A lost link ends the recording at once; recordBtnAction closes the file and the
                // loop returns without rescheduling.
                if (!dataProvider.isConnected()) {
                    recordBtnAction();
                    return true;
                }
                // Before the first sample is stored, an overload reading on an auto-ranging
                // channel is skipped and the loop waits one interval, so a file does not start
                // with one. Later overload readings are stored.
                if ((protocol.bAutoRange[1] || protocol.bAutoRange[0])
                        && (protocol.bOL)) {
                    if (sampleData.count() == 0) {
                        loggingTimerHandler.sendEmptyMessageDelayed(0,
                                sampleData.samplingInterval * 1000);
                        return true;
                    }
                }
                // If addSamples returns false, the recording ends through recordBtnAction instead
                // of rescheduling.
                if (sampleData.addSamples(protocol.measuredValues,
                        protocol.measuredOLValues)) {
                    loggingTimerHandler.sendEmptyMessageDelayed(0,
                            sampleData.samplingInterval * 1000);
                } else {
                    recordBtnAction();
                }
            } else {
                // A tick that arrives after recording was switched off calls endWriteToFile,
                // resets the button colour and does not reschedule.
                sampleData.endWriteToFile();
                ((Button) viewObjs.get(LayoutManager.ObjectID.RECORD_BTN)).setTextColor(Color.WHITE);
            }
            return true;
        }
    });
    /**
     * Long presses: when enabled, plays the click sound itself, because the framework plays it
     * only for ordinary clicks, and vibrates. It then sends the alternate command for range, volt,
     * temperature or min/max. Returning true consumes the press, so no ordinary click follows.
     */
    View.OnLongClickListener buttonLongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int tag = v.getId();
            if (bButtonSound)
                v.playSoundEffect(SoundEffectConstants.CLICK);
            if (bButtonVibration)
                vibrator.vibrate(VIBRATION_TIME);
            // Auto/Manual Range
            if (tag == LayoutManager.ObjectID.RANGE_BTN.ordinal()) {
                // Auto Range
                dataProvider.send(KEYCODE_AUTORANGE);
            }
                // Volt Hz mode
            else if (tag == LayoutManager.ObjectID.MODE_VOLT.ordinal()) {
                dataProvider.send(KEYCODE_HZ_MODE);
            }
            // Temperature °C/°F mode
            else if (tag == LayoutManager.ObjectID.MODE_TEMP.ordinal()) {
                dataProvider.send(KEYCODE_FAHR_MODE);
            }
            // Min/Max off
            else if (tag == LayoutManager.ObjectID.MINMAX_BTN.ordinal()) {
                dataProvider.send(KEYCODE_MMX_OFF);
            }
            return true;
        }
    };
    // it is symmetric listener for LongClick  
    View.OnClickListener buttonListener = new View.OnClickListener() {
        // Ordinary clicks: vibrates when enabled (the sound comes from the view's own click
        // effect), then acts on the view id. Device buttons each send one command; record, mode,
        // function, graph, menu and logs act within the app.
        @Override
        public void onClick(View v) {
            int tag = v.getId();
            if (bButtonVibration)
                vibrator.vibrate(VIBRATION_TIME);

            if (tag == LayoutManager.ObjectID.HOLD_BTN.ordinal()) {
                dataProvider.send(KEYCODE_HOLD);
            } else if (tag == LayoutManager.ObjectID.FUNCTION_BTN.ordinal()) {
                functionBtnAction();
            } else if (tag == LayoutManager.ObjectID.MINMAX_BTN.ordinal()) {
                dataProvider.send(KEYCODE_MMX);
            } else if (tag == LayoutManager.ObjectID.INRUSH_BTN.ordinal()) {
                // The command is chosen from the inrush state shown on the last display tick, so a
                // press asks for the opposite state.
                if (bInrushFunction == false) {
                    dataProvider.send(KEYCODE_INRUSH_ON);
                } else {
                    dataProvider.send(KEYCODE_INRUSH_OFF);
                }
            } else if (tag == LayoutManager.ObjectID.RANGE_BTN.ordinal()) {
                dataProvider.send(KEYCODE_RANGE);
            } else if (tag == LayoutManager.ObjectID.RECORD_BTN.ordinal()) {
                recordBtnAction();
            } else if (tag == LayoutManager.ObjectID.MODE_BTN.ordinal()) {
                modeBtnAction();
            } else if (tag == LayoutManager.ObjectID.MENU_BTN.ordinal()) {
                openOptionsMenu();
            } else if (tag == LayoutManager.ObjectID.LOGS_BTN.ordinal()) {
                Intent logListActivity = new Intent(v.getContext(), LogListView.class);
                startActivity(logListActivity);
            } else if (tag == LayoutManager.ObjectID.GRAPH_BTN.ordinal()) {
                // Any open menu is closed before the graph toggles, so neither button group is
                // left showing when the graph appears.
                if (bShowModeMenu)
                    modeBtnAction();
                if (bShowFunctionMenu)
                    functionBtnAction();
                graphBtnAction();
            } else if (tag == LayoutManager.ObjectID.MODE_VOLT.ordinal()) {
                dataProvider.send(KEYCODE_VOLT_MODE);
            } else if (tag == LayoutManager.ObjectID.MODE_AMPS.ordinal()) {
                dataProvider.send(KEYCODE_AMPS_MODE);
            } else if (tag == LayoutManager.ObjectID.MODE_TEMP.ordinal()) {
                dataProvider.send(KEYCODE_TEMP_MODE);
            } else if (tag == LayoutManager.ObjectID.MODE_OHM.ordinal()) {
                dataProvider.send(KEYCODE_OHM_MODE);
            }
        }
    };

    /**
     * Builds the reconnect dialog once; the watchdog shows it after dropping a stale link. It
     * cannot be cancelled, so one of its two buttons has to be chosen.
     */
    private void initReconnectDialog() {
        reconnectDialog = new AlertDialog.Builder(this);
        reconnectDialog.setCancelable(false);
        reconnectDialog.setTitle(getString(R.string.disconnected_msg))
                .setMessage(getString(R.string.reconnect_question))
                .setInverseBackgroundForced(true)
                .setPositiveButton(getString(R.string.Yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dataProvider.connect();
                                Toast.makeText(getApplicationContext(), getString(R.string.connecting_msg),
                                        Toast.LENGTH_LONG).show();
                                // Clearing the flag keeps the next watchdog tick from treating the
                                // new link as stale straight away.
                                protocol.bCheckedConnect = false;
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(getString(R.string.No),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
    }

    /**
     * On screens whose size class is above large, the size is reported as large only while the
     * framework opens the menu, and the saved screenLayout value is then restored. Other screens
     * open the menu unchanged.
     */
    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }
}
