/*
 * Shows the business tab of the store's top-level list: TopMainView is the tab bar, and AsynData
 * fills the ListView in the background using ConstantValues.LOAD_TYPE[1]. Each create and restart
 * records "BUSINESS_ACTIVITY" on the shared ActivitysStackUtil stack. The back key starts whatever
 * screen that stack returns, then finishes this one. Search intents, whether at launch or while
 * running, are forwarded to SearchActivity. The options menu links to the profile page in
 * AppStoreExplorer, the mobile site, the update check, help and the about screen.
 */
package com.alvonor.mobile.appstore.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.widget.ListView;

import com.alvonor.mobile.appstore.ActivitysStackUtil;
import com.alvonor.mobile.appstore.AppStoreApplication;
import com.alvonor.mobile.appstore.ConstantValues;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.network.NetworkManager;
import com.alvonor.mobile.appstore.view.TopMainView;
import com.alvonor.mobile.appstore.view.util.AsynData;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class BusinessActivity extends Activity {
	
	private static final String TAG = "BusinessActivity";
	private TopMainView topMainView;
	private ListView topMainContent;
	private AsynData dataTask;
	private ProgressDialog loadingDialog;
	private ActivitysStackUtil activitysStackUtil;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	try{
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.theme_activity);
	        AppStoreApplication.getInstance().addActivity(this);
	        // Records this screen on the shared stack before the UI loads, so the back key can
	        // later ask the stack where to return.
	        dispatchActivityId();
	        String isWap = GeneralUtil.isCMWAP(this);
	        NetworkManager.setCMWAP(isWap);
	        initUIComponents();
	        
	    	Intent searchIntent = getIntent();	    	
	    	String action = searchIntent.getAction();

	    	// A launch from the search dialog is forwarded the same way as a search intent that
	    	// arrives later.
	    	if (Intent.ACTION_SEARCH.equals(action)) {
	    		onNewIntent(searchIntent);
	    	}
    	}
    	catch(OutOfMemoryError e){
    		e.printStackTrace();
    		System.gc();
    		GeneralUtil.showOutMemoryDlg(this);
    	}
    }
    
	@Override
	protected void onNewIntent(Intent intent) {
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	    	Intent searchIntent = new Intent(getBaseContext(), SearchActivity.class);
	    	searchIntent.setAction(Intent.ACTION_SEARCH);
	    	Bundle bundle = new Bundle();
	    	// The query text is passed under the "value" key rather than SearchManager.QUERY.
	    	bundle.putString("value", intent.getStringExtra(SearchManager.QUERY));
	    	searchIntent.putExtras(bundle);
	    	startActivity(searchIntent);
	    }
	  }
    private void dispatchActivityId(){
    	activitysStackUtil = ActivitysStackUtil.getInstance();
    	activitysStackUtil.startActivity("BUSINESS_ACTIVITY");
    	activitysStackUtil.printStack();
    }
    
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
    	// Up or down moves focus from the tab bar into the list, onto its first row.
    	if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP){
			topMainContent.requestFocus();
			topMainContent.setSelection(0);
		}else if(keyCode == KeyEvent.KEYCODE_BACK){
			startActivity(ActivitysStackUtil.ActivityId.getIntent(this, activitysStackUtil.destroyActivity()));
			finish();
		}
    	return super.onKeyDown(keyCode, event);
    }
    
    private void initUIComponents(){
    	topMainView = (TopMainView)findViewById(R.id.top_main_title);
    	topMainContent = (ListView)findViewById(R.id.top_main_content);
		dataTask = new AsynData(this,topMainContent);
		// AsynData is told which tab to focus once loading ends. The dialog it creates is kept so
		// onStop can dismiss it.
		dataTask.pendingItemToFocus(topMainView, TopMainView.BUSINESS_INDEX);
		dataTask.execute(ConstantValues.LOAD_TYPE[1]);
		loadingDialog = dataTask.getDialog();
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		// Marks the business tab as the active one on every start, including after a restart.
		topMainView.setItemActing(TopMainView.BUSINESS_INDEX);
	}
	
    @Override
	protected void onRestart() {
		super.onRestart();
		if(topMainContent != null){
			// Reloads only when the list is still empty, so a filled list is kept as it is.
			if(topMainContent.getCount() < 1){
				dataTask = new AsynData(this,topMainContent);
				dataTask.pendingItemToFocus(topMainView, TopMainView.BUSINESS_INDEX);
				dataTask.execute(ConstantValues.LOAD_TYPE[1]);
				loadingDialog = dataTask.getDialog();
			}
		}
		if(topMainView != null){			
			topMainView.requestItemFocused(TopMainView.BUSINESS_INDEX);
		}
		// Records this screen on the shared stack again each time the user returns to it.
		dispatchActivityId();
	}
	
    @Override
	protected void onStop() {
		// Dismissing the dialog here keeps it from outliving the visible activity.
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
		super.onStop();
	}
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (topMainView != null) {
			// Rebuilds the tab bar layout for the new orientation and restores focus on the
			// business tab.
			topMainView.setOrientationLayout();
			topMainView.requestItemFocused(TopMainView.BUSINESS_INDEX);
		}
	}
    
	/**
	 * Here we add the menu to this activity
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.options_menu, menu);
	    
	    //create a intent to add to the "personal info" item of the menu
	    Intent myProfileIntent = new Intent(this, AppStoreExplorer.class);
	    try 
	    {
    		// If fetching the profile URL throws, the error is logged and the menu item still
    		// opens AppStoreExplorer, only without a "url" extra.
    		myProfileIntent.putExtra("url", GeneralUtil.getMyProfileUrl(this, "http://appstore.example/myprofile.php").toString());
	    } 
	    catch (ClientProtocolException e) 
	    {
	    	Log.e(TAG, "ClientProtocolException", e);
	    }
	    catch (IOException e) 
	    {
	    	Log.e(TAG, "IOException", e);
	    }
	    catch (JSONException e)
	    {
	    	Log.e(TAG, "JSONException", e);
	    }

	    menu.findItem(R.id.menu_personal_info).setIntent(myProfileIntent);
	    menu.findItem(R.id.menu_wap).setIntent(GeneralUtil.visitWebSite(this));
	    
	    menu.findItem(R.id.menu_update).setOnMenuItemClickListener(new OnMenuItemClickListener()
	    {
			@Override
			public boolean onMenuItemClick(MenuItem item) 
			{
				try {
					GeneralUtil.startCheckingUpdateService(BusinessActivity.this);
	        	} catch (NumberFormatException e) {
	        		Log.e("BusinessActivity.java", "", e);
	        	}
				// Returning false lets the menu's default handling run after the update check has
				// started.
				return false;
			}
	    });
	    
	    //add intent for the help
	    Intent helpIntent = GeneralUtil.gotoHelpActivity(this);
	    // The help item gets no intent when GeneralUtil returns none.
	    if (helpIntent != null)
	    {
	    	menu.findItem(R.id.menu_help).setIntent(helpIntent);
	    }
	    
	    //add intent for the "about" option in the options menu
	    menu.findItem(R.id.menu_about).setIntent(new Intent(this, AboutMotoAppStore.class));
	    
	    return true;
	}    
}
