/*
 * Shows the open-source notice: the open_source_activity layout with its text view filled from a
 * string resource, after registering with the application's activity list. It also passes the
 * device's network mode to NetworkManager, and an OutOfMemoryError during setup is caught and
 * reported in a dialog.
 */
package com.alvonor.mobile.appstore.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.alvonor.mobile.appstore.AppStoreApplication;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.network.NetworkManager;

public class OpenInfomationActivity extends Activity{

	private TextView text;
	private String TAG = "OpenInfomationActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_source_activity);
		
		AppStoreApplication.getInstance().addActivity(this);
		
		text = (TextView) this.findViewById(R.id.text);
		String textVal = getString(R.string.open_source_info_content);

		text.setText(textVal);
		
		String isWap = GeneralUtil.isCMWAP(this);
		NetworkManager.setCMWAP(isWap);
        
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
			GeneralUtil.showOutMemoryDlg(this);
		}
	}
	
	
}
