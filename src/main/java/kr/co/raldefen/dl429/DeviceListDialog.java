/*
 * Shows BLEService.deviceList through DeviceListAdapter and stores itself in the static dialog
 * field, which the adapter's click listeners use to send broadcasts and to close the list.
 */
package kr.co.raldefen.dl429;

import android.app.ListActivity;
import android.os.Bundle;

public class DeviceListDialog extends ListActivity {
    static DeviceListDialog dialog;
    DeviceListAdapter deviceListAdapter = null;

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        MainActivity.adjustFontScale(DeviceListDialog.this);
        deviceListAdapter = new DeviceListAdapter(this, R.layout.device_list, BLEService.deviceList);
        getListView().setAdapter(deviceListAdapter);

        dialog = this;
    }
}
