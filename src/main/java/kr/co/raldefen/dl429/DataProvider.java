/*
 * Gives the rest of the app one handle on the meter link: it holds the Protocol that receives
 * incoming bytes and the connection indicator image, and constructing it creates the BLEConnection
 * and starts the bind and scan at once.
 */
package kr.co.raldefen.dl429;

import android.app.Activity;
import android.widget.ImageView;

public class DataProvider
{
    DataProvider( Protocol protocol, ImageView connectImage, Activity activity )
    {
        this.protocol = protocol;
        this.connectImage = connectImage;
        mBLEConn = new BLEConnection( activity, this );
        mBLEConn.connectGATT();
    }

    public Protocol protocol = null;
    public ImageView connectImage = null;
    private BLEConnection mBLEConn = null;

    public void disConnect()
    {
        mBLEConn.disConnect();
    }

    public void connect()
    {
        // Reset before each connect so the protocol starts its connect check afresh.
        protocol.bCheckedConnectStart = false;
        mBLEConn.connect();
    }

    public boolean isConnected()
    {
        if ( null == mBLEConn )
        {
            return false;
        }

        return mBLEConn.isConnected();
    }

    public void send( byte[] data )
    {
        mBLEConn.sendData( data );
    }
}
