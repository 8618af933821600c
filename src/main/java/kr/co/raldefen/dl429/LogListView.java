/*
 * Lists the stored samples and lets the user switch between browsing them and deleting them.
 * onCreate builds one item per file from Samples and hands the list to LogListAdapter, which
 * shares this list object and the static mode flag and button. Toggling the button flips the flag
 * and refreshes the rows, and resuming or pressing back returns the screen to browsing mode.
 */
package kr.co.raldefen.dl429;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class LogListView extends Activity {

    ArrayList<LogListItemData> logItemDataList;
    LogListAdapter logListAdapter = null;
    /**
     * Static so LogListAdapter can read the mode and relabel the button without holding a
     * reference to this activity. The button is cleared in onDestroy, so it does not keep a
     * finished activity reachable.
     */
    static Button viewEditButton;
    /**
     * Static, so the mode outlives this activity; true means browsing, and false shows the delete
     * buttons.
     */
    static boolean bViewMode = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.adjustFontScale(this);
        setContentView(R.layout.log_list);

        logItemDataList = new ArrayList<LogListItemData>();
        // Each item keeps its file name so the adapter can delete or open it, while the displayed
        // text comes from the name through Samples.
        for(String fileName : Samples.getSampleFileList(this)) {
            logItemDataList.add(new LogListItemData(
                    Samples.getRecordTimeFromFileName(fileName),
                    Samples.getModeFromFileName(fileName),
                    fileName
            ));
        }

        logListAdapter = new LogListAdapter(LogListView.this, R.layout.log_list_item, logItemDataList);

        ListView listView = findViewById(R.id.logsList);
        listView.setAdapter(logListAdapter);

        viewEditButton = findViewById(R.id.LogEditBtn);
        if(bViewMode) {
            viewEditButton.setText(getString(R.string.edit));
        }
        else {
            viewEditButton.setText(getString(R.string.done));
        }

        viewEditButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                bViewMode = !bViewMode;
                if(bViewMode) {
                    ((Button)v).setText(getString(R.string.edit));
                }
                else {
                    ((Button)v).setText(getString(R.string.done));
                }
                logListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Reset here because the static flag would otherwise carry edit mode into the next time
        // the list is opened.
        bViewMode = true;
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forced back to view mode on every resume, including the one right after onCreate and the
        // return from the sample viewer, so the label chosen in onCreate is overwritten.
        bViewMode = true;
        if(bViewMode) {
            viewEditButton.setText(getString(R.string.edit));
        }
        else {
            viewEditButton.setText(getString(R.string.done));
        }

        logListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        viewEditButton = null;
        super.onDestroy();
    }
}
