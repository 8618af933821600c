/*
 * Shows one recording, taken from SampleViewController.sampleData, which must be set before this
 * activity starts. It shows the start time, the interval, the sample count and the per-position
 * mode, maximum, average and minimum, then plots both positions' values. The average is computed
 * here as sum divided by count from the fields Samples keeps. The plot is added to a frame, and
 * its size is set from the current orientation when the activity is created and again when the
 * configuration changes.
 */
package kr.co.raldefen.dl429;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.androidplot.util.PixelUtils;

public class SummaryView extends Activity {
    FrameLayout graphLayout;
    DualGraph_new mPlot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the layout inflates with the adjusted font scale.
        MainActivity.adjustFontScale(this);
        setContentView(R.layout.summary_view);
        Samples sampleData = SampleViewController.sampleData;

        // These strings use the default locale, unlike the CSV export, which fixes Locale.US.
        String sampleFormat = "%.3f";
        TextView tv = findViewById(R.id.dataValue);
        tv.setText(sampleData.getStartTimeString());
        tv = findViewById(R.id.intervalValue);
        tv.setText(sampleData.getSamplingIntervalString());
        tv = findViewById(R.id.numOfSamplesValue);
        tv.setText(String.format("%d", sampleData.count()));

        tv = findViewById(R.id.topModeValue);
        tv.setText(sampleData.topModeString);
        tv = findViewById(R.id.topMaxValue);
        tv.setText(String.format(sampleFormat, sampleData.topMaxValue));
        tv = findViewById(R.id.topAvgValue);
        tv.setText(String.format(sampleFormat, sampleData.topSumValue/sampleData.count()));
        tv = findViewById(R.id.topMinValue);
        tv.setText(String.format(sampleFormat, sampleData.topMinValue));

        tv = findViewById(R.id.bottomModeValue);
        tv.setText(sampleData.bottomModeString);
        tv = findViewById(R.id.bottomMaxValue);
        tv.setText(String.format(sampleFormat, sampleData.bottomMaxValue));
        tv = findViewById(R.id.bottomAvgValue);
        tv.setText(String.format(sampleFormat, sampleData.bottomSumValue/sampleData.count()));
        tv = findViewById(R.id.bottomMinValue);
        tv.setText(String.format(sampleFormat, sampleData.bottomMinValue));

        graphLayout = findViewById(R.id.graph);
        mPlot = new DualGraph_new(this);
        mPlot.initPlot(true);
        mPlot.setDomainTitle(getString(R.string.graph_sample_number));
        mPlot.setVisibility(View.VISIBLE);
        mPlot.setLeftRangeTitle(sampleData.topModeString);
        mPlot.setRightRangeTitle(sampleData.bottomModeString);
        graphLayout.addView(mPlot, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Both lists are passed at once so that the two series share one domain of sample numbers.
        mPlot.loadAllDataWithFullWidth(sampleData.getSampleList(0), sampleData.getSampleList(1));

        // The layout file sets no plot size for the orientation, so it is applied here from the
        // current configuration.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            changeGraphLayout(LayoutManager.Orientation.PORTRAIT);
        else
            changeGraphLayout(LayoutManager.Orientation.LANDSCAPE);
    }

    /**
     * In landscape, the frame takes the full height and the plot width is
     * LayoutManager.screenHeight. In portrait, both the frame and the plot are 250 dp tall and the
     * plot is full width.
     */
    private void changeGraphLayout (LayoutManager.Orientation orientation)
    {
        if (orientation == LayoutManager.Orientation.LANDSCAPE) {
            graphLayout.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;
            mPlot.setLayoutParams(new FrameLayout.LayoutParams(LayoutManager.screenHeight, FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            graphLayout.getLayoutParams().height = (int) PixelUtils.dpToPix(250);
            mPlot.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) PixelUtils.dpToPix(250)));
        }
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
        // Re-applies the font scale and resizes the plot for the new orientation; the views and
        // data set in onCreate are kept.
        super.onConfigurationChanged(newConfig);
        MainActivity.adjustFontScale(this);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            changeGraphLayout(LayoutManager.Orientation.PORTRAIT);
        else
            changeGraphLayout(LayoutManager.Orientation.LANDSCAPE);
    }
}
