/*
 * Plays the meter through FakeMeter and checks MainActivity's whole link. The tests cover the scan
 * filter, connecting and subscribing, the no-LE and Bluetooth-off paths, choosing among several
 * meters, identify, and live packet decoding onto the display. They also cover the key frames
 * written to the meter, the graph, and the watchdog that drops a silent link. Each test builds a
 * fresh FakeMeter, which resets the app's static Bluetooth state first. Results are read from the
 * screen, from the bytes written to the GATT and from Robolectric's shadows, and private fields
 * are reached through field(), which other test classes reuse.
 */
package kr.co.raldefen.dl429;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The meter link and the live screen, the meter played through Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class MeterLinkTest {
    /**
     * The order matches the frames array in keysWriteTheirFramesAndMenusShowOneAtATime.
     */
    static final LayoutManager.ObjectID[] MODE_BUTTONS = {LayoutManager.ObjectID.MODE_VOLT,
            LayoutManager.ObjectID.MODE_AMPS, LayoutManager.ObjectID.MODE_TEMP, LayoutManager.ObjectID.MODE_OHM};

    private static String text(FakeMeter meter, LayoutManager.ObjectID id) throws Exception {
        return ((TextView) meter.view(id)).getText().toString();
    }

    private static boolean shown(FakeMeter meter, LayoutManager.ObjectID id) throws Exception {
        return meter.view(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A fresh menu is created and then prepared on each call, so the title reflects the connection
     * state at that moment.
     */
    private static String connectTitle(MainActivity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menu_connect).getTitle().toString();
    }

    @Test
    public void connectsToTheOneMeterFound() throws Exception {
        FakeMeter meter = new FakeMeter(true, true);
        MainActivity activity = meter.start();
        assertEquals("Connect", connectTitle(activity));
        // The first scan is filtered to the meter's service UUID.
        assertEquals(new ParcelUuid(FakeMeter.SERVICE), shadowOf(meter.adapter.getBluetoothLeScanner())
                .getActiveScans().get(0).scanFilters().get(0).getServiceUuid());

        // Three advertisements of one address are enough for the app to connect without opening
        // the device list.
        meter.connect();

        // Subscribing wrote the indication value into the characteristic's only descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
                meter.characteristic.getDescriptors().get(0).getValue());
        assertTrue(shown(meter, LayoutManager.ObjectID.BLUETOOTH_IMG));
        assertEquals("Connected", connectTitle(activity));
    }

    @Test
    public void withoutBluetoothLeSaysSoAndDoesNotScan() {
        FakeMeter meter = new FakeMeter(false, true);
        meter.start();
        assertEquals("This device does not support Bluetooth LE.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(meter.adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void bluetoothOffAsksToEnableItThenConnectsOnce() throws Exception {
        FakeMeter meter = new FakeMeter(true, false);
        MainActivity activity = meter.start();
        assertEquals("Bluetooth is off.", ShadowToast.getTextOfLatestToast());
        // Another result request may come first, so one is skipped when it is not
        // ACTION_REQUEST_ENABLE.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction()))
            request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_ENABLE_BT, request.requestCode);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        // The adapter is turned on before the OK result arrives, so the app's follow-up finds
        // Bluetooth enabled.
        shadowOf(meter.adapter).setEnabled(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        FakeMeter.idle();
        BluetoothGatt gatt = meter.connect();
        // One GATT for the address means the app called connectGatt once after the enable.
        assertEquals(1, FakeMeter.gatts(FakeMeter.ADDRESS).size());
        assertTrue(shown(meter, LayoutManager.ObjectID.BLUETOOTH_IMG));

        // Each packet is taken once, by the one receiver left registered.
        meter.notify(gatt, FakeMeter.packet(true, 1, 1, 0, 0, 1234, 0));
        FakeMeter.tick(100);
        // Range 1 puts three decimals on the value 1234.
        assertEquals(" 1.234", text(meter, LayoutManager.ObjectID.UPPER_NUM_TXT));
        Protocol protocol = (Protocol) field(activity, MainActivity.class, "protocol");
        assertEquals(1, protocol.nMeasuredValues[0]);
    }

    /** Two meters answer the scan; the device list that MainActivity starts opens. */
    private static DeviceListDialog listTwoMeters(FakeMeter meter, MainActivity activity) {
        // The first address is advertised again at the end; the list still has two rows, so a
        // repeat adds no row.
        meter.advertise("AA:00:00:00:00:01", -50);
        meter.advertise("AA:00:00:00:00:02", -70);
        meter.advertise("AA:00:00:00:00:01", -50);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceListDialog.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(DeviceListDialog.class, started).setup().get();
    }

    @Test
    public void severalMetersAreListedAndTheTappedOneConnects() throws Exception {
        FakeMeter meter = new FakeMeter(true, true);
        MainActivity activity = meter.start();
        DeviceListDialog dialog = listTwoMeters(meter, activity);
        ListView list = dialog.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second meter; its RSSI and address come from its advertisement.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("-70", ((TextView) row.findViewById(R.id.rssiValue)).getText().toString());
        assertEquals("AA:00:00:00:00:02", ((TextView) row.findViewById(R.id.addressValue)).getText().toString());

        // Tapping closes the list and connects to the tapped address alone; the other device gets
        // no GATT at all.
        row.performClick();
        FakeMeter.idle();
        assertTrue(dialog.isFinishing());
        meter.acceptConnection("AA:00:00:00:00:02");
        assertTrue(FakeMeter.gatts("AA:00:00:00:00:01").isEmpty());
        assertEquals("Connected", connectTitle(activity));
    }

    @Test
    public void identifyBuzzesTheMeterAndLetsItGo() throws Exception {
        FakeMeter meter = new FakeMeter(true, true);
        MainActivity activity = meter.start();
        DeviceListDialog dialog = listTwoMeters(meter, activity);
        View row = dialog.getListView().getAdapter().getView(0, null, dialog.getListView());

        // Identify connects to the row's meter while the list stays open.
        row.findViewById(R.id.identifyBtn).performClick();
        FakeMeter.idle();
        BluetoothGatt gatt = meter.acceptConnection("AA:00:00:00:00:01");
        // Times count from the accepted connection: by 500 ms the buzzer frame is written, by 700
        // ms the disconnect frame, and by 1300 ms the link is down and the screen shows no
        // connection.
        FakeMeter.tick(500);
        assertArrayEquals(MainActivity.KEYCODE_BUZZER, shadowOf(gatt).getLatestWrittenBytes());
        FakeMeter.tick(200);
        assertArrayEquals(MainActivity.KEYCODE_DISCONNECT, shadowOf(gatt).getLatestWrittenBytes());
        FakeMeter.tick(600);
        assertFalse(shadowOf(gatt).isConnected());
        assertFalse(shown(meter, LayoutManager.ObjectID.BLUETOOTH_IMG));
        assertEquals("Connect", connectTitle(activity));
        assertFalse(dialog.isFinishing());
    }

    @Test
    public void liveReadingsShowOnTheNextDisplayTick() throws Exception {
        FakeMeter meter = new FakeMeter(true, true);
        meter.start();
        BluetoothGatt gatt = meter.connect();

        // Top: DCV 1.234 V, auto range, inrush. Bottom, split in two: ACV 23.05 V, hold, max, APO, T1-T2.
        meter.notify(gatt, FakeMeter.packet(true, 1, 1, 0, 0x08, 1234, 0x01));
        // Bottom fields: mode 0, range 2, status bits 0x01, 0x02 and 0x40, value 2305 split into 1
        // and 18, extra 0x07.
        byte[] bottom = FakeMeter.packet(false, 0, 2, 0, 0x01 | 0x02 | 0x40, 2305, 0x07);
        // Split after byte 5, so the app has to join the two parts into one packet.
        meter.notify(gatt, java.util.Arrays.copyOfRange(bottom, 0, 5));
        meter.notify(gatt, java.util.Arrays.copyOfRange(bottom, 5, 12));
        FakeMeter.tick(100);

        assertEquals(" 1.234", text(meter, LayoutManager.ObjectID.UPPER_NUM_TXT));
        assertEquals("DCV", text(meter, LayoutManager.ObjectID.UPPER_MODE_TXT));
        assertEquals("V", text(meter, LayoutManager.ObjectID.UPPER_UNIT_TXT));
        assertEquals("DC", text(meter, LayoutManager.ObjectID.UPPER_ACDC_TXT));
        assertTrue(shown(meter, LayoutManager.ObjectID.UPPER_AT_TXT));
        // Range 2 places two decimals, so 2305 reads 23.05.
        assertEquals(" 23.05", text(meter, LayoutManager.ObjectID.BOTTOM_NUM_TXT));
        assertEquals("ACV", text(meter, LayoutManager.ObjectID.BOTTOM_MODE_TXT));
        assertEquals("AC", text(meter, LayoutManager.ObjectID.BOTTOM_ACDC_TXT));
        assertFalse(shown(meter, LayoutManager.ObjectID.BOTTOM_AT_TXT));
        assertTrue(shown(meter, LayoutManager.ObjectID.HOLD_TXT));
        assertTrue(shown(meter, LayoutManager.ObjectID.APO_TXT));
        assertEquals("Maximum", text(meter, LayoutManager.ObjectID.MINMAX_TXT));
        assertEquals("T1-T2", text(meter, LayoutManager.ObjectID.T1T2_TXT));

        // Released hold and max, minus, then an overload; a bad checksum changes nothing.
        meter.notify(gatt, FakeMeter.packet(false, 0, 2, 0, 0x10, 2305, 0x01));
        FakeMeter.tick(100);
        assertEquals("-23.05", text(meter, LayoutManager.ObjectID.BOTTOM_NUM_TXT));
        assertEquals("Inrush", text(meter, LayoutManager.ObjectID.MINMAX_TXT));
        assertEquals("T1   ", text(meter, LayoutManager.ObjectID.T1T2_TXT));
        assertFalse(shown(meter, LayoutManager.ObjectID.HOLD_TXT));
        // 0x20 together with 0x10 shows a negative overload in place of the value 9999.
        meter.notify(gatt, FakeMeter.packet(false, 0, 2, 0, 0x10 | 0x20, 9999, 0));
        byte[] bad = FakeMeter.packet(true, 6, 1, 0, 0, 5, 0);
        // Flipping one checksum bit makes the app reject the whole packet, so the top stays DCV
        // 1.234 instead of mode 6 with value 5.
        bad[11] ^= 1;
        meter.notify(gatt, bad);
        FakeMeter.tick(100);
        assertEquals(" -O.L. ", text(meter, LayoutManager.ObjectID.BOTTOM_NUM_TXT));
        assertEquals(" 1.234", text(meter, LayoutManager.ObjectID.UPPER_NUM_TXT));
        assertEquals("DCV", text(meter, LayoutManager.ObjectID.UPPER_MODE_TXT));

        // Another app neither hears the readings nor gets its own data read as the meter's.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(meter.app.getPackageManager()).installPackage(other);
        Context otherApp = meter.app.createPackageContext(other.packageName, 0);
        otherApp.sendBroadcast(new Intent(BLEService.ACTION_DATA_AVAILABLE).putExtra(
                BLEService.CHARACTERISTIC_DATA, FakeMeter.packet(true, 1, 1, 0, 0, 4321, 0)));
        List<Intent> heard = new ArrayList<>();
        otherApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(BLEService.ACTION_DATA_AVAILABLE));
        // A bottom packet without the minus bit shows the app still decodes meter data after the
        // foreign broadcast.
        meter.notify(gatt, FakeMeter.packet(false, 0, 2, 0, 0, 2305, 0));
        FakeMeter.tick(100);
        // The top still reads 1.234, not the 4321 carried by the foreign broadcast.
        assertEquals(" 1.234", text(meter, LayoutManager.ObjectID.UPPER_NUM_TXT));
        assertEquals(" 23.05", text(meter, LayoutManager.ObjectID.BOTTOM_NUM_TXT));
        assertTrue(heard.isEmpty());
    }

    @Test
    public void keysWriteTheirFramesAndMenusShowOneAtATime() throws Exception {
        FakeMeter meter = new FakeMeter(true, true);
        meter.start();
        BluetoothGatt gatt = meter.connect();

        // Each key writes its own frame to the meter, and a long press writes a different frame
        // from a click.
        meter.view(LayoutManager.ObjectID.HOLD_BTN).performClick();
        assertArrayEquals(MainActivity.KEYCODE_HOLD, shadowOf(gatt).getLatestWrittenBytes());
        meter.view(LayoutManager.ObjectID.RANGE_BTN).performClick();
        assertArrayEquals(MainActivity.KEYCODE_RANGE, shadowOf(gatt).getLatestWrittenBytes());
        meter.view(LayoutManager.ObjectID.RANGE_BTN).performLongClick();
        assertArrayEquals(MainActivity.KEYCODE_AUTORANGE, shadowOf(gatt).getLatestWrittenBytes());

        // MINMAX_BTN belongs to the function menu, which stays hidden until FUNCTION_BTN is
        // pressed.
        assertFalse(shown(meter, LayoutManager.ObjectID.MINMAX_BTN));
        meter.view(LayoutManager.ObjectID.FUNCTION_BTN).performClick();
        assertTrue(shown(meter, LayoutManager.ObjectID.MINMAX_BTN));
        assertTrue(shown(meter, LayoutManager.ObjectID.INRUSH_BTN));
        meter.view(LayoutManager.ObjectID.MINMAX_BTN).performClick();
        assertArrayEquals(MainActivity.KEYCODE_MMX, shadowOf(gatt).getLatestWrittenBytes());
        meter.view(LayoutManager.ObjectID.MINMAX_BTN).performLongClick();
        assertArrayEquals(MainActivity.KEYCODE_MMX_OFF, shadowOf(gatt).getLatestWrittenBytes());
        meter.view(LayoutManager.ObjectID.INRUSH_BTN).performClick();
        assertArrayEquals(MainActivity.KEYCODE_INRUSH_ON, shadowOf(gatt).getLatestWrittenBytes());
        // After this top reading MINMAX_BTN is disabled, while INRUSH_BTN still writes its off
        // frame.
        meter.notify(gatt, FakeMeter.packet(true, 3, 4, 0, 0, 10, 0x01));
        FakeMeter.tick(100);
        assertFalse(meter.view(LayoutManager.ObjectID.MINMAX_BTN).isEnabled());
        meter.view(LayoutManager.ObjectID.INRUSH_BTN).performClick();
        assertArrayEquals(MainActivity.KEYCODE_INRUSH_OFF, shadowOf(gatt).getLatestWrittenBytes());

        // Opening the mode menu hides the function menu, so only one menu is shown at a time.
        meter.view(LayoutManager.ObjectID.MODE_BTN).performClick();
        assertFalse(shown(meter, LayoutManager.ObjectID.MINMAX_BTN));
        for (LayoutManager.ObjectID id : MODE_BUTTONS) assertTrue(shown(meter, id));
        byte[][] frames = {MainActivity.KEYCODE_VOLT_MODE, MainActivity.KEYCODE_AMPS_MODE,
                MainActivity.KEYCODE_TEMP_MODE, MainActivity.KEYCODE_OHM_MODE};
        for (int i = 0; i < 4; i++) {
            meter.view(MODE_BUTTONS[i]).performClick();
            assertArrayEquals(frames[i], shadowOf(gatt).getLatestWrittenBytes());
        }
        // Long presses on VOLT and TEMP write the Hz and Fahrenheit frames instead of the mode
        // frames.
        meter.view(LayoutManager.ObjectID.MODE_VOLT).performLongClick();
        assertArrayEquals(MainActivity.KEYCODE_HZ_MODE, shadowOf(gatt).getLatestWrittenBytes());
        meter.view(LayoutManager.ObjectID.MODE_TEMP).performLongClick();
        assertArrayEquals(MainActivity.KEYCODE_FAHR_MODE, shadowOf(gatt).getLatestWrittenBytes());

        // FUNCTION_BTN swaps back from the mode menu, and a second press closes the function menu.
        meter.view(LayoutManager.ObjectID.FUNCTION_BTN).performClick();
        assertTrue(shown(meter, LayoutManager.ObjectID.MINMAX_BTN));
        for (LayoutManager.ObjectID id : MODE_BUTTONS) assertFalse(shown(meter, id));
        meter.view(LayoutManager.ObjectID.FUNCTION_BTN).performClick();
        assertFalse(shown(meter, LayoutManager.ObjectID.MINMAX_BTN));
    }

    /**
     * getDeclaredField finds only fields that type itself declares, not inherited ones, so callers
     * pass the declaring class; setAccessible lets private fields be read.
     */
    static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void graphPlotsBothDisplaysScrollsAndClearsWhenHidden() throws Exception {
        FakeMeter meter = new FakeMeter(true, true);
        MainActivity activity = meter.start();
        BluetoothGatt gatt = meter.connect();
        // mPlot is MainActivity's graph, and leftGraph and rightGraph are its two series.
        DualGraph_new plot = (DualGraph_new) field(activity, MainActivity.class, "mPlot");
        GraphView_new left = (GraphView_new) field(plot, DualGraph_new.class, "leftGraph");
        GraphView_new right = (GraphView_new) field(plot, DualGraph_new.class, "rightGraph");

        // A plot that has not been laid out yet takes a sample too.
        DualGraph_new unlaid = new DualGraph_new(activity);
        unlaid.initPlot(true);
        unlaid.insertData(1, 2);
        // One insertData call with two values counts as one point.
        assertEquals(1, unlaid.countData());

        meter.view(LayoutManager.ObjectID.GRAPH_BTN).performClick();
        assertEquals(View.VISIBLE, plot.getVisibility());
        // Forty pairs at 100 ms each are four seconds of readings; the check asks for more than 30
        // points rather than exactly 40.
        for (int i = 0; i < 40; i++) {
            meter.notify(gatt, FakeMeter.packet(true, 1, 1, 0, 0, 100 + i, 0));
            meter.notify(gatt, FakeMeter.packet(false, 1, 1, 0, 0, 200 + i, 0));
            FakeMeter.tick(100);
        }
        assertTrue(left.countData() > 30);
        // Both series grow in step.
        assertEquals(left.countData(), right.countData());

        Button leftButton = plot.findViewById(DualGraph_new.LEFT_BUTTON);
        // The button hides only its own series and its label becomes Show.
        leftButton.performClick();
        assertFalse(left.bShow);
        assertTrue(right.bShow);
        assertEquals("Show", leftButton.getText().toString());

        long t = SystemClock.uptimeMillis();
        // A 100 px drag to the right at y 50 puts the left series into scrolling, even while it is
        // hidden.
        plot.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        plot.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 50, 0));
        assertTrue((Boolean) field(left, GraphView_new.class, "bScrolling"));

        // Hiding the plot also empties both series.
        meter.view(LayoutManager.ObjectID.GRAPH_BTN).performClick();
        assertEquals(View.INVISIBLE, plot.getVisibility());
        assertEquals(0, left.countData());
        assertEquals(0, right.countData());
    }

    @Test
    public void watchdogDropsASilentLinkAndOffersToReconnect() throws Exception {
        FakeMeter meter = new FakeMeter(true, true);
        MainActivity activity = meter.start();
        BluetoothGatt gatt = meter.connect();
        // One packet, then 2.1 s of silence, is enough for the watchdog to drop the link and ask
        // to reconnect.
        meter.notify(gatt, FakeMeter.packet(true, 1, 1, 0, 0, 5, 0));
        FakeMeter.tick(2100);

        assertFalse(shadowOf(gatt).isConnected());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Connect", connectTitle(activity));
        // Counting active scans before and after shows that the positive button starts one new
        // scan.
        int scans = shadowOf(meter.adapter.getBluetoothLeScanner()).getActiveScans().size();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FakeMeter.idle();
        assertFalse(dialog.isShowing());
        assertEquals(scans + 1, shadowOf(meter.adapter.getBluetoothLeScanner()).getActiveScans().size());

        // After reconnecting, another silence brings a second dialog, which the negative button
        // dismisses.
        meter.connect();
        FakeMeter.tick(2100);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        FakeMeter.idle();
        assertFalse(second.isShowing());
    }
}
