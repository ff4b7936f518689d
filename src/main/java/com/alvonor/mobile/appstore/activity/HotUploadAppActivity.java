/*
 * Shows a paged list of apps for the category pair passed in the launching intent and loads
 * further pages as the user scrolls to the bottom. TextTask fetches one page in the background
 * through processDataSet and getDataMap, then on the UI thread appends rows to both appList and
 * the adapter's data, sets the footer and needLoad, and starts ImageTask to fill in icons on those
 * same rows. onScroll starts the next page while needLoad is set, and a failed first load shows a
 * dialog whose positive button reruns initPageData. Download-complete broadcasts and onRestart
 * refresh row states through updateListItemStates, and selectedindex and selectedtop restore the
 * scroll position. isProcessSuccess, isOutOfMemory, dataMap and nextPageRequests are written on
 * the background thread and read later in onPostExecute.
 */
package com.alvonor.mobile.appstore.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.alvonor.mobile.appstore.App;
import com.alvonor.mobile.appstore.AppStoreApplication;
import com.alvonor.mobile.appstore.ConstantValues;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.network.NetworkManager;
import com.alvonor.mobile.appstore.provider.AppContentProvider;
import com.alvonor.mobile.appstore.view.AlertDialogFactory;
import com.alvonor.mobile.appstore.view.AppListLoadingItem;
import com.alvonor.mobile.appstore.view.ItemInfoView;
import com.alvonor.mobile.appstore.view.ItemInfoView.ItemInfoViewData;
import com.alvonor.mobile.appstore.view.util.AppListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class HotUploadAppActivity extends Activity implements
		OnScrollListener, OnClickListener {
	private static final String TAG = "HotUploadAppActivity";
	/**
	 * Modes passed to TextTask: TURN_NEXT fetches the page after currentPageNO, and TURN_NOTHING
	 * fetches currentPageNO again.
	 */
	protected static final int TURN_NEXT = 1;
	private static final int TURN_NOTHING = 3;
	private AppListAdapter adapter;
	private ArrayList<App> appList;
	private View footerView;
	/**
	 * Page number the server reported for the last loaded page; it starts at 0, so the first
	 * TURN_NOTHING load requests page 0.
	 */
	protected int currentPageNO;
	private int maxPageNO;
	/**
	 * Page size sent with each request, set from resources in onCreate.
	 */
	protected static int maxItemsOfPage;
	protected ProgressDialog loadingDialog;
	/**
	 * True while the server reports more pages than the one loaded; onScroll only loads when it is
	 * set.
	 */
	private boolean needLoad = false;
	/**
	 * True during a fling or touch scroll; state refreshes skip notifyDataSetChanged while it is
	 * set.
	 */
	private boolean isListViewScrolling = false;
	private AppContentProvider provider;

	private ListView mList;
	private AlertDialog excepAlertDialog;
	private AlertDialog outMemoryAlertDialog;

	private boolean isProcessSuccess;
	// set when processDataSet runs out of memory; onPostExecute shows the memory dialog
	private boolean isOutOfMemory;
	/**
	 * Counts TURN_NEXT fetches; once it is nonzero, failed loads no longer show the exception
	 * dialog.
	 */
	private int nextPageRequests = 0;

	private TextTask processTextTask;
	private ImageTask processImageTask;
	private IntentFilter downloadFilter;
	private DownloadStatusReceiver downloadReceiver;

	protected String loadCat1;
	protected String loadCat2;
	private HashMap<String, Object> dataMap;
	/**
	 * Position of the last clicked row, -1 until a click; it marks isSelected and is restored in
	 * onRestart.
	 */
	public int selectedindex = -1;
	public int selectedtop = 0;
	boolean isShowing = false;

	/**
	 * One parsed page, handed from doInBackground to onPostExecute.
	 */
	private class ResultSet {
		int curPageNo;
		int maxPageNo;
		ArrayList<App> tempAppList;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_content);
		AppStoreApplication.getInstance().addActivity(this);
		Log.i(TAG, "----in onCreate-----");
		provider = AppContentProvider.getInstance(this);
		initDialog();

		maxItemsOfPage = getResources().getInteger(
				R.integer.hot_activity_max_item_num);
		/* load data */
		appList = new ArrayList<App>(20);

		// The result is stored in NetworkManager before any request; processDataSet clears it when
		// a request fails and then retries.
		String isWap = GeneralUtil
				.isCMWAP(HotUploadAppActivity.this);
		NetworkManager.setCMWAP(isWap);

		// Order matters: setAdapter attaches to the mList found by initUIComponent, onStart
		// registers what initReceiver builds, and getDataMap needs the categories read by
		// readIntentExtras before initPageData starts loading.
		initUIComponent();
		initReceiver();
		readIntentExtras();
		setAdapter();
		initPageData();

	}
	/**
	 * Returns null when the file is missing. Otherwise the string holds the chars read, at most 255.
	 */
	public String readSettings(Context context)    
    {       
        FileInputStream fIn=null;        
        InputStreamReader isr=null;        
        String path=context.getFilesDir().getPath();
        File file=new File(path+"/nettraffic.dat");
        if(file.exists()){
			char[] inputBuffer = new char[255];
			String data=null;
			try {
				fIn = HotUploadAppActivity.this.openFileInput( "nettraffic.dat");
				isr = new InputStreamReader(fIn);
				// At end of file read returns -1, which Math.max turns into 0, so an empty file
				// gives a zero-length string; on an exception data stays null.
				data = new String(inputBuffer, 0, Math.max(0, isr.read(inputBuffer)));
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				try {
					isr.close();
					fIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
			return data;   
			
        }else{
			return null;
    	 }
        }
		
	
	 @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			return super.onKeyDown(keyCode, event);
		}

	/**
	 * Three actions are registered, but DownloadStatusReceiver only reacts to the complete action.
	 */
	private void initReceiver() {
		downloadReceiver = new DownloadStatusReceiver();
		downloadFilter = new IntentFilter();
		downloadFilter
				.addAction("com.alvonor.mobile.appstore.download.complete");
		downloadFilter.addAction("com.alvonor.mobile.appstore.download.update");
		downloadFilter.addAction("com.alvonor.mobile.appstore.download.error");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered here and unregistered in onStop, so download broadcasts are only handled
		// while the activity is visible.
		registerReceiver(downloadReceiver, downloadFilter);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// not the first time and is started, update data to get newly status.
		if (mList != null && mList.getCount() <= 1
				&& adapter.getCount() == 0) {
			// which means providing no data, therefore try to redownload data,
			// unless the first load is still running.
			if (processTextTask == null || processTextTask.getStatus() != Status.RUNNING) {
				initTextTask();
				processTextTask.execute(TURN_NOTHING);
			}
		} else {
			// The AsyncTask does no background work; it only defers the state refresh to its
			// onPostExecute on the UI thread.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					updateListItemStates();
					if (!isListViewScrolling && adapter!=null) {
						adapter.notifyDataSetChanged();
					}
					super.onPostExecute(result);
				}
			}.execute();		
						
			mList.requestFocus();
			// Returns to the row clicked before the detail screen opened, at its previous offset.
			mList.setSelectionFromTop(selectedindex, selectedtop);
			
		}
	}

	@Override
	protected void onStop() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		if (excepAlertDialog != null && excepAlertDialog.isShowing()) {
			if (!this.isFinishing())
				excepAlertDialog.dismiss();
		}
		unregisterReceiver(downloadReceiver);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// if still running, stop it before quit.
		if (processTextTask != null
				&& processTextTask.getStatus() == Status.RUNNING) {
			// cancel(false) lets doInBackground finish, but onCancelled then runs instead of
			// onPostExecute, which also cancels any running ImageTask.
			processTextTask.cancel(false);
			processTextTask = null;
		}

		if (processImageTask != null
				&& processImageTask.getStatus() == Status.RUNNING) {
			processImageTask.cancel(false);
			processImageTask = null;
		}
		dataMap = null;
		super.onDestroy();
	}

	private void initDialog() {
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getString(R.string.progress_bar_dialog_mes));
		loadingDialog.setCancelable(true);
		// The activity is the click listener, so this dialog's buttons go to onClick.
		excepAlertDialog = AlertDialogFactory.buildAlertDialog(this, this);
		outMemoryAlertDialog = AlertDialogFactory
				.buildOutMemoryErrDialog(this);
	}

	private void initUIComponent() {
		mList = (ListView) findViewById(R.id.hot_list);
		mList.setOnScrollListener(this);
		// don't show a line between the last element and footer view.
		mList.setFooterDividersEnabled(false);
		// The loading footer stays hidden until a page reports that more pages follow; it also
		// counts toward mList.getCount().
		footerView = (new AppListLoadingItem(this));
		footerView.setVisibility(View.GONE);
		mList.addFooterView(footerView);

	}

	private boolean readIntentExtras() {
		Bundle bundle = getIntent().getExtras();
		loadCat1 = bundle.getString("loadCat1");
		loadCat2 = bundle.getString("loadCat2");
		// The return value only reports whether both categories are present; getDataMap passes
		// whatever was read, null included.
		return (loadCat1 != null && loadCat2 != null);
	}

	private void setAdapter() {
		// Created once with an empty list; TextTask adds rows to it through getDatas().
		if (adapter == null) {
			ArrayList<ItemInfoViewData> displayDatas = new ArrayList<ItemInfoViewData>();

			adapter = new AppListAdapter(this, displayDatas);
		}
		if (mList != null) {
			mList.setAdapter(adapter);

		}
	}

	private ResultSet processDataSet(int turnMode) {
		// Both flags are reset on every call, so onPostExecute sees only the outcome of this
		// fetch.
		isProcessSuccess = true;
		isOutOfMemory = false;
		ResultSet rs = null;
		// load data from web
		try {
			dataMap = getDataMap(turnMode);
		} catch (IOException e1) {
			Log.e("HotDownloadAppActivity.java", "processDataSet()", e1);
			// On an IOException with a CMWAP value set, the value is cleared and the same mode is
			// fetched once more; after that it stays null for later requests, since only onCreate
			// sets it. A TURN_NEXT retry bumps nextPageRequests twice.
			if (NetworkManager.getCMWAP() == null) {
				isProcessSuccess = false;
				return null;
			} else {

				NetworkManager.setCMWAP(null);

				try {
					dataMap = getDataMap(turnMode);
				} catch (IOException e) {
					Log.e("HotDownloadAppActivity.java", "processDataSet()", e);
					isProcessSuccess = false;
					return null;
				} catch (JSONException e) {
					Log.e("HotDownloadAppActivity.java", "processDataSet()", e);
					isProcessSuccess = false;
					return null;
				}
			}
		} catch (JSONException e) {
			Log.e("HotDownloadAppActivity.java", "processDataSet()", e);
			isProcessSuccess = false;
			return null;
		}catch(OutOfMemoryError e){
			Log.d(TAG, "Total memory is " + Runtime.getRuntime().totalMemory() + ", free memory is " + Runtime.getRuntime().freeMemory());
			System.gc();
			isOutOfMemory = true;
			return null;
		}

		/* deal with received data */
		if (dataMap != null && dataMap.size() != 0 && (Boolean) dataMap.get("reqsuccess")) {
			
			@SuppressWarnings("unchecked")
			ArrayList<App> tempAppList = (ArrayList<App>) dataMap.get("app_list");
			if (tempAppList == null) {
				isProcessSuccess = false;
			} else {
				int[] pageElements = new int[2];
				// Reads from dataMap, so it must run before dataMap is dropped. If the page
				// numbers have the wrong type, rs is still built, but the cleared success flag
				// makes onPostExecute discard it.
				readPageNumbers(pageElements);
				dataMap = null;
				rs = new ResultSet();
				rs.curPageNo = pageElements[0];
				rs.maxPageNo = pageElements[1];
				rs.tempAppList = tempAppList;
			}
		} else {
			isProcessSuccess = false;
			return null;
		}

		return rs;
	}

	/**
	 * Runs on the UI thread. appList and the adapter data are filled from the same tempAppList in
	 * the same order, and cleared together, so index i names the same app in both; the pid check
	 * keeps a state from landing on the wrong row.
	 */
	private void updateListItemStates() {
		if (appList != null) {
			final int LENGTH = appList.size();
			ArrayList<ItemInfoViewData> datas = adapter.getDatas();
			for (int i = 0; i < LENGTH; i += 1) {
				App app = appList.get(i);
				ItemInfoViewData newItem = datas.get(i);
				if (newItem.pid.equals(app.getPid())) {
					newItem.state = GeneralUtil.getDownloadStateDesc(this, provider,
							app);
				}
				// Cleared on each row, so only the row at selectedindex stays marked.
				newItem.isSelected = false;
				if (i == selectedindex) {
					newItem.isSelected = true;
				}
			}
		}
	}

	/**
	 * TURN_NEXT asks for the page after currentPageNO and bumps nextPageRequests; any other mode
	 * asks for currentPageNO again. With currentPageNO at 2, TURN_NEXT requests page 3 and
	 * TURN_NOTHING requests page 2.
	 */
	protected HashMap<String, Object> getDataMap(int turnMode)
			throws IOException, JSONException {
		int pageIndex;
		if (turnMode == TURN_NEXT) {
			nextPageRequests += 1;
			pageIndex = currentPageNO + 1;
		} else {
			pageIndex = currentPageNO;
		}
		// Page size and page index are sent as strings, with the first sort type.
		return NetworkManager.getAppList(getParent(), loadCat1, loadCat2,
				"yes", "" + maxItemsOfPage, pageIndex + "",
				ConstantValues.SORT_TYPE[0]);
	}

	/**
	 * Writes the current page into slot 0 and the total page count into slot 1; on a type mismatch
	 * it clears isProcessSuccess and leaves the slots at 0.
	 */
	private void readPageNumbers(int[] pageEle) {
		try {
			pageEle[0] = ((Integer) dataMap.get("page_no")).intValue();
			pageEle[1] = ((Integer) dataMap.get("total_page")).intValue();
		} catch (ClassCastException cce) {
			isProcessSuccess = false;
		}
	}

	private void addListeners() {
		addListOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rejects the footer row: with 10 rows loaded the footer is position 10, which
				// equals the data size.
				if (position < 0
						|| position >= adapter.getDatas().size())
					return;

				Intent intent = new Intent(HotUploadAppActivity.this,
						AppDetailActivity.class);

				if (view != null) {
					ItemInfoView aView;
					// Recorded before the cast, so onRestart can return to this row after the
					// detail screen closes.
					selectedindex = position;
					try {
						// If the row is not an ItemInfoView, the ClassCastException returns
						// without opening the detail screen.
						aView = (ItemInfoView) view;
						aView.requestFocus();
						selectedtop = aView.getTop();

						intent.putExtra("IMAGE_URL", adapter.getDatas()
								.get(position).imgUrl);
						intent.putExtra("app_pid", adapter.getDatas().get(
								position).pid);
						intent.putExtra("app_bitmap",
								((BitmapDrawable) aView.getMAppImage()
										.getDrawable()).getBitmap());
						intent.putExtra("app_name", aView.getMAppName()
								.getText());
						intent.putExtra("app_slogan", aView.getMAppSlogan()
								.getText());
						intent.putExtra("app_rating", aView.getMAppStar()
								.getRating());
						intent.putExtra("app_state", aView.getMAppState()
								.getText());
						intent.putExtra("app_bytes",
								adapter.getDatas().get(position).iconBytes);
						intent.putExtra("app_packagename", aView
								.getMAppPackageName().getText());
					} catch (ClassCastException cce) {
						return;
					}
					startActivity(intent);
				}
			}
		});
	}

	private void initTextTask() {
		processTextTask = new TextTask();
	}

	private void initImageTask(ArrayList<ItemInfoViewData> datas) {
		processImageTask = new ImageTask(datas);
	}

	private void initPageData() {
		// Runs 5 ms later on the main thread. It loads only while the list is empty, so the retry
		// from onClick does not refetch pages already shown, and it sets the click listener each
		// time it runs.
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mList != null && mList.getCount() <= 1
						&& adapter.getCount() == 0) {
					// download data only if there is no items in list.maybe
					// this is the first
					// time to download.
					initTextTask();
					processTextTask
							.execute(TURN_NOTHING);
				}

				addListeners();

			}
		}, 5);

	}

	private void addListOnItemClickListener(OnItemClickListener listener) {
		mList.setOnItemClickListener(listener);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (needLoad
				&& (processTextTask == null || processTextTask.getStatus() != Status.RUNNING)) {
			// Fires once the last visible position reaches the item count, footer included: with
			// 20 rows plus the footer (21) and 8 visible, it fires when the first visible is 13.
			// The status check keeps repeated scroll callbacks from starting overlapping loads.
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				initTextTask();
				processTextTask.execute(TURN_NEXT);
			}
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_FLING
				|| scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			isListViewScrolling = true;
		} else {
			isListViewScrolling = false;
		}
	}

	/**
	 * Loads one page; its mode is the single Integer parameter.
	 */
	private class TextTask extends AsyncTask<Integer, Void, ResultSet> {
		@Override
		protected void onPreExecute() {
			// A count below 2 means only the footer is shown, so the progress dialog appears only
			// for the first load.
			if (mList != null && mList.getCount() < 2
					&& loadingDialog != null && !loadingDialog.isShowing()) {
				loadingDialog.show();
			}
			super.onPreExecute();
		}

		@Override
		protected ResultSet doInBackground(Integer... params) {
			if (params == null || params.length != 1) {
				return null;
			}
			int mode = params[0].intValue();
			return processDataSet(mode);
		}

		@Override
		protected void onCancelled() {
			if (processImageTask != null
					&& processImageTask.getStatus() == Status.RUNNING) {
				processImageTask.cancel(false);
			}

			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(ResultSet result) {
			try {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// Sent after every load, failed or not.
				sendBroadcast(new Intent(
						"com.alvonor.mobile.appstore.activity.FOCUSUPDATE"));
				if (!isProcessSuccess || result == null) {
					if (isOutOfMemory) {
						outMemoryAlertDialog.show();
					}
					// Only a failure before any next-page request shows the dialog; later paging
					// failures are silent, and the next scroll to the bottom tries again because
					// needLoad is unchanged.
					if (nextPageRequests == 0 && !excepAlertDialog.isShowing()) {
						if (!HotUploadAppActivity.this.isFinishing())
							excepAlertDialog.show();
					}
					return;
				}
				currentPageNO = result.curPageNo;
				maxPageNO = result.maxPageNo;

				// A total of 0 means nothing matched; the toast is shown and no rows are added.
				if (maxPageNO == 0) {

					Toast.makeText(
							HotUploadAppActivity.this,
							getString(R.string.nothing_was_found),
							Toast.LENGTH_SHORT).show();
					return;
				}

				// Rows are appended in server order after the existing ones, as appList is,
				// keeping the two index-aligned for updateListItemStates.
				for (App app : result.tempAppList) {
					ItemInfoViewData aData = new ItemInfoViewData();
					aData.state = GeneralUtil.getAppStateDesc(
							HotUploadAppActivity.this, app);
					aData.name = app.getName();
					aData.slogan = app.getSlogan();
					aData.rating = app.getRate();
					aData.imgUrl = app.getLogoUrl();
					aData.pid = app.getPid();
					aData.packageName = app.getPackageName();

					adapter.getDatas().add(aData);
				}

				appList.addAll(result.tempAppList);

				adapter.notifyDataSetChanged();
				// On the last page, for example page_no 3 of total_page 3, the footer is removed
				// and paging stops.
				if (currentPageNO == maxPageNO) {

					mList.removeFooterView(footerView);

					needLoad = false;
				} else {

					footerView.setVisibility(View.VISIBLE);

					needLoad = true;
				}

				// Each page starts a new ImageTask over all rows, earlier pages included.
				initImageTask(adapter.getDatas());
				processImageTask.execute();
				super.onPostExecute(result);
			} catch(OutOfMemoryError e){
				// Dropping all rows, and appList with them, frees memory before the dialog is shown;
				// if even that runs out of memory the process is killed.
				try {
					adapter.getDatas().clear();
					appList.clear();
					adapter.notifyDataSetChanged();
					outMemoryAlertDialog.show();
				} catch (OutOfMemoryError e2) {
					android.os.Process.killProcess(android.os.Process.myPid());
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Fills each row's img by fetching its icon in the background; rows without an image URL or
	 * whose fetch throws IOException are skipped.
	 */
	private class ImageTask extends AsyncTask<Void, Void, Void> {
		private ArrayList<ItemInfoViewData> datas;
		private boolean bOutOfMemoryError = false;

		public ImageTask(ArrayList<ItemInfoViewData> datas) {
			this.datas = datas;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (datas != null) {
				final int len = datas.size();
				if (len <= 0)
					return null;
				for (int i = 0; i < len; i++) {
					try {
						ItemInfoViewData aData = datas.get(i);
						if (aData.imgUrl == null
								|| aData.imgUrl.trim().length() == 0)
							continue;
						// The relative imgUrl is appended to a fixed base address.
						aData.img = new BitmapDrawable(
								NetworkManager
										.getPicBitmap("http://appstore.vendor.example/"
												+ aData.imgUrl));
					} catch (IOException ioe) {
						// ignore this exception.
					} catch (OutOfMemoryError e) {
						// An out-of-memory error ends the pass early, and onPostExecute shows the
						// memory dialog instead of refreshing.
						bOutOfMemoryError = true;
						System.gc();
						return null;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!bOutOfMemoryError) {
				adapter.notifyDataSetChanged();
			} else {
				try {
					outMemoryAlertDialog.show();
				} catch (OutOfMemoryError e) {
					android.os.Process.killProcess(android.os.Process.myPid());
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}
	}

	class DownloadStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only completed downloads trigger a refresh, deferred to an AsyncTask's onPostExecute
			// on the UI thread.
			if ("com.alvonor.mobile.appstore.download.complete".equals(action)) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						Log.i(TAG,
								"----in DownloadStatusReceiver onPostExecute-----");
						updateListItemStates();
						if (!isListViewScrolling && adapter!=null) {
							adapter.notifyDataSetChanged();

						}
						super.onPostExecute(result);
					}
				}.execute();
			}
		}
	}

	class DialogUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.alvonor.mobile.appstore.activity.LOADINGDIALOGUPDATE"
					.equals(action)) {

			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the exception dialog's positive button retries the load; the negative button and
		// other dialogs do nothing.
		if ((excepAlertDialog == dialog)
				&& (which != DialogInterface.BUTTON_NEGATIVE)) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				initPageData();
			}
		}

	}

}
