/*
 * Shows an about screen. On create it inflates the layout, registers the activity with the
 * application, builds the version label and wires the buttons, then records the CMWAP result with
 * NetworkManager. Clicking either of the two rows opens the terms screen or the open-source
 * screen. The close button and the back key finish the activity. An OutOfMemoryError thrown during
 * creation is caught and answered with GeneralUtil's out-of-memory dialog.
 */
package com.alvonor.mobile.appstore.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvonor.mobile.appstore.AppStoreApplication;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.network.NetworkManager;

public class AboutMotoAppStore extends Activity implements OnClickListener{
	
	private String TAG = "AboutMotoAppStore";
	
	private Button mClose ;
	private TextView versionLabel;
	private TextView titleTextView;
	private LinearLayout gotoSoftwareRightPage;
	private LinearLayout gotoOpensourceRightPage;
	/**
	 * do init work
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// All setup, including super.onCreate and initialize, sits inside the try, so an
		// OutOfMemoryError from inflating the layout or loading the font brings up the dialog.
		try{
			super.onCreate(savedInstanceState);
		
			setContentView(R.layout.about_moto_app_store_activity);
			AppStoreApplication.getInstance().addActivity(this);
			initialize();
			
			String isWap = GeneralUtil.isCMWAP(this);
			NetworkManager.setCMWAP(isWap);
		}
		catch(OutOfMemoryError e){
			e.printStackTrace();
			System.gc();
			GeneralUtil.showOutMemoryDlg(this);
		}
	}

	/**
	 * do default initialize
	 */
	private void initialize() {
		
		mClose = (Button)this.findViewById(R.id.close_activity);
		versionLabel = (TextView)findViewById(R.id.version_label);
		titleTextView = (TextView)findViewById(R.id.about_activity_title_name);
		
		gotoSoftwareRightPage = (LinearLayout)findViewById(R.id.clickable_layout_copyright);
		gotoSoftwareRightPage.setOnClickListener(this);
		
		gotoOpensourceRightPage = (LinearLayout)findViewById(R.id.clickable_layout_opensource);
		gotoOpensourceRightPage.setOnClickListener(this);		
		
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "UniversLTStd-BoldCnObl.ttf"); 
		titleTextView.setTypeface(typeFace);
		
		// A missing name, or the literal text "null", is replaced by "N/A" in the shared
		// GeneralUtil field, so every later reader of that field sees "N/A" too.
		if(GeneralUtil.clientVersionName == null 
				|| "null".equals(GeneralUtil.clientVersionName)){
			GeneralUtil.clientVersionName = "N/A";
		}
		int versionCode = GeneralUtil.getVersionCode(this);
		
		// Keeps characters 2 through 7 of clientVersion's decimal text, so 12345678 gives
		// "345678". With a versionCode of 5 this becomes " (345678-5)". With a versionCode of 0
		// the six digits are appended bare.
		String sCode = String.valueOf(GeneralUtil.clientVersion).substring(2, 8);
		if(versionCode != 0) {
			sCode = " (" + sCode + "-" + versionCode + ")";
		}
		Log.d("AboutMotoAppStore:", versionLabel.getText() + GeneralUtil.clientVersionName + sCode);
		// The label's text from the layout serves as the prefix, and the name and code are
		// appended after it.
		versionLabel.setText(versionLabel.getText() + GeneralUtil.clientVersionName + sCode);
		
		mClose.setOnClickListener(new OnClickListener() {  
			@Override
			public void onClick(View v) {
				finish();
			}
		});	 
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean handled = false;
		// Back finishes the activity directly and reports the key as handled. Every other key
		// falls through to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			handled = true;
		}
		else{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	public void onClick(View v) {
		// Both rows share this listener, so the clicked view is compared by identity to choose
		// which screen to start.
		if (v == gotoSoftwareRightPage){
			startActivity(new Intent().setClass(getApplicationContext(), TermConditionsActivity.class));
		}
		else if (v == gotoOpensourceRightPage){
			startActivity(new Intent().setClass(getApplicationContext(), OpenInfomationActivity.class));
		}
	}
	
}
