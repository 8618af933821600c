/*
 * Tab screen for one saved sample file. It loads the file named in the launching intent into the
 * static sampleData, then adds the summary, sample list and export tabs, each hosted as its own
 * activity.
 */
package kr.co.raldefen.dl429;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

public class SampleViewController extends TabActivity {

	static final String K_FILENAME_EXTRA = "File Name";
	private TabHost tabHost;
	public static Samples sampleData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity.adjustFontScale(this);
		setContentView(R.layout.sample_tab_view);

		// 저장된 샘플을 wrapper로 읽어들인 후
		// summary 및 list view가 sampleData를 이용한다.
		Intent intent = getIntent();
		String fileName = intent.getStringExtra(K_FILENAME_EXTRA);
		// The static field is set before any tab is added, so it already holds this file's data
		// when the tab activities start.
		sampleData = Samples.readFromDiskWithFileName(this, fileName);

		// TabActivity needs the layout to contain a TabHost with the id android.R.id.tabhost.
		tabHost = findViewById(android.R.id.tabhost);

		TabHost.TabSpec summarySpec = tabHost.newTabSpec("summaryTab").setIndicator(
				getString(R.string.sample_view_controller_summary))
				.setContent(new Intent(this, SummaryView.class));
		tabHost.addTab(summarySpec);
		
		TabHost.TabSpec sampleSpec = tabHost.newTabSpec("sampleTab").setIndicator(
				getString(R.string.sample_view_controller_sample))
				.setContent(new Intent(this, SampleListView.class));
		tabHost.addTab(sampleSpec);
		
		TabHost.TabSpec exportSpec = tabHost.newTabSpec("exportTab").setIndicator(
				getString(R.string.sample_view_controller_export))
				.setContent(new Intent(this, ExportView.class));
		tabHost.addTab(exportSpec);
	}

}
