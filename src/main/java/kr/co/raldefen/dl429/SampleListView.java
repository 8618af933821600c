/*
 * Reads the static SampleViewController.sampleData once, when the activity is created, so that
 * field must already hold the recording before this activity starts.
 */
package kr.co.raldefen.dl429;

import android.app.ListActivity;
import android.os.Bundle;

/**
 * Samples tab: lists SampleViewController.sampleData through SampleListAdapter.
 */
public class SampleListView extends ListActivity {
    SampleListAdapter sampleListAdapter = null;

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Fonts are scaled before the adapter is made and the list shows its first rows.
        MainActivity.adjustFontScale(SampleListView.this);
        sampleListAdapter = new SampleListAdapter(this, R.layout.sample_list_item, SampleViewController.sampleData);
        getListView().setAdapter(sampleListAdapter);
    }
}
