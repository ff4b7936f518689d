/*
 * Shows a single list of LOAD_TYPE[4] items, loaded by AsynData, under the top bar. The bar's
 * APP_INDEX item is marked acting on every start. The activity records itself as
 * "GENERAL_TOOLS_ACTIVITY" on the ActivitysStackUtil stack on create and on restart. Back starts
 * the intent for the id the stack gives back, then finishes. The latest load's dialog is kept so
 * onStop can dismiss it, and an empty list is loaded again on restart.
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

public class GeneralToolsActivity extends Activity {
	private static final String TAG = "GeneralToolsActivity";
	private ListView topMainContent;
	private AsynData dataTask;
	private ProgressDialog loadingDialog;
	private TopMainView topMainView;
	private ActivitysStackUtil activitysStackUtil;
	
	@Override
	protected void onStart() {
		super.onStart();
		// topMainView is set by initUIComponents during onCreate, before the first onStart.
		topMainView.setItemActing(TopMainView.APP_INDEX);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	topMainView.setOrientationLayout();
    }
    /* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads only when the list has no rows; a populated list is kept as it is. The reload
		// builds a new AsynData, and its dialog replaces loadingDialog so that onStop dismisses
		// the current one.
		if(topMainContent != null && topMainContent.getCount()<1){
			dataTask = new AsynData(this, topMainContent);
	        dataTask.pendingItemToFocus(topMainView, TopMainView.APP_INDEX);
	        dataTask.execute(ConstantValues.LOAD_TYPE[4]);
	        loadingDialog = dataTask.getDialog();
		}
		dispatchActivityId();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
    @Override
    protected void onStop() {
    	// Dismisses the latest load's dialog if it is still showing, so it is not left up once the
    	// activity is hidden.
    	if(loadingDialog != null && loadingDialog.isShowing()){
    		loadingDialog.dismiss();
    	}
    	super.onStop();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.options_menu, menu);

    	//personal_info
    	Intent myProfileIntent = new Intent(this, AppStoreExplorer.class);
    	try {
    		// A failed profile URL lookup is only logged; the item then opens AppStoreExplorer
    		// without a "url" extra.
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
					GeneralUtil.startCheckingUpdateService(GeneralToolsActivity.this);
				} catch (NumberFormatException e) {
					Log.e("GeneralToolsActivity.java", "", e);
				}
				// Returning false lets normal menu handling go on after the update check is
				// started.
				return false;
			}
		});
    	//help
    	Intent helpIntent = GeneralUtil.gotoHelpActivity(this);
    	if (helpIntent != null){
    		menu.findItem(R.id.menu_help).setIntent(helpIntent);    		
    	}
    	//about
    	Intent aboutIntent = new Intent(this, AboutMotoAppStore.class);
    	menu.findItem(R.id.menu_about).setIntent(aboutIntent);    
		return true;	
	}	
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.theme_activity);
			AppStoreApplication.getInstance().addActivity(this);
			
			dispatchActivityId();	
			
			// judge CMWAP
			String isWap = GeneralUtil.isCMWAP(this);
			NetworkManager.setCMWAP(isWap);
			
			initUIComponents();	// OutOfMemoryError
			
	        Intent intent = getIntent();
	        String action = intent.getAction();
	        // A launch that is itself a search is forwarded the same way as a later search intent.
	        if (Intent.ACTION_SEARCH.equals(action)) {
	            onNewIntent(intent);
	        }
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
			GeneralUtil.showOutMemoryDlg(this);
		}
	}

    @Override
    protected void onNewIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Intent searchIntent = new Intent(getBaseContext(),SearchActivity.class);
            searchIntent.setAction(Intent.ACTION_SEARCH);
            Bundle bundle = new Bundle();
            bundle.putString("value", intent.getStringExtra(SearchManager.QUERY));
            // Only the query is forwarded, under "value"; no category values are added.
            searchIntent.putExtras(bundle);
            startActivity(searchIntent);
        }
    }
	
	/*
	 * register this activity on the activity stack
	 */
	private void dispatchActivityId(){
		activitysStackUtil = ActivitysStackUtil.getInstance();
		activitysStackUtil.startActivity("GENERAL_TOOLS_ACTIVITY");
		activitysStackUtil.printStack();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		// Back pops this screen's id from the stack, starts the screen for the id returned and
		// finishes; the key event still goes on to super.onKeyDown.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			startActivity(ActivitysStackUtil.ActivityId.getIntent(this, activitysStackUtil.destroyActivity()));
			finish();
		}else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP){
			topMainContent.requestFocus();
			topMainContent.setSelection(0);
		}
		return super.onKeyDown(keyCode, event);
	}
   
	private void initUIComponents() {
		// get the list view
		topMainContent = (ListView) findViewById(R.id.top_main_content);
		topMainView = (TopMainView) findViewById(R.id.top_main_title);
		dataTask = new AsynData(this, topMainContent);
        dataTask.pendingItemToFocus(topMainView, TopMainView.APP_INDEX);
        // Same load as in onRestart; APP_INDEX is focused when it finishes, which matches
        // setItemActing(TopMainView.APP_INDEX) in onStart.
        dataTask.execute(ConstantValues.LOAD_TYPE[4]);        
		loadingDialog = dataTask.getDialog();
	}
	
}
