/*
 * Shows one store category as a tab host with three list tabs (free, paid and upload), and keeps
 * the shared top bar marking the item for that category. onCreate reads the two category values
 * from the launching intent and gives them to every tab's activity. It then selects the matching
 * top-bar item. That selection is redone on restart, on a configuration change (for one category
 * only) and on each focus-update broadcast received while started. Search requests go to
 * SearchActivity together with the category values.
 */
package com.alvonor.mobile.appstore.activity;

import android.app.SearchManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alvonor.mobile.appstore.AppStoreApplication;
import com.alvonor.mobile.appstore.ConstantValues;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.view.TopMainView;
import com.alvonor.mobile.appstore.view.util.TabHostRebuilder;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class GameThemeGeneralActivity extends TabActivity{
	private static final String TAG = "GameThemeGeneralActivity";
	private TopMainView topMainView;
	private String loadCat1;
	private String loadCat2;
	public String cateName;
	
	FocusUpdateReceiver focusUpdateReceiver;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// An OutOfMemoryError from the layout or from registering with the application is caught
    	// here, followed by a garbage collection request and the out-of-memory dialog. initialise
    	// catches its own OutOfMemoryError, so errors from there never reach this handler.
    	try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main);
			
			AppStoreApplication.getInstance().addActivity(this);
			initialise();
    	}catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
			GeneralUtil.showOutMemoryDlg(this);
		}
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // Only search intents are handled and any others are ignored. The query goes under
        // "value", and the current category values go along with it.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Intent searchIntent = new Intent(getBaseContext(),SearchActivity.class);
            searchIntent.setAction(Intent.ACTION_SEARCH);
            Bundle bundle = new Bundle();
            bundle.putString("value", intent.getStringExtra(SearchManager.QUERY));
            bundle.putString("loadCat1", loadCat1);
            bundle.putString("loadCat2", loadCat2);
            searchIntent.putExtras(bundle);
            startActivity(searchIntent);
        }
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// A new receiver is made on each start, so the object unregistered in onStop is the one
    	// registered last.
    	focusUpdateReceiver = new FocusUpdateReceiver();    	
    	IntentFilter focusUpdateFilter = new IntentFilter();
    	// Only this custom action is listened for; each broadcast of it makes the top bar select
    	// the category item again.
    	focusUpdateFilter.addAction("com.alvonor.mobile.appstore.activity.FOCUSUPDATE");
    	registerReceiver(focusUpdateReceiver, focusUpdateFilter);
    }
    @Override
    protected void onStop() {
    	super.onStop();
    	unregisterReceiver(focusUpdateReceiver);
    }
    /* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
    @Override
    protected void onRestart() {
    	// Marks the top bar's category item again each time the activity comes back from being
    	// stopped.
    	updateTopMainView();
    	super.onRestart();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.options_menu, menu);

    	//personal_info
    	Intent myProfileIntent = new Intent(this, AppStoreExplorer.class);
    	// If the profile URL lookup throws, the error is only logged and the item keeps an intent
    	// with no "url" extra.
    	try {
    		myProfileIntent.putExtra("url", GeneralUtil.getMyProfileUrl(this, "http://appstore.provider.example/myprofile.php").toString());
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException", e);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException", e);
		}
    	menu.findItem(R.id.menu_personal_info).setIntent(myProfileIntent);
    	
    	//wap
    	Intent wapIntent = GeneralUtil.visitWebSite(this);
    	menu.findItem(R.id.menu_wap).setIntent(wapIntent);
    	//check update
    	menu.findItem(R.id.menu_update).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {				
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				try {
					GeneralUtil.startCheckingUpdateService(GameThemeGeneralActivity.this);
				} catch (NumberFormatException e) {
					Log.e("GameThemeGeneralActivity.java", "", e);
				}
				return false;
			}
		});
    	//help
    	Intent helpIntent = GeneralUtil.gotoHelpActivity(this);
    	// With no help intent, the help item keeps whatever the menu resource gives it.
    	if (helpIntent != null){
    		menu.findItem(R.id.menu_help).setIntent(helpIntent);    		
    	}
    	//about
    	Intent aboutIntent = new Intent(this, AboutMotoAppStore.class);
    	menu.findItem(R.id.menu_about).setIntent(aboutIntent);    
		return true;	
	}	
    
    /*--- Initialise views and tabs ---*/
    private void initialise(){  	
    	try{
			// Order matters: the view must be found and the extras read before the tabs are built
			// and updateTopMainView runs, because both use loadCat1 and loadCat2.
			topMainView = (TopMainView)findViewById(R.id.top_main_part);
			getDisplayParams();
			initTabHost();
			final String cateName = getIntent().getStringExtra("cateName");
	    	final TextView secTitle = (TextView)findViewById(R.id.secondary_title);
			updateTopMainView();
			// A missing "cateName" extra hides the secondary title entirely instead of leaving it
			// empty.
			if(cateName != null){
				secTitle.setText(cateName);
				secTitle.setVisibility(View.VISIBLE);
			}else{		    				   	
		    	secTitle.setVisibility(View.GONE);
			}
    	}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
   	
    	if(topMainView!=null){
        	topMainView.setOrientationLayout();
        	// Only LOAD_TYPE[1] gets its focus restored after a layout switch (BUSINESS_INDEX, as in
        	// updateTopMainView).
        	if(ConstantValues.LOAD_TYPE[1].equals(loadCat1)){
        		topMainView.requestItemFocused(TopMainView.BUSINESS_INDEX);
        	}
    	}
    }
    
    /**
     * Non-static inner class, so onReceive runs updateTopMainView against this activity's own top
     * bar and category.
     */
    class FocusUpdateReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent data) {
			updateTopMainView();			
		}
    }
    
    /**
     * Maps loadCat1 to a top-bar index by its position in LOAD_TYPE, then marks that item acting
     * and focuses it. For example, loadCat1 equal to LOAD_TYPE[3] selects GAME_INDEX. A null or
     * unmatched value leaves the bar unchanged, and any exception (such as a null topMainView) is
     * printed and swallowed.
     */
    private void updateTopMainView() {
    	try {
    		if (loadCat1 != null) {
    			if (loadCat1.equals(ConstantValues.LOAD_TYPE[0])) {
					topMainView.setItemActing(TopMainView.HOT_INDEX);
					topMainView.requestItemFocused(TopMainView.HOT_INDEX);
	    		} else if (loadCat1.equals(ConstantValues.LOAD_TYPE[1])) {
					topMainView.setItemActing(TopMainView.BUSINESS_INDEX);
					topMainView.requestItemFocused(TopMainView.BUSINESS_INDEX);
	    		} else if (loadCat1.equals(ConstantValues.LOAD_TYPE[2])) {
					topMainView.setItemActing(TopMainView.THEME_INDEX);
					topMainView.requestItemFocused(TopMainView.THEME_INDEX);
	    		} else if (loadCat1.equals(ConstantValues.LOAD_TYPE[3])) {
					topMainView.setItemActing(TopMainView.GAME_INDEX);
					topMainView.requestItemFocused(TopMainView.GAME_INDEX);
	    		} else if (loadCat1.equals(ConstantValues.LOAD_TYPE[4])) {
					topMainView.setItemActing(TopMainView.APP_INDEX);
					topMainView.requestItemFocused(TopMainView.APP_INDEX);
	    		} else if (loadCat1.equals(ConstantValues.LOAD_TYPE[5])) {
					topMainView.setItemActing(TopMainView.DOWNLOAD_INDEX);
					topMainView.requestItemFocused(TopMainView.DOWNLOAD_INDEX);
	    		} else if (loadCat1.equals(ConstantValues.LOAD_TYPE[6])) {
					topMainView.setItemActing(TopMainView.RANKING_INDEX);
					topMainView.requestItemFocused(TopMainView.RANKING_INDEX);
	    		} 
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    private void getDisplayParams(){
    	// Incoming keys are lower case, "loadcat1" and "loadcat2", while the bundles passed on use
    	// "loadCat1" and "loadCat2". A missing extra gives null, which is passed on unchanged.
    	loadCat1 = getIntent().getStringExtra("loadcat1");
    	loadCat2 = getIntent().getStringExtra("loadcat2");    	
    }
    /*
     *加载tab页 
     */
    private void initTabHost(){
    	// Each tab gets its own Intent and Bundle carrying the same category values; only the
    	// target activity differs.
    	Intent freeIntent = new Intent();
		Bundle freeBundle = new Bundle();
		freeBundle.putString("loadCat1",loadCat1);
		freeBundle.putString("loadCat2",loadCat2);
		freeIntent.putExtras(freeBundle);
		freeIntent.setClass(this, HotFreeAppActivity.class);
		
		Intent payIntent = new Intent();
		Bundle payBundle = new Bundle();
		payBundle.putString("loadCat1",loadCat1);
		payBundle.putString("loadCat2",loadCat2);
		payIntent.putExtras(payBundle);
		payIntent.setClass(this, HotPaidAppActivity.class);
		
		
		Intent uploadIntent = new Intent();
		Bundle uploadBundle = new Bundle();
		uploadBundle.putString("loadCat1",loadCat1);
		uploadBundle.putString("loadCat2",loadCat2);
		uploadIntent.putExtras(uploadBundle);
		uploadIntent.setClass(this, HotUploadAppActivity.class);
		
		TabHostRebuilder newRebuilder = new TabHostRebuilder(this);
		// Tabs are added in the order free, paid, upload, so the image indices 0, 1 and 2 below
		// match them; the upload tab gets the icon_by_time image.
		newRebuilder.addTab(getString(R.string.ListByFree), freeIntent);
		newRebuilder.addTab(getString(R.string.ListByPaid), payIntent);
		newRebuilder.addTab(getString(R.string.ListByUpload), uploadIntent);
		newRebuilder.setCurrentTab(0);
		newRebuilder.setTabSpecBackground(R.drawable.tab_indicator);
		newRebuilder.setTabImage(0,getResources().getDrawable(R.drawable.icon_by_free));
		newRebuilder.setTabImage(1,getResources().getDrawable(R.drawable.icon_by_paid));
		newRebuilder.setTabImage(2,getResources().getDrawable(R.drawable.icon_by_time));
    }
}
