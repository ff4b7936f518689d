/*
 * The app store's home screen: a tab activity with a top bar (TopMainView) over two tabs,
 * HotDownloadAppActivity and HotDateAppActivity, built through TabHostRebuilder. onCreate resets
 * the global exit and download flags and forwards a launching search intent to SearchActivity. It
 * then syncs with the ActivitysStackUtil stack, builds the tabs and starts the update check.
 * Across the lifecycle, onPause saves the current tab and onRestart restores it. Between onStart
 * and onStop a receiver listens for the FOCUSUPDATE broadcast and re-highlights the hot item. The
 * back key and onDestroy both set ConstantValues.isExit and stop AppService.
 */
package com.alvonor.mobile.appstore.activity;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.alvonor.mobile.appstore.ActivitysStackUtil;
import com.alvonor.mobile.appstore.AppStoreApplication;
import com.alvonor.mobile.appstore.ConstantValues;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.network.NetworkManager;
import com.alvonor.mobile.appstore.service.AppService;
import com.alvonor.mobile.appstore.view.TopMainView;
import com.alvonor.mobile.appstore.view.util.TabHostRebuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class MainActivity extends TabActivity {

	private static final String TAG = "MainActivity";

	/**
	 * Assigned only when the flow-warning dialog's OK button is clicked, from that dialog's
	 * inflated view.
	 */
	private CheckBox checkBox;

	private TopMainView topMainView;

	/**
	 * Set by getDisplayParams and copied into both tab intents by initTabHost, so they must be set
	 * before updateTabHost runs.
	 */
	private String loadCat1;
	private String loadCat2;
	private TabHostRebuilder builder;

	/**
	 * Written in onPause and read back in onRestart to reselect the tab the user left.
	 */
	private int lastTabIndex;
	
	private ActivitysStackUtil activitysStackUtil;
	/**
	 * A new receiver is created in each onStart and unregistered in onStop, so each registration
	 * has exactly one matching unregistration.
	 */
	private FocusUpdateReceiver focusUpdateReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		
		AppStoreApplication.getInstance().addActivity(this);
		
		// These are static flags that onDestroy and the back key set to true, so a new launch in
		// the same process must clear them.
		ConstantValues.isExit = false;
		ConstantValues.isDownloading = false;
		
		Intent queryIntent = this.getIntent();
		String queryAction = queryIntent.getAction();
		// A search that launches this activity directly is handed to onNewIntent, the same path a
		// search takes while the activity is already running.
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			onNewIntent(queryIntent);
		}

		// The order matters: getDisplayParams fills loadCat1/loadCat2 and builder is created
		// before updateTabHost, because initTabHost reads both.
		dispatchActivityId();
		initUIComponent();
		getDisplayParams();

		builder = new TabHostRebuilder(this);

		updateTabHost();

		GeneralUtil.getUserAgent(this);

		String isWap = GeneralUtil.isCMWAP(this);
		NetworkManager.setCMWAP(isWap);

		// start checking update service
		GeneralUtil.startCheckingUpdateService(this, true);
	}

	/**
	 * Replaces the whole content of the private file nettraffic.dat with data. Failures are only
	 * printed, never thrown to the caller.
	 */
	public void writeSettings(Context context, String data) {

		FileOutputStream fOut = null;
		OutputStreamWriter osw = null;

		try {
			fOut = openFileOutput("nettraffic.dat", MODE_PRIVATE);
			osw = new OutputStreamWriter(fOut);
			osw.write(data);

			osw.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (osw != null) {
					// Closing the writer flushes it first, then the underlying stream is closed.
					osw.close();
					fOut.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public String readSettings(Context context) {

		// Same location that openFileInput uses, so exists() tells whether the file was ever
		// written.
		File file = new File(context.getFilesDir().getPath() + "/nettraffic.dat");
		String settings = null;

		if (file.exists()) {

			FileInputStream fIn = null;
			InputStreamReader isr = null;

			// Only one read of at most 255 chars is done. Math.max turns the -1 of an empty file
			// into "", so "1" reads back as "1". A missing file returns null.
			char[] inputBuffer = new char[255];
			settings = null;

			try {
				fIn = openFileInput("nettraffic.dat");
				isr = new InputStreamReader(fIn);
				settings = new String(inputBuffer, 0, Math.max(0, isr.read(inputBuffer)));
			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				try {
					if (isr != null) {
						isr.close();
						fIn.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return settings;
	}

	/**
	 * Builds but does not show the dialog. If the "don't show again" box is checked on OK, "1" is
	 * written to nettraffic.dat, which readSettings then returns.
	 */
	private AlertDialog.Builder networkFlowWarning() {

		LayoutInflater li = getLayoutInflater();
		final LinearLayout flowWarningView = (LinearLayout) li.inflate(R.layout.dialog_network_flow_warning, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setIcon(R.drawable.warning);
		builder.setTitle(R.string.dialog_network_flow_warning_title);
		builder.setView(flowWarningView);
		builder.setPositiveButton(getString(R.string.dialog_network_flow_warning_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				checkBox = (CheckBox) flowWarningView.findViewById(R.id.checkbox_no_next);
				if (checkBox.isChecked()) {

					writeSettings(MainActivity.this, "1");
				}
				dialog.dismiss();
			}
		});

		return builder;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Any intent other than a search is ignored here.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			Intent searchIntent = new Intent(getBaseContext(), SearchActivity.class);

			searchIntent.setAction(Intent.ACTION_SEARCH);

			Bundle bundle = new Bundle();
			// SearchActivity receives the query text under the key "value".
			bundle.putString("value", intent.getStringExtra(SearchManager.QUERY));
			searchIntent.putExtras(bundle);

			startActivity(searchIntent);
		}
	}
	
	/**
	 * An empty stack means a fresh start, so MAIN_ACTIVITY is recorded as the first entry.
	 * Otherwise the activity whose id is on top is started, so the user returns to the last
	 * screen.
	 */
	private void dispatchActivityId() {
		activitysStackUtil = ActivitysStackUtil.getInstance();
		if (activitysStackUtil.isListEmpty()) {
			activitysStackUtil.startActivity("MAIN_ACTIVITY");
		} else {
			this.startActivity(ActivitysStackUtil.ActivityId.getIntent(this, activitysStackUtil.peekList()));
		}
		activitysStackUtil.printStack();
	}

	@Override
	protected void onRestart() {
		dispatchActivityId();
		
		if (null != topMainView) {
			topMainView.requestItemFocused(TopMainView.HOT_INDEX);
		}
		int tabIndex = lastTabIndex;
		// Only two tabs exist, so any saved index outside 0..1 falls back to 0. For example, -1
		// (no current tab) selects tab 0.
		if (tabIndex < 0 || tabIndex >= 2) {
			tabIndex = 0;
		}
		getTabHost().setCurrentTab(tabIndex);
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (null != topMainView) {
			topMainView.setItemActing(TopMainView.HOT_INDEX);
		}
		focusUpdateReceiver = new FocusUpdateReceiver();
		IntentFilter focusUpdateFilter = new IntentFilter();
		focusUpdateFilter.addAction("com.alvonor.mobile.appstore.activity.FOCUSUPDATE");
		registerReceiver(focusUpdateReceiver, focusUpdateFilter);
	}

	@Override
	protected void onResume() {
		super.onResume();

		setTopMainViewItemAndTab();
	}

	@Override
	protected void onPause() {
		lastTabIndex = getTabHost().getCurrentTab();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(focusUpdateReceiver);
	}
	
	@Override
	protected void onDestroy() {
		ConstantValues.isExit = true;

		stopAppService();
		// Emptying the stack makes the next onCreate take the fresh-start branch of
		// dispatchActivityId.
		activitysStackUtil.clearList();
		super.onDestroy();
	}

	class FocusUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent data) {
			setTopMainViewItemAndTab();
		}
	}

	private void setTopMainViewItemAndTab() {
		if (null != topMainView) {
			topMainView.setItemActing(TopMainView.HOT_INDEX);
			topMainView.requestItemFocused(TopMainView.HOT_INDEX);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		topMainView.setOrientationLayout();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);

		Intent myProfileIntent = new Intent(this, AppStoreExplorer.class);
		// If fetching the profile URL throws, the intent is still attached to the menu item but
		// carries no "url" extra.
		try {
			myProfileIntent.putExtra("url", GeneralUtil.getMyProfileUrl(this, "http://appstore.example/myprofile.php").toString());

		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException", e);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException", e);
		}

		menu.findItem(R.id.menu_personal_info).setIntent(myProfileIntent);
		menu.findItem(R.id.menu_wap).setIntent(GeneralUtil.visitWebSite(this));
		menu.findItem(R.id.menu_update).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				try {
					GeneralUtil.startCheckingUpdateService(MainActivity.this);
				} catch (NumberFormatException e) {
					Log.e("MainActivity.java", "", e);
				}
				// Returning false lets normal menu handling continue after the update check
				// starts.
				return false;
			}
		});

		Intent helpIntent = GeneralUtil.gotoHelpActivity(MainActivity.this);
		
		// When no help intent is available, the help item keeps its default behaviour from the
		// menu resource.
		if (null != helpIntent) {
			menu.findItem(R.id.menu_help).setIntent(helpIntent);
		}
		
		menu.findItem(R.id.menu_about).setIntent(new Intent(this, AboutMotoAppStore.class));

		return true;
	}

	private void initUIComponent() {

		topMainView = (TopMainView) findViewById(R.id.top_main_part);
	}

	/**
	 * sets the default load categories passed to the tabs
	 */
	private void getDisplayParams() {
		// The first load type is the default category, with no sub-category.
		loadCat1 = ConstantValues.LOAD_TYPE[0];
		loadCat2 = "";
	}

	public void updateTabHost() {
		initTabHost();
	}

	/**
	 * to initialize the tabs "List by download" and "List by time", and then
	 * add them to the TabHost
	 */
	private void initTabHost() {
		Intent intentRec = new Intent();
		Intent intentNew = new Intent();
		Bundle bundleRec = new Bundle();
		bundleRec.putString("loadCat1", loadCat1);
		bundleRec.putString("loadCat2", loadCat2);
		intentRec.putExtras(bundleRec);
		intentRec.setClass(this, HotDownloadAppActivity.class);

		Bundle bundleNew = new Bundle();
		bundleNew.putString("loadCat1", loadCat1);
		bundleNew.putString("loadCat2", loadCat2);
		intentNew.putExtras(bundleNew);
		intentNew.setClass(this, HotDateAppActivity.class);

		// Clearing first lets the tabs be rebuilt without duplicates. The add order fixes download
		// as index 0 and time as index 1, which setTabImage and onRestart rely on.
		builder.clearTabs();
		builder.addTab(getString(R.string.ListByRate), intentRec);
		builder.addTab(getString(R.string.ListByTime), intentNew);

		builder.setTabSpecBackground(R.drawable.tab_indicator);
		builder.setTabImage(0, getResources().getDrawable(R.drawable.icon_by_download));
		builder.setTabImage(1, getResources().getDrawable(R.drawable.icon_by_time));
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returns the current tab as a boxed Integer, mapping a negative index (no tab selected)
		// to 0.
		int tabIndex = getTabHost().getCurrentTab();
		return (tabIndex >= 0 ? tabIndex : 0);
	}

	private void stopAppService() {
		Intent service = new Intent(this, AppService.class);
		stopService(service);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_Q) {
			// The locker request runs on a background thread so the network call stays off the UI
			// thread. Errors are only logged.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						NetworkManager.getMyLocker(MainActivity.this);
					} catch (ClientProtocolException e) {
						Log.e("MainActivity.java", "MainActivity.java:run()", e);
					} catch (IOException e) {
						Log.e("MainActivity.java", "MainActivity.java:run()", e);
					} catch (JSONException e) {
						Log.e("MainActivity.java", "MainActivity.java:run()", e);
					}
				}
			}).start();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is consumed and never reaches super, so the app exits through
			// AppStoreApplication instead of finishing just this activity.
			ConstantValues.isExit = true;

			AppService.stopAppService(getApplicationContext());

			AppStoreApplication.getInstance().exit();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
