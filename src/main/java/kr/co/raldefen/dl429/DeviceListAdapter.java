/*
 * Fills a list of found devices, showing each row's signal strength and address, and turns taps
 * into broadcasts for BLEService. Tapping the row's identify button broadcasts an identify
 * request. Tapping elsewhere on the row broadcasts a connect request and closes the dialog, unless
 * bIdentifyStart is set. Both intents carry only the row position, so that position indexes
 * deviceInfoList as it is shown.
 */
package kr.co.raldefen.dl429;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

class DeviceListAdapter extends BaseAdapter{
    /**
     * While true, taps on a row send no connect request. Within this file it is only read, by the
     * row click listener.
     */
    static boolean bIdentifyStart = false;
    static final String POSITION = "position";
    ArrayList<DeviceInfo> deviceInfoList;
    LayoutInflater inflater;
    int layout;

    /**
     * Keeps the caller's list itself, not a copy, so getCount and getView always read its current
     * contents.
     */
    public DeviceListAdapter(Context context, int layout, ArrayList<DeviceInfo> arrayList) {
        deviceInfoList = arrayList;
        this.layout = layout;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return deviceInfoList.size();
    }

    @Override
    public String getItem(int position) {
        // Items are the device address strings, not the DeviceInfo objects.
        return deviceInfoList.get(position).getAddress();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id names a different device once the list order changes.
        return position;
    }

    @Override
    public View getView(final int pos, View v, ViewGroup p) {
        // A recycled row keeps its old views, but both listeners are set again below, so a reused
        // row never sends the position it had before.
        if (v == null){
            v = inflater.inflate(layout, p, false);
        }

        TextView rssiText = v.findViewById(R.id.rssiValue);
        rssiText.setText(deviceInfoList.get(pos).rssi.toString());

        TextView addressText = v.findViewById(R.id.addressValue);
        addressText.setText(deviceInfoList.get(pos).getAddress());

        Button identifyBtn = v.findViewById(R.id.identifyBtn);
        identifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BLEService.ACTION_DEVICE_IDENTIFY);
                intent.putExtra(POSITION, pos);
                // The static dialog must already be set by DeviceListDialog.onCreate. The
                // permission argument limits delivery to receivers that hold BROADCAST_PERMISSION.
                DeviceListDialog.dialog.sendBroadcast(intent, BLEService.BROADCAST_PERMISSION);
            }
        });

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bIdentifyStart) return;
                Intent intent = new Intent(BLEService.ACTION_DEVICE_CONNECT);
                intent.putExtra(POSITION, pos);
                DeviceListDialog.dialog.sendBroadcast(intent, BLEService.BROADCAST_PERMISSION);
                // A connect request also closes the device list. An identify request leaves it
                // open.
                DeviceListDialog.dialog.finish();
            }
        });
        return v;
    }
}
