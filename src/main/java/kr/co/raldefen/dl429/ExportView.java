/*
 * Lets the user choose CSV, PNG and JPEG export, keeps those choices in shared preferences, and
 * shares the files through a system chooser. onCreate loads the saved choices into three switches
 * and builds an invisible dual graph from SampleViewController.sampleData at full width. The send
 * button first saves the current choices. sendMail then writes each chosen file into the provider
 * folder and starts a multi-file send with their content URIs.
 */
package kr.co.raldefen.dl429;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;

import com.androidplot.util.PixelUtils;

import java.io.File;
import java.util.ArrayList;

public class ExportView extends Activity {
    /**
     * Each constant is both a preference key and the tag that identifies its switch.
     */
    static final String CSV_VALUES = "csv values";
    static final String PNG_GRAPH = "png graph";
    static final String JPG_GRAPH = "jpg graph";
    private Switch csvSwitch;
    private Switch pngSwitch;
    private Switch jpgSwitch;
    private boolean bCSV;
    private boolean bPNG;
    private boolean bJPG;
    private SharedPreferences settings;

    static final String CSV_FILE_NAME = "data.csv";
    static final String PNG_FILE_NAME = "graph.png";
    static final String JPG_FILE_NAME = "graph.jpg";

    private DualGraph_new mPlot = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.adjustFontScale(ExportView.this);

        setContentView(R.layout.export_view);

        // load settings from SharedPreferences
        settings = getSharedPreferences(MainActivity.SETTING_FILE_NAME, MODE_PRIVATE);
        // The default is false, so nothing is selected until a choice has been saved.
        bCSV = settings.getBoolean(CSV_VALUES, false);
        bPNG = settings.getBoolean(PNG_GRAPH, false);
        bJPG = settings.getBoolean(JPG_GRAPH, false);

        csvSwitch = findViewById(R.id.csv_format_switch);
        csvSwitch.setChecked(bCSV);
        // The tag lets the one shared listener know which flag a switch controls.
        csvSwitch.setTag(CSV_VALUES);
        csvSwitch.setOnCheckedChangeListener(switchChangeListener);

        pngSwitch = findViewById(R.id.png_format_switch);
        pngSwitch.setChecked(bPNG);
        pngSwitch.setTag(PNG_GRAPH);
        pngSwitch.setOnCheckedChangeListener(switchChangeListener);

        jpgSwitch = findViewById(R.id.jpg_format_switch);
        jpgSwitch.setChecked(bJPG);
        jpgSwitch.setTag(JPG_GRAPH);
        jpgSwitch.setOnCheckedChangeListener(switchChangeListener);

        Button btn = findViewById(R.id.send_mail_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(CSV_VALUES, bCSV);
                editor.putBoolean(PNG_GRAPH, bPNG);
                editor.putBoolean(JPG_GRAPH, bJPG);
                // commit writes the choices synchronously, before the export starts.
                editor.commit();

                sendMail();
            }
        });

        // The sample data must be set before this activity starts, since it fills both the graph
        // and the export.
        Samples data = SampleViewController.sampleData;

        mPlot = new DualGraph_new(this);
        mPlot.initPlot(true);
        mPlot.setDomainTitle(getString(R.string.graph_sample_number));
        // INVISIBLE still takes part in layout, so the graph gets a real size that the bitmap
        // capture needs while staying off screen.
        mPlot.setVisibility(View.INVISIBLE);
        mPlot.setRightRangeTitle(data.bottomModeString);
        mPlot.setLeftRangeTitle(data.topModeString);

        // The graph is 200 dp tall. The next call replaces its width with one based on the sample
        // count.
        addContentView(mPlot, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)PixelUtils.dpToPix(200)));

        mPlot.loadAllDataWithFullWidth(data.getSampleList(0), data.getSampleList(1));
        mPlot.hideButton();
    }

    CompoundButton.OnCheckedChangeListener switchChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tags are the same constant objects set in onCreate, so comparing references
            // matches them.
            if( buttonView.getTag() == CSV_VALUES ) bCSV = isChecked;
            else if ( buttonView.getTag() == PNG_GRAPH ) bPNG = isChecked;
            else if ( buttonView.getTag() == JPG_GRAPH ) bJPG = isChecked;
        }
    };

    private void sendMail(){
        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // One format gives its own type; PNG with JPG gives "image/*", any other mix "*/*". With
        // no format chosen, the type and the file list stay empty.
        String mimeType = "";

        // Top mode A, bottom mode B and 120 samples give "A-B - 120 " followed by the samples
        // string, plus each file's extension.
        String filename =
                SampleViewController.sampleData.topModeString+"-"+
                        SampleViewController.sampleData.bottomModeString + " - " +
                        SampleViewController.sampleData.count() +" "+ getString(R.string.samples);

        File file;
        // Emptying the folder first means each export replaces the files from the previous one.
        FileContentProvider.clearDirectory(this);

        // save file
        if(bCSV){
            mimeType += "text/csv";
            file = FileContentProvider.createFile(this, filename+".csv");
            SampleViewController.sampleData.saveCSVValue(this, file);
            uris.add(FileContentProvider.getUri( this, file));
        }
        if(bPNG){
            mimeType = (mimeType.isEmpty())?"image/png":"*/*";
            file = FileContentProvider.createFile(this, filename+".png");
            mPlot.saveGraphIntoFile(file, DualGraph_new.K_PNG_FORMAT);
            uris.add(FileContentProvider.getUri( this, file));
        }
        if(bJPG){
            mimeType = (mimeType.isEmpty())?"image/jpeg":(mimeType.equals("image/png"))?"image/*":"*/*";
            file = FileContentProvider.createFile(this, filename+".jpg");
            mPlot.saveGraphIntoFile(file, DualGraph_new.K_JPG_FORMAT);
            uris.add(FileContentProvider.getUri( this, file));
        }
        intent.setType(mimeType);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The chooser lets the user pick which app receives the files.
        startActivity(Intent.createChooser(intent, getString(R.string.export_files)));
    }
}
