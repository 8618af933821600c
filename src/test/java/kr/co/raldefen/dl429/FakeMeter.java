/*
 * Stands in for the meter and the phone's Bluetooth stack in Robolectric tests. The constructor
 * resets static app state and registers a real BLEService binder. start() then launches
 * MainActivity, advertise or connect feeds scan results, and acceptConnection completes the GATT
 * link that MainActivity opened and sets the characteristic that notify and feed push packets
 * through. idle runs queued main-looper work, and tick also moves the looper's clock on, which is
 * what the app's timers run on. notify and feed need acceptConnection first, and view needs start.
 */
package kr.co.raldefen.dl429;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

/** Plays the meter for MainActivity through Robolectric's Bluetooth shadows. */
class FakeMeter {
    static final UUID SERVICE = UUID.fromString("0bd51666-e7cb-469b-8e4d-2742f1ba77cc");
    static final UUID CHARACTERISTIC = UUID.fromString("e7add780-b042-4876-aae1-112855353cc1");
    static final String ADDRESS = "00:11:22:33:44:55";

    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter =
            ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    BluetoothGattCharacteristic characteristic;

    /** Clears the statics that Robolectric keeps between tests, then readies BLE and the service. */
    FakeMeter(boolean ble, boolean bluetoothOn) {
        // Without these resets an adapter, a listed device or an open dialog left by an earlier
        // test would carry into this one.
        BLEConnection.mBtAdapter = null;
        BLEService.deviceList.clear();
        DeviceListDialog.dialog = null;
        // With ble false MainActivity reports no Bluetooth LE and starts no scan; with bluetoothOn
        // false it asks for Bluetooth to be enabled.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        shadowOf(adapter).setEnabled(bluetoothOn);
        // The service instance is created here and its binder handed out, so MainActivity's
        // bindService to BLEService reaches this instance.
        BLEService service = Robolectric.setupService(BLEService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BLEService.class), service.onBind(new Intent()));
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs work that MainActivity queued during creation before a test goes on.
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock on by millis and runs everything due by then, so the app's
     * delayed display updates and timeouts fire; idle runs only what is already due.
     */
    static void tick(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    ScanCallback scanCallback() {
        // Answers the first active scan; get(0) throws IndexOutOfBoundsException if MainActivity
        // has none running.
        return shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanCallback();
    }

    void advertise(String address, int rssi) {
        // Only a device and an RSSI are given; the scan record is null and the timestamp zero.
        // Idling lets the app act on the result at once.
        scanCallback().onScanResult(1, new ScanResult(adapter.getRemoteDevice(address), null, rssi, 0));
        idle();
    }

    static List<BluetoothGatt> gatts(String address) {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts();
    }

    /** Answers the app's connectGatt: the link comes up, the service is found, notifications are on. */
    BluetoothGatt acceptConnection(String address) {
        List<BluetoothGatt> gatts = gatts(address);
        // The newest GATT is taken, since a device keeps one per connectGatt call made on it.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Write and notify properties, plus the descriptor below that the app writes its enable
        // value into; connectsToTheOneMeterFound reads that value back.
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // Makes the service visible to discovery, allows notification on the characteristic and
        // reports the link as connected; idling then lets the app discover and subscribe.
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        shadow.notifyConnection(address);
        idle();
        return gatt;
    }

    /** Scans, finds one meter three times and connects to it. */
    BluetoothGatt connect() {
        for (int i = 0; i < 3; i++) advertise(ADDRESS, -60);
        return acceptConnection(ADDRESS);
    }

    void notify(BluetoothGatt gatt, byte[] bytes) {
        // Stores the bytes on the shared characteristic and calls the app's own GATT callback with
        // them, as a real notification would; a packet may be sent in parts over several calls.
        characteristic.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle();
    }

    /** One 12-byte packet: header 0x84 (top) or 0x85 (bottom), then the fields, then the checksum. */
    static byte[] packet(boolean top, int mode, int range, int enables, int status, int value, int extra) {
        // Fields in order: header, mode, range, a zero, a fixed 2, enables, status, the value's
        // low 7 bits, the value shifted right by 7, a zero, extra, and the checksum slot. For
        // example 1234 splits into 82 and 9, and 2305 into 1 and 18.
        byte[] p = {(byte) (top ? 0x84 : 0x85), (byte) mode, (byte) range, 0, 2, (byte) enables, (byte) status,
                (byte) (value & 0x7f), (byte) (value >> 7), 0, (byte) extra, 0};
        // The checksum adds the first 11 bytes as signed Java bytes, so the 0x84 header counts as
        // -124, and keeps the low 7 bits. For packet(true, 1, 1, 0, 0, 1234, 0): -124 + 1 + 1 + 2
        // + 82 + 9 = -29, and -29 & 0x7f = 99.
        int sum = 0;
        for (int i = 0; i < 11; i++) sum += p[i];
        p[11] = (byte) (sum & 0x7f);
        return p;
    }

    /** Sends a top and a bottom reading every 100 ms for the given time. */
    void feed(BluetoothGatt gatt, int topMode, int bottomMode, long millis) {
        // The top value rises by one per step (1000, 1001, ...) while the bottom stays at 2000;
        // with millis 300 this sends three pairs and moves the clock 300 ms on.
        for (long t = 0; t < millis; t += 100) {
            // Both are sent at range 1 before the 100 ms tick, so each tick finds a fresh pair.
            notify(gatt, packet(true, topMode, 1, 0, 0, 1000 + (int) (t / 100), 0));
            notify(gatt, packet(false, bottomMode, 1, 0, 0, 2000, 0));
            tick(100);
        }
    }

    /**
     * Reads MainActivity's private view map, so start() must have run first.
     */
    View view(LayoutManager.ObjectID id) throws Exception {
        return MainActivityStartTest.viewObjs(activity).get(id);
    }
}
