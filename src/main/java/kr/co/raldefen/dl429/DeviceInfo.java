/*
 * Pairs a scanned device with its signal strength; equality compares addresses only, so deviceList
 * keeps one entry per device.
 */
package kr.co.raldefen.dl429;

import android.bluetooth.BluetoothDevice;

class DeviceInfo
{
    DeviceInfo( BluetoothDevice aDevice, int aRssi )
    {
        rssi = aRssi;
        device = aDevice;
    }

    BluetoothDevice device;
    Integer         rssi;

    String getAddress()
    {
        return device.getAddress();
    }

    @Override
    public boolean equals( Object o )
    {
        return device.getAddress().equals( ( ( DeviceInfo ) o ).device.getAddress() );
    }
}
