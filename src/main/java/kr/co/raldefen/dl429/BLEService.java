/*
 * Runs the BLE side for the meter: scans for peripherals advertising one fixed service UUID, picks
 * a device, opens a GATT link, enables indications on one characteristic and reports every event
 * as a broadcast guarded by BROADCAST_PERMISSION. scan(true) starts a low-latency scan with a 5 s
 * timeout; on the third scan result it stops and broadcasts either a single found device or a
 * request to show deviceList. BLEConnection answers by calling connectGatt, after which the GATT
 * callback discovers services, writes descriptors one at a time and broadcasts the connect.
 * Outgoing bytes go through sendData to the same characteristic, and bConnected, mBtDevice and
 * deviceList are shared with BLEConnection.
 */
package kr.co.raldefen.dl429;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

public class BLEService extends Service
{
    /**
     * Scan timeout in milliseconds.
     */
    private static final int    SCAN_PERIOD                = 5000;
    /**
     * Kept as a string because the scan filter builds its ParcelUuid from text.
     */
    private static final String SERVICE_UUID_STR           = "0bd51666-e7cb-469b-8e4d-2742f1ba77cc";
    private static final UUID   SERVICE_UUID               = UUID.fromString( SERVICE_UUID_STR );
    private static final UUID   CHARACTERISTICS_UUID       = UUID.fromString( "e7add780-b042-4876-aae1-112855353cc1" );
    public static final  String CHARACTERISTIC_DATA         = "CHARACTERISTIC_DATA";
    public static final  String ACTION_DATA_AVAILABLE       = "ACTION_DATA_AVAILABLE";
    public static final  String ACTION_GATT_CONNECT         = "ACTION_GATT_CONNECT";
    public static final  String ACTION_GATT_DISCONNECT      = "ACTION_GATT_DISCONNECT";
    /**
     * The action strings differ from the constant names, so receivers must match on the constants.
     */
    public static final  String ACTION_GATT_FIND_DEVICE     = "ACTION_FIND_DEVICE";
    public static final  String ACTION_GATT_ERROR           = "ACTION_GATT_ERROR";
    public static final  String ACTION_NOT_FOUND_DEVICE     = "NOT_FOUND_DEVICE";
    public static final  String ACTION_DEVICE_LIST          = "ACTION_DEVICE_LIST";
    public static final  String ACTION_DEVICE_CONNECT       = "ACTION_DEVICE_CONNECT";
    public static final  String ACTION_DEVICE_IDENTIFY      = "ACTION_DEVICE_IDENTIFY_START";
    // Signature permission that both sends and receives these broadcasts need, so other apps
    // neither read the meter's data nor send forged data.
    public static final  String BROADCAST_PERMISSION        = BuildConfig.APPLICATION_ID + ".permission.BLE_BROADCAST";

    /**
     * True between startScan and the next stop; the timeout checks it so a scan already stopped by
     * a third result sends no not-found broadcast.
     */
    private boolean bScanning = false;

    /**
     * Static so BLEConnection can index it by list position; cleared on each scan start and kept
     * in first-seen order.
     */
    public static ArrayList<DeviceInfo> deviceList = new ArrayList<>();


    private BluetoothGatt           mBluetoothGatt   = null;
    private BluetoothGattCharacteristic mCharacteristic = null;
    /**
     * Public because BLEConnection sets it to the chosen list entry before calling connectGatt.
     */
    public  BluetoothDevice         mBtDevice        = null;

    private Handler mScanHandler = new Handler();
 
    public boolean bConnected = false;

    /**
     * Android runs one GATT operation at a time, so descriptors are written from this iterator one
     * per onDescriptorWrite callback.
     */
    private List<BluetoothGattDescriptor> mDescriptors;
    private Iterator<BluetoothGattDescriptor> iterDescriptor;

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind( Intent intent )
    {
        return binder;
    }

    public class LocalBinder extends Binder
    {
        BLEService getService()
        {
            return BLEService.this;
        }
    }

    @Override
    public void onTaskRemoved( Intent rootIntent )
    {
        Log.i( "[BLEService]", "Call onTaskRemoved()" );
        disConnect( false );
        super.onTaskRemoved( rootIntent );
    }

    /**
     * Before Android R, scanning needs fine location permission; without it, or without an
     * adapter, the call returns silently.
     */
    public void scan( boolean bFlag )
    {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.R )
        {
            int permission = checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION );

            if ( ( permission == PackageManager.PERMISSION_DENIED ) )
                return;
        }

        if ( null == BLEConnection.mBtAdapter )
            return;

        final BluetoothLeScanner bluetoothLeScanner = BLEConnection.mBtAdapter.getBluetoothLeScanner();
        ScanSettings.Builder mScanSettingBuilder = new ScanSettings.Builder();
        mScanSettingBuilder.setScanMode( ScanSettings.SCAN_MODE_LOW_LATENCY );
        ScanSettings scanSettings = mScanSettingBuilder.build();
        Vector<ScanFilter> scanFilters = new Vector<ScanFilter>();
        final ScanFilter.Builder builder = new ScanFilter.Builder();

        // Only devices advertising SERVICE_UUID are reported, so every scan result is a candidate
        // meter.
        builder.setServiceUuid( ParcelUuid.fromString( SERVICE_UUID_STR ) );
        scanFilters.add( builder.build() );

        if ( bFlag )
        {
            // A timeout left from an earlier scan would stop this one early.
            mScanHandler.removeCallbacksAndMessages( null );
            mScanHandler.postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    // A scan stopped early by the third result leaves this false, so the timeout
                    // does nothing.
                    if ( !bScanning )
                    {
                        return;
                    }
                    bluetoothLeScanner.stopScan( mScanCallback );
                    bScanning = false;

                    // Example: two results within 5 s leave scanCount at 2, no pick is made and
                    // bFoundMultiDevice stays false, so not-found is broadcast.
                    if ( !bConnected && !bFoundMultiDevice )
                    {
                        Intent intent = new Intent( ACTION_NOT_FOUND_DEVICE );
                        sendBroadcast( intent, BROADCAST_PERMISSION );
                    }
                }
            }, SCAN_PERIOD );

            bluetoothLeScanner.startScan( scanFilters, scanSettings, mScanCallback );

            // Clearing also resets positions, which is why BLEConnection bounds-checks every
            // stored position.
            deviceList.clear();
            scanCount = 0;

            bScanning = true;
        }
        else
        {
            bluetoothLeScanner.stopScan( mScanCallback );
            bScanning = false;
        }
    }

    void connectGatt()
    {
        if ( null != mBtDevice )
        {
            // autoConnect false makes a direct attempt; the returned GATT is kept for connect,
            // disConnect, close and sendData.
            mBluetoothGatt = mBtDevice.connectGatt( this, false, mGattCallback );
        }
    }

    void connect()
    {
        // With no GATT (never opened, or closed after a disconnect), the device has to be found
        // again by scanning.
        if ( null == mBluetoothGatt )
        {
            scan( true );

            return;
        }

        // bConnected takes the result of connect(), which reports whether the reconnect request
        // was accepted.
        bConnected = mBluetoothGatt.connect();
        bFoundMultiDevice = false;
        mBluetoothGatt.discoverServices();
    }

    void disConnect( boolean bContinue )
    {
        if ( mBluetoothGatt != null )
        {
            mBluetoothGatt.disconnect();
        }

        bConnected = false;

        // bContinue true keeps the multi-device flag, which the identify sequence relies on.
        if ( !bContinue )
        {
            bFoundMultiDevice = false;
        }
    }

    void close()
    {
        // Releases the link; nulling mBluetoothGatt makes the next connect() rescan.
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    boolean sendData( byte[] data )
    {
        if ( null != mBluetoothGatt && null != mCharacteristic )
        {
            // The write is only started when setValue accepts the bytes.
            if ( mCharacteristic.setValue( data ) )
            {
                return mBluetoothGatt.writeCharacteristic( mCharacteristic );
            }
        }

        return false;
    }

    void writeNextDescriptor()
    {
        BluetoothGattDescriptor descriptor;

        // Advances one descriptor per call; only descriptors of mCharacteristic get the indication
        // value, and the chain continues only when a write triggers onDescriptorWrite.
        if ( iterDescriptor.hasNext() )
        {
            descriptor = iterDescriptor.next();

            if ( descriptor.getCharacteristic() == mCharacteristic )
            {
                descriptor.setValue( BluetoothGattDescriptor.ENABLE_INDICATION_VALUE );
                mBluetoothGatt.writeDescriptor( descriptor );
            }
        }
    }

    /**
     * Counts scan results, repeats of the same device included, and resets after each pick or new
     * scan.
     */
    private int     scanCount        = 0;
    private final int     MAX_SCAN_NUM     = 3;
    /**
     * True when the last pick produced a device list; it suppresses the not-found broadcast until
     * connect or disConnect(false) clears it.
     */
    private boolean bFoundMultiDevice = false;

    // Device scan callback.
    private ScanCallback mScanCallback = new ScanCallback()
    {
        // Example: results A, A, B give a two-entry list at the third result, so the list is
        // shown; results A, A, A give one entry, so A is connected directly.
        public void onScanResult( int callbackType, ScanResult result )
        {
            super.onScanResult( callbackType, result );

            DeviceInfo deviceInfo = new DeviceInfo( result.getDevice(), result.getRssi() );

            if ( !deviceList.contains( deviceInfo ) )
            {
                deviceList.add( deviceInfo );
            }

            if ( ++scanCount == MAX_SCAN_NUM )
            {
                String action;

                if ( deviceList.size() == 1 )
                {
                    // The third result is the only listed device here, so its device is the one
                    // stored.
                    mBtDevice = result.getDevice();
                    bFoundMultiDevice = false;
                    action = ACTION_GATT_FIND_DEVICE;
                }
                else
                {
                    bFoundMultiDevice = true;
                    action = ACTION_DEVICE_LIST;
                }

                final Intent intent = new Intent( action );
                sendBroadcast( intent, BROADCAST_PERMISSION );

                scanCount = 0;

                // Stopping also clears bScanning, so the pending timeout returns without
                // broadcasting.
                scan( false );
            }
        }
    };

    // bluetooth GATT callback
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange( BluetoothGatt gatt, int status, int newState )
        {
            // Other states are ignored; a disconnect is reported but the GATT is closed only by
            // the receiver.
            if ( newState == BluetoothProfile.STATE_CONNECTED )    // 2
            {
                mBluetoothGatt.discoverServices();
            }
            else if ( newState == BluetoothProfile.STATE_DISCONNECTED )    // 0
            {
                final Intent intent = new Intent( ACTION_GATT_DISCONNECT );
                sendBroadcast( intent, BROADCAST_PERMISSION );
            }
        }

        @Override
        public void onServicesDiscovered( BluetoothGatt gatt, int status )
        {
            if ( status == BluetoothGatt.GATT_SUCCESS )
            {
                mCharacteristic = gatt.getService( SERVICE_UUID ).getCharacteristic( CHARACTERISTICS_UUID );

                // This enables local delivery of changes; the descriptor writes that follow ask
                // the peripheral to send indications.
                gatt.setCharacteristicNotification( mCharacteristic, true );

                // Copied into a list so the iterator survives across the asynchronous descriptor
                // callbacks.
                mDescriptors = new ArrayList<BluetoothGattDescriptor>( mCharacteristic.getDescriptors() );
                iterDescriptor = mDescriptors.iterator();
                writeNextDescriptor();

                // The connect broadcast goes out as soon as the first descriptor write is started,
                // not after all have completed.
                final Intent intent = new Intent( ACTION_GATT_CONNECT );
                sendBroadcast( intent, BROADCAST_PERMISSION );
            }
        }

        @Override
        public void onDescriptorWrite( BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status )
        {
            writeNextDescriptor();
        }

        // data receive
        @Override
        public void onCharacteristicChanged( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic )
        {
            final Intent intent = new Intent( ACTION_DATA_AVAILABLE );
            // The characteristic's current value is placed in the extra that BLEConnection reads.
            intent.putExtra( CHARACTERISTIC_DATA, characteristic.getValue() );
            sendBroadcast( intent, BROADCAST_PERMISSION );
        }
    };

    /**
     * Walks length-prefixed records: each starts with a length byte L followed by L bytes, so
     * index moves by L + 1. It returns null at a zero-length record and stops at the record whose
     * type byte is 0x07.
     */
    private String getUUIDFromScanRecord( byte[] scanRecord )
    {
        String result = "";
        final char[] hexArray = "0123456789abcdef".toCharArray();
        byte[] tempByte = Arrays.copyOfRange( scanRecord, 0, scanRecord[0] + 1 );

        boolean UUIDbitfound = false;
        int index = 0;

        while ( !UUIDbitfound )
        {
            if ( tempByte[0] == 0 )
            {
                return null;
            }

            if ( tempByte[1] == 0x07 )
            {
                break;
            }

            index += tempByte.length;
            tempByte = Arrays.copyOfRange( scanRecord, index, scanRecord[index] + index + 1 );
        }

        // Takes the 16 bytes after the length and type bytes from last to first, giving 32 hex
        // characters in reverse of their stored order.
        for ( int i = 15; i >= 0; i-- )
        {
            char[] hexChars = new char[2];
            int v = tempByte[i + 2] & 0xFF;
            hexChars[0] = hexArray[v >>> 4];
            hexChars[1] = hexArray[v & 0x0F];
            result += new String( hexChars );
        }

        return result;
    }
}
