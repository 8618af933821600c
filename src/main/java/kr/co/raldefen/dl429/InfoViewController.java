/*
 * Shows the installed app's version name on the info screen and opens FindDistributorActivity when
 * the distributor button is pressed.
 */
package kr.co.raldefen.dl429;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class InfoViewController extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView, so the layout is inflated after the font scale is adjusted.
		MainActivity.adjustFontScale(this);
		setContentView(R.layout.info_view_layout);
		
		TextView versionTxt = findViewById(R.id.version);
		
		PackageInfo packageInfo = null;
		try {

		   // Flags 0 requests only the basic package data, which includes versionName.
		   packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

		} catch (PackageManager.NameNotFoundException e) {

		       Log.e("ContentValues", e.getMessage());

		}

		versionTxt.setText(packageInfo.versionName);       
	}
	
	// 버튼이 눌러질때 호출되는 함수
	public void onClicked(View v)
	{
			if(v.getId() == R.id.find_distributor_btn)
			{
				startActivity(new Intent(InfoViewController.this, FindDistributorActivity.class));
			}
	}
}
