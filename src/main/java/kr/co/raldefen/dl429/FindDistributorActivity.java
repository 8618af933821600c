/*
 * Shows a distributor locator web page in a WebView, with JavaScript, fit-to-screen overview and
 * built-in pinch zoom turned on.
 */
package kr.co.raldefen.dl429;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class FindDistributorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.adjustFontScale(FindDistributorActivity.this);
        setContentView(R.layout.activity_find_distributor);


        WebView myWebView = findViewById(R.id.web_view);
        WebSettings mWebSettings = myWebView.getSettings();

        mWebSettings.setJavaScriptEnabled(true);
        // Together with the wide viewport setting, overview mode zooms out on load so the full
        // page width fits the screen.
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setBuiltInZoomControls(true);

        myWebView.loadUrl("http://www.vendor.example/distributor-locator");
    }
}
