/*
 * Connects the activity to the BLE meter service: it checks BLE support and adapter state, binds
 * and starts BLEService (which begins scanning once bound), and turns the service's
 * permission-protected broadcasts into protocol input, indicator changes, toasts and connect
 * requests. The service reference arrives through the ServiceConnection and the adapter is kept in
 * a static field that BLEService.scan reads, so connectGATT must succeed before connect,
 * disConnect or sendData reach the service. The receiver is registered in the constructor and runs
 * an identify sequence that connects to a chosen device, sends a buzzer code, then drops the link.
 * While identify runs, data is ignored and queued connect requests are retried.
 */
package kr.co.raldefen.dl429;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;

public class BLEConnection
{
    /**
     * Holds one localized text per ErrorNum value, all filled in the constructor, so
     * getErrorMessage finds a string for whatever errorNum holds.
     */
    private HashMap<ErrorNum, String> errorMessage = new HashMap<>();

    private enum ErrorNum
    {
        NO_ERROR, NOT_SUPPORTED, BLUETOOTH_OFF, NOT_FOUND_DEVICE, DISCONNECTED, BLUETOOTH_INIT_FAILURE
    }

    /**
     * Keeps the last failure until a later failure overwrites it; the shown code never sets it
     * back to NO_ERROR.
     */
    private ErrorNum errorNum = ErrorNum.NO_ERROR;

    BLEConnection( Activity activity, DataProvider dataProvider )
    {
        mainActivity = activity;

        this.dataProvider = dataProvider;

        errorMessage.put( ErrorNum.NO_ERROR, "" );
        errorMessage.put( ErrorNum.NOT_SUPPORTED, mainActivity.getString( R.string.not_supported_ble ) );
        errorMessage.put( ErrorNum.BLUETOOTH_OFF, mainActivity.getString( R.string.ble_off ) );
        errorMessage.put( ErrorNum.NOT_FOUND_DEVICE, mainActivity.getString( R.string.not_found_ble_device ) );
        errorMessage.put( ErrorNum.DISCONNECTED, mainActivity.getString( R.string.disconnected_msg ) );
        errorMessage.put( ErrorNum.BLUETOOTH_INIT_FAILURE, mainActivity.getString( R.string.fail_init_ble ) );

        if ( null != mainActivity )
        {
            // Registering with BROADCAST_PERMISSION means only senders holding that permission
            // reach the receiver; BLEService passes the same permission on every sendBroadcast.
            mainActivity.registerReceiver( mBLEReceiver, getGattUpdateIntentFilter(), BLEService.BROADCAST_PERMISSION, null );
        }
    }

    String getErrorMessage()
    {
        return errorMessage.get( errorNum );
    }

    private          BLEService mService             = null;
    /**
     * Static so BLEService.scan can get the LE scanner from it; it stays null until connectGATT
     * reaches the adapter step, and scan returns early while it is null.
     */
    public static BluetoothAdapter mBtAdapter         = null;
    private          Activity       mainActivity    = null;
    /**
     * Set when this object has just asked the user to turn Bluetooth on, so the next connect()
     * skips the enabled check once and then clears it.
     */
    private          boolean        bSelectedBLEEnable = false;

    // BLE Service 에 결합
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName componentName, IBinder iBinder )
        {
            // The cast works because BLEService returns its in-process LocalBinder; scanning
            // starts as soon as binding completes, so callers never have to start the first scan
            // themselves.
            BLEService.LocalBinder localBinder = ( BLEService.LocalBinder ) iBinder;
            mService = localBinder.getService();
            mService.scan( true );
        }

        @Override
        public void onServiceDisconnected( ComponentName componentName )
        {
            // From here isConnected returns false and sendData and disConnect do nothing until the
            // service binds again.
            mService = null;
        }
    };

    /**
     * Checks run in order: BLE feature, BluetoothManager, then adapter enabled; each failure sets
     * errorNum, shows its toast and returns. The result is false on every path, so progress shows
     * up only through the service's broadcasts.
     */
    boolean connectGATT()
    {
        if ( !mainActivity.getPackageManager().hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE ) )
        {
            errorNum = ErrorNum.NOT_SUPPORTED;
            Toast.makeText( mainActivity, getErrorMessage(), Toast.LENGTH_SHORT ).show();
            return false;
        }

        BluetoothManager btManager = ( BluetoothManager ) mainActivity.getSystemService( Context.BLUETOOTH_SERVICE );

        if ( null == btManager )
        {
            errorNum = ErrorNum.NOT_SUPPORTED;
            Toast.makeText( mainActivity, getErrorMessage(), Toast.LENGTH_SHORT ).show();
            return false;
        }

        mBtAdapter = btManager.getAdapter();

        if ( null == mBtAdapter || !mBtAdapter.isEnabled() )
        {
            errorNum = ErrorNum.BLUETOOTH_OFF;
            Toast.makeText( mainActivity, getErrorMessage(), Toast.LENGTH_SHORT ).show();

            // The user's answer comes back to MainActivity under REQUEST_ENABLE_BT, not to this
            // object.
            Intent requestBTIntent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE );
            mainActivity.startActivityForResult( requestBTIntent, MainActivity.REQUEST_ENABLE_BT );
            bSelectedBLEEnable = true;
            // MainActivity replaces this unbound connection on RESULT_OK; its receiver would
            // handle the new connection's broadcasts a second time.
            mainActivity.unregisterReceiver( mBLEReceiver );
            return false;
        }

        Intent intent = new Intent( mainActivity, BLEService.class );

        // BLEService 에 결합 되었을 때 mServiceConnection 를 사용한다.
        mainActivity.bindService( intent, mServiceConnection, Context.BIND_AUTO_CREATE );

        // 이걸 해주면 MainActivity 가 강제 종료되더라도 BLEService는 살아있음.
        mainActivity.startService( intent );
        
        return false;
    }
    private DataProvider dataProvider;

    boolean isConnected()
    {
        // bConnected is set by the receiver on ACTION_GATT_CONNECT and cleared on disconnect, not
        // by the GATT callback itself.
        if ( null != mService )
        {
            return mService.bConnected;
        }

        return false;
    }

    /**
     * Re-prompts for Bluetooth only when it is off and no prompt has just been made; otherwise the
     * service reconnects its existing GATT, or rescans when it has none.
     */
    void connect()
    {
    	if ( !bSelectedBLEEnable && ( null == mBtAdapter || !mBtAdapter.isEnabled() ) )
	    {
            errorNum = ErrorNum.BLUETOOTH_OFF;
            Toast.makeText( mainActivity, getErrorMessage(), Toast.LENGTH_SHORT ).show();

            Intent requestBTIntent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE );
            mainActivity.startActivityForResult( requestBTIntent, MainActivity.REQUEST_ENABLE_BT );

		return;
	    }

    	// Cleared here so that each enable prompt lets through exactly one connect without the
    	// adapter check.
    	bSelectedBLEEnable = false;

        if ( null != mService )
	    {
            mService.connect();
	    }
    }
    
    void disConnect()
    {
        if ( null != mService )
        {
            // Passing false also clears the service's multi-device flag, so the next scan timeout
            // can report that no device was found.
            mService.disConnect( false );
        }
    }

    boolean sendData( byte[] sendData )
    {
        if ( null != mService )
        {
            // True means the characteristic write was started; it is false when the service has no
            // open GATT or no discovered characteristic yet.
            return mService.sendData( sendData );
        }

        return false;
    }

    private static IntentFilter getGattUpdateIntentFilter()
    {
        // Built once and kept in a static field, so every instance registers the same filter with
        // the same nine actions.
        if ( null == bleIntentFilter )
        {
            bleIntentFilter = new IntentFilter();

            bleIntentFilter.addAction( BLEService.ACTION_DATA_AVAILABLE );
            bleIntentFilter.addAction( BLEService.ACTION_GATT_CONNECT );
            bleIntentFilter.addAction( BLEService.ACTION_GATT_DISCONNECT );
            bleIntentFilter.addAction( BLEService.ACTION_GATT_ERROR );
            bleIntentFilter.addAction( BLEService.ACTION_NOT_FOUND_DEVICE );
            bleIntentFilter.addAction( BLEService.ACTION_GATT_FIND_DEVICE );
            bleIntentFilter.addAction( BLEService.ACTION_DEVICE_LIST );
            bleIntentFilter.addAction( BLEService.ACTION_DEVICE_CONNECT );
            bleIntentFilter.addAction( BLEService.ACTION_DEVICE_IDENTIFY );
        }

        return bleIntentFilter;
    }

    private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver()
    {
        // True from an identify request until 1500 ms after the following disconnect; while set,
        // incoming data is dropped, further identify requests are ignored and connect requests are
        // delayed.
        private boolean bIdentifyStart = false;

        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();

            if ( action.equals( BLEService.ACTION_DATA_AVAILABLE ) )
            {
                byte[] data = intent.getByteArrayExtra( BLEService.CHARACTERISTIC_DATA );

                // Data arriving during identify belongs to the buzzer exchange, not to a
                // measurement, so it is never fed to the protocol.
                if ( bIdentifyStart || null == data )
                    return;

                dataProvider.protocol.putData( data, data.length );
            }
            else if ( action.equals( BLEService.ACTION_GATT_CONNECT ) )
            {
                if ( null == mService )
                    return;

                // The service does not set this flag itself; it is set here when the connect
                // broadcast arrives after service discovery.
                mService.bConnected = true;
                dataProvider.connectImage.setVisibility( View.VISIBLE );

                // Timeline from the connect broadcast: buzzer code at 500 ms, disconnect code at
                // 700 ms, link dropped at 1300 ms. The Handlers use the main looper because
                // onReceive runs there for a receiver registered without a scheduler.
                if ( bIdentifyStart )
                {
                    Log.i( "Identifier", "Step 1" );
                    new Handler().postDelayed( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Log.i( "Identifier", "KEYCODE_BUZZER" );
                            sendData( MainActivity.KEYCODE_BUZZER );
                        }
                    }, 500 );

                    Log.i( "Identifier", "Step 3" );
                    Handler timerHandler = new Handler();
                    timerHandler.postDelayed( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Log.i( "Identifier", "KEYCODE_DISCONNECT" );
                            sendData( MainActivity.KEYCODE_DISCONNECT );
                        }
                    }, 700 );

                    Log.i( "Identifier", "Step 4" );
                    timerHandler.postDelayed( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Log.i( "Identifier", "disConnecting" );
                            // Passing true keeps the service's multi-device flag, so the device
                            // list state from the last scan is not reset by identify.
                            mService.disConnect( true );
                        }
                    }, 1300 );
                }
            }
            else if ( action.equals( BLEService.ACTION_GATT_DISCONNECT ) )
            {
                if ( null == mService )
                    return;

                mService.bConnected = false;

                dataProvider.connectImage.setVisibility( View.INVISIBLE );

                // Closing nulls the service's GATT, so a later connect() on the service rescans
                // instead of reconnecting to the old device.
                mService.close();

                if ( bIdentifyStart )
                {
                    // The flag is cleared only 1500 ms after the disconnect, so connect requests
                    // queued during identify keep retrying until then.
                    new Handler().postDelayed( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Log.i( "Identifier", "disConnecting(Handle)" );
                            bIdentifyStart = false;
                        }
                    }, 1500 );
                }

                Log.i( "Identifier", "disConnected" );
            }
            else if ( action.equals( BLEService.ACTION_GATT_FIND_DEVICE ) )
            {
                // A single device was found; the service already stored it in mBtDevice from the
                // scan result.
                mService.connectGatt();
            }
            else if ( action.equals( BLEService.ACTION_NOT_FOUND_DEVICE ) )
            {
                errorNum = ErrorNum.NOT_FOUND_DEVICE;
                Toast.makeText( mainActivity, getErrorMessage(), Toast.LENGTH_SHORT ).show();

                dataProvider.connectImage.setVisibility( View.INVISIBLE );
            }
            else if ( action.equals( BLEService.ACTION_GATT_ERROR ) )
            {
                // BLE ERROR 가 발생 했을 경우 콜백 됨
            }
            else if ( action.equals( BLEService.ACTION_DEVICE_LIST ) )
            {
                mainActivity.startActivity( new Intent( mainActivity, DeviceListDialog.class ) );
            }
            else if ( action.equals( BLEService.ACTION_DEVICE_CONNECT ) )
            {
                Log.i( "Identifier", "Step 7" );
                // Routed through connectHandler instead of connecting here so the request can be
                // retried later when identify is still running.
                Message message = connectHandler.obtainMessage();
                message.obj = intent;
                connectHandler.sendMessage( message );
            }
            else if ( action.equals( BLEService.ACTION_DEVICE_IDENTIFY ) )
            {
                if ( bIdentifyStart )
                {
                    return;
                }

                // Position in BLEService.deviceList chosen in the list; a missing extra gives 0.
                int deviceNum = intent.getIntExtra( DeviceListAdapter.POSITION, 0 );

                // A stale position can point past the list, because the list is cleared whenever a
                // new scan starts.
                if ( null == mService || deviceNum < 0 || deviceNum >= BLEService.deviceList.size() )
                {
                    return;
                }

                mService.mBtDevice = BLEService.deviceList.get( deviceNum ).device;
                mService.connectGatt();
                // Set after connectGatt so that the connect broadcast this produces runs the
                // identify timeline above.
                bIdentifyStart = true;
                Log.i( "Identifier", "connectGatt(IDentifier)" );
            }
        }

        // Created with the looper of the thread that constructs BLEConnection; delayed retries are
        // queued back onto this same handler.
        Handler connectHandler = new Handler( new Handler.Callback()
        {
            @Override
            public boolean handleMessage( Message message )
            {
                int deviceNum;
                Intent intent = ( Intent ) message.obj;

                Log.i( "Identifier", "connecting..." );

                // While identify runs, the same intent is reposted every 500 ms; a request made
                // 200 ms into identify is tried again at 700, 1200 and so on until the flag
                // clears.
                if ( bIdentifyStart )
                {
                    Toast.makeText( mainActivity, mainActivity.getString( R.string.connecting_msg ), Toast.LENGTH_SHORT ).show();
                    message = connectHandler.obtainMessage();
                    message.obj = intent;

                    connectHandler.sendMessageDelayed( message, 500L );
                }
                else
                {
                    // An existing link is kept; the request is dropped rather than switching
                    // devices.
                    if ( mService.bConnected )
                        return true;

                    Log.i( "Identifier", "connectGatt(Handler)" );

                    deviceNum = intent.getIntExtra( DeviceListAdapter.POSITION, 0 );

                    // Same bounds check as for identify, since the list may have been rebuilt by a
                    // newer scan.
                    if ( deviceNum < 0 || deviceNum >= BLEService.deviceList.size() )
                        return true;

                    mService.mBtDevice = BLEService.deviceList.get( deviceNum ).device;
                    mService.connectGatt();
                }

                return true;
            }
        } );
    };

    /**
     * Static and shared by all instances; filled on first call of getGattUpdateIntentFilter.
     */
    private static IntentFilter bleIntentFilter;
}
