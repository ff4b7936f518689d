/*
 * Shows a paged ranking of free apps in a list, fetching each page in the background and appending
 * it below the earlier ones. onCreate builds the dialogs, the list with a hidden loading footer,
 * the download receiver and an empty adapter, then initPageData posts the first TextTask load.
 * TextTask runs processDataSet off the main thread, which calls getDataMap (subclasses override it
 * to change the ranking) and packs page numbers and apps into a ResultSet. Its onPostExecute
 * appends rows to the adapter and appList in step, sets the footer and needLoad, and starts
 * ImageTask to fetch icons. onScroll starts the next-page load, while download-complete broadcasts
 * and onRestart recompute install states. The flags isProcessSuccess and isOutOfMemory are written
 * by the background step and read in onPostExecute.
 */
package com.alvonor.mobile.appstore.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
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

public class RankingByFreeActivity extends Activity implements
		AbsListView.OnScrollListener, DialogInterface.OnClickListener {

	private static final String TAG = "RankingByFreeActivity";
	/**
	 * Shown by TextTask.onPreExecute only while the list holds fewer than two rows, so only the
	 * first page load shows it.
	 */
	protected ProgressDialog loadingDialog;
	private ListView mList;
	/**
	 * Raw response of the last request; kept only until readPageNumbers has read it, then set to
	 * null.
	 */
	private HashMap<String, Object> dataMap;
	/**
	 * App objects in the same order as the adapter rows; updateListItemStates pairs them by index.
	 */
	private ArrayList<App> appList;
	protected String loadCat1;
	protected String loadCat2;
	private View footerView;
	private AlertDialog excepAlertDialog;
	private AlertDialog outMemoryAlertDialog;
	private DownloadStatusReceiver downloadReceiver;
	private IntentFilter downloadFilter;
	private int maxPageNO;
	/**
	 * Page number the server reported for the last successful load. It starts at 0, so the first
	 * TURN_NOTHING load requests page 0.
	 */
	protected int currentPageNO;
	private ImageTask processImageTask;
	private TextTask processTextTask;
	private AppListAdapter adapter;
	/**
	 * True while the last loaded page is not the final one; onScroll only starts a next-page load
	 * when it is set.
	 */
	private boolean needLoad = false;
	private boolean isListViewScrolling = false;
	private boolean isProcessSuccess;
	/**
	 * Set by processDataSet on OutOfMemoryError; TextTask.onPostExecute then shows the memory
	 * dialog on the main thread.
	 */
	private boolean isOutOfMemory;
	private AppContentProvider provider;
	/**
	 * TURN_NEXT requests the page after currentPageNO; TURN_NOTHING re-requests currentPageNO.
	 */
	protected static final int TURN_NEXT = 1;
	private static final int TURN_NOTHING = 3;
	/**
	 * Counts next-page requests made by this class's getDataMap; once it is above 0, failed loads
	 * no longer show the error dialog.
	 */
	private int nextPageRequests = 0;
	/**
	 * Position and top offset of the last clicked row, restored in onRestart; -1 means no row was
	 * clicked.
	 */
	public int selectedindex = -1;
	public int selectedtop = 0;
	/**
	 * Page size, read from a resource in onCreate; being static, it is shared by every instance of
	 * this class and its subclasses.
	 */
	protected static int maxItemsOfPage;

	boolean isShowing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_content);
		AppStoreApplication app = AppStoreApplication.getInstance();
		app.addActivity(this);
		provider = AppContentProvider.getInstance(this);
		initDialog();
		Resources resources = getResources();
		maxItemsOfPage = resources
				.getInteger(R.integer.hot_activity_max_item_num);
		appList = new ArrayList<App>(20);
		// Sets the proxy mode before any load; processDataSet may clear it to retry without the
		// proxy.
		String isWap = GeneralUtil.isCMWAP(this);
		NetworkManager.setCMWAP(isWap);
		initUIComponent();
		initReceiver();
		setAdapter();
		// Runs last because the posted load needs mList and the adapter built above.
		initPageData();
	}

	/**
	 * Reads at most 255 characters of nettraffic.dat from the app's files directory. Returns null
	 * if the file is absent or reading fails; Math.max turns an end-of-stream -1 into a zero
	 * length.
	 */
	public String readSettings(Context context) {
		String result = null;
		File inFile = new File(context.getFilesDir().getPath() + "/"
				+ "nettraffic.dat");
		if (inFile.exists()) {

			FileInputStream fIn = null;
			InputStreamReader isr = null;

			char[] inputBuffer = new char[255];
			try {
				fIn = openFileInput("nettraffic.dat");
				isr = new InputStreamReader(fIn);
				result = new String(inputBuffer, 0, Math.max(0, isr.read(inputBuffer)));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					isr.close();
					fIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		return super.onKeyDown(keyCode, event);
	}

	private void initReceiver() {
		downloadReceiver = new DownloadStatusReceiver();

		downloadFilter = new IntentFilter();
		downloadFilter.addAction("com.alvonor.mobile.appstore.download.complete");
		downloadFilter.addAction("com.alvonor.mobile.appstore.download.update");
		downloadFilter.addAction("com.alvonor.mobile.appstore.download.error");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with unregisterReceiver in onStop, so download broadcasts only update the list
		// while the activity is visible.
		registerReceiver(downloadReceiver, downloadFilter);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A count of 1 is just the footer row. With an empty adapter the first page never loaded,
		// so re-request the current page instead of refreshing, unless that load still runs.
		if (mList != null && mList.getCount() <= 1 &&
				adapter.getCount() == 0) {
			if (processTextTask == null
					|| processTextTask.getStatus() != AsyncTask.Status.RUNNING) {
				initTextTask();
				processTextTask.execute(TURN_NOTHING);
			}
		} else {
			// Recompute install states on the main thread, then redraw unless the list is moving.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					updateListItemStates();
					if (!isListViewScrolling) {
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					super.onPostExecute(result);
				}
			}.execute();
			mList.requestFocus();
			// Scrolls back to the row that was clicked before the detail screen opened.
			mList.setSelectionFromTop(selectedindex, selectedtop);
		}
	}

	@Override
	protected void onStop() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		if (excepAlertDialog != null && excepAlertDialog.isShowing()) {
			excepAlertDialog.dismiss();
		}
		unregisterReceiver(downloadReceiver);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (processTextTask != null
				&& processTextTask.getStatus() == AsyncTask.Status.RUNNING) {
			// cancel(false) lets a running doInBackground finish; the framework then calls
			// onCancelled instead of onPostExecute.
			processTextTask.cancel(false);
			processTextTask = null;
		}
		if (processImageTask != null
				&& processImageTask.getStatus() == AsyncTask.Status.RUNNING) {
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
		excepAlertDialog = AlertDialogFactory
				.buildAlertDialog(this, this);
		outMemoryAlertDialog = AlertDialogFactory.buildOutMemoryErrDialog(this);
	}

	private void initUIComponent() {
		mList = (ListView) findViewById(R.id.hot_list);
		mList.setOnScrollListener(this);
		mList.setFooterDividersEnabled(false);
		footerView = new AppListLoadingItem(this);
		// Stays hidden until a loaded page reports that more pages remain.
		footerView.setVisibility(View.GONE);
		mList.addFooterView(footerView);
	}

	/**
	 * Returns true only when both category extras are present.
	 */
	private boolean readIntentExtras() {
		Bundle bundle = getIntent().getExtras();
		loadCat1 = bundle.getString("loadCat1");
		loadCat2 = bundle.getString("loadCat2");
		if (loadCat1 != null && loadCat2 != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Keeps an existing adapter and its rows; only the first call creates an empty one.
	 */
	private void setAdapter() {
		if (adapter == null) {
			ArrayList<ItemInfoViewData> displayDatas = new ArrayList<ItemInfoViewData>();
			adapter = new AppListAdapter(this, displayDatas);
		}
		if (mList != null) {
			mList.setAdapter(adapter);
		}
	}

	/**
	 * Returns null on any failure. isProcessSuccess stays true after OutOfMemoryError, which sets
	 * isOutOfMemory, so callers must also check for null.
	 */
	private ResultSet processDataSet(int turnMode) {
		// Both flags are fields shared with the previous run, so each call resets them first.
		isProcessSuccess = true;
		isOutOfMemory = false;
		ResultSet rs = null;
		try {
			dataMap = getDataMap(turnMode);
		} catch (IOException e) {
			Log.e("RankingFreeActivity.java", "processDataSet()",e);
			// With no proxy set there is nothing to retry, so the load fails at once.
			if (NetworkManager.getCMWAP() == null) {
				isProcessSuccess = false;
				return rs;
			}
			// Retry once without the CMWAP proxy
			NetworkManager.setCMWAP(null);
			try {
				dataMap = getDataMap(turnMode);
			} catch (IOException e1) {
				Log.e("RankingFreeActivity.java", "processDataSet()",e1);
				isProcessSuccess = false;
				return rs;
			} catch (JSONException e1) {
				Log.e("RankingFreeActivity.java", "processDataSet()",e1);
				isProcessSuccess = false;
				return rs;
			}
		} catch (JSONException e) {
			Log.e("RankingFreeActivity.java", "processDataSet()",e);
			isProcessSuccess = false;
			return rs;
		} catch (OutOfMemoryError e) {
			Log.d(TAG, "Total memory is " + Runtime.getRuntime().totalMemory()
					+ ", free memory is " + Runtime.getRuntime().freeMemory());
			// After an out-of-memory error, isProcessSuccess stays true; the null result alone
			// marks the failure.
			System.gc();
			isOutOfMemory = true;
			return rs;
		}
		// The request counts as failed when the map is null or empty or its reqsuccess entry is
		// false.
		if (dataMap == null || dataMap.size() == 0
				|| !(Boolean) (dataMap.get("reqsuccess"))) {
			isProcessSuccess = false;
			return rs;
		} else {
			ArrayList<App> tempAppList = (ArrayList<App>) dataMap
					.get("app_list");
			if (tempAppList == null) {
				isProcessSuccess = false;
				return rs;
			}
			// Both stay 0 if readPageNumbers hits a ClassCastException. That also clears
			// isProcessSuccess, so onPostExecute discards this result.
			int[] pageElements = new int[2];
			readPageNumbers(pageElements);
			// Released only after readPageNumbers, which reads from this field.
			dataMap = null;
			rs = new ResultSet();
			rs.curPageNo = pageElements[0];
			rs.maxPageNo = pageElements[1];
			rs.tempAppList = tempAppList;
			return rs;
		}
	}
	
	/**
	 * Runs on the main thread. Assumes appList and the adapter data have matching indexes, since
	 * both are appended together in onPostExecute and cleared together on its memory error.
	 */
	private void updateListItemStates(){
		if(appList != null){
			final int LENGTH = appList.size();
			ArrayList<ItemInfoViewData> datas = adapter.getDatas();
			for(int i = 0; i < LENGTH; i++){
				App app = appList.get(i);
				ItemInfoViewData newItem = datas.get(i);
				// The state is recomputed only when the row's pid matches the app at the same
				// index; the selection flag below is reset for every row.
				if(newItem.pid.equals(app.getPid())){
					newItem.state = GeneralUtil.getDownloadStateDesc(this, provider, app);
				}
				newItem.isSelected = false;
				if(i == selectedindex){
					newItem.isSelected = true;
				}
			}
		}
	}

	/**
	 * TURN_NEXT asks for currentPageNO + 1 and counts in nextPageRequests; any other mode
	 * re-requests currentPageNO. Example: currentPageNO 2 with TURN_NEXT requests page 3.
	 */
	protected HashMap<String, Object> getDataMap(int turnMode)
			throws IOException, JSONException {
		int page = 0;
		if (turnMode == TURN_NEXT) {
			nextPageRequests++;
			page = currentPageNO + 1;
		} else {
			page = currentPageNO;
		}
		// Passes the parent activity as context; the paid subclasses pass the activity itself.
		return NetworkManager.getAppRank(
				getParent(), "yes", maxItemsOfPage + "", page + "", ConstantValues.SORT_TYPE[1], "free");
	}

	/**
	 * Fills pageEle[0] with the current page and pageEle[1] with the page total; a value that is
	 * not an Integer clears isProcessSuccess.
	 */
	private void readPageNumbers(int pageEle[]) {
		try {
			pageEle[0] = (Integer) dataMap.get("page_no");
			pageEle[1] = (Integer) dataMap.get("total_page");
		} catch (ClassCastException e) {
			isProcessSuccess = false;
		}
	}

	private void addListeners() {
		addListOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer row's position equals the data size, so this bound ignores clicks on
				// it.
				if (position >= 0
						&& position < adapter.getDatas().size()) {
					ImageView tempShot = null;
					TextView tempName = null;
					TextView tempSlogan = null;
					RatingBar tempRB = null;
					TextView tempState = null;
					TextView tempPackageName = null;
					Intent intent = new Intent(RankingByFreeActivity.this,
							com.alvonor.mobile.appstore.activity.AppDetailActivity.class);
					if (view != null) {
						// Stored so onRestart can restore this row and its offset after the detail
						// screen closes.
						selectedindex = position;
						try {
							ItemInfoView itemView = (ItemInfoView) view;
							itemView.requestFocus();
							selectedtop = itemView.getTop();
							tempShot = itemView.getMAppImage();
							tempName = itemView.getMAppName();
							tempSlogan = itemView.getMAppSlogan();
							tempRB = itemView.getMAppStar();
							tempState = itemView.getMAppState();
							tempPackageName = itemView.getMAppPackageName();
							intent.putExtra("IMAGE_URL",
									adapter.getDatas().get(
											position).imgUrl);
							// Hands the detail screen the row's pid, icon bitmap, displayed texts,
							// rating and icon bytes.
							intent.putExtra("app_pid",
									adapter.getDatas().get(
											position).pid)
									.putExtra("app_bitmap",
											((BitmapDrawable) tempShot.getDrawable()).getBitmap())
									.putExtra("app_name", tempName.getText())
									.putExtra("app_slogan", tempSlogan.getText())
									.putExtra("app_rating", tempRB.getRating())
									.putExtra("app_state", tempState.getText())
									.putExtra(
											"app_bytes",
											adapter.getDatas().get(
													position).iconBytes)
									.putExtra("app_packagename",
											tempPackageName.getText());
							startActivity(intent);
						} catch (ClassCastException e) {
						}
					}
				}
			}
		});
	}
	
	private void initTextTask(){
		processTextTask = new TextTask();
	}
	
	private void initImageTask(ArrayList<ItemInfoViewData> datas){
		processImageTask = new ImageTask(datas);
	}

	private void initPageData() {
		// Posted with a 5 ms delay on the main looper, so it runs after onCreate returns. onClick
		// calls it again to retry, and addListeners replaces the click listener each time.
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// Loads only while the list holds nothing but the footer, so a retry after rows
				// exist does nothing.
				if (mList != null && mList.getCount() <= 1 &&
						adapter.getCount() == 0) {
					initTextTask();
					processTextTask.execute(TURN_NOTHING);
				}
				addListeners();
			}
		}, 5);
	}

	private void addListOnItemClickListener(OnItemClickListener listener) {
		mList.setOnItemClickListener(listener);
	}

	public class TextTask extends AsyncTask<Integer, Void, ResultSet> {

		@Override
		protected void onPreExecute() {
			if (mList != null && mList.getCount() < 2) {
				if (loadingDialog != null && !loadingDialog.isShowing()) {
					loadingDialog.show();
				}
			}
			super.onPreExecute();
		}

		@Override
		protected ResultSet doInBackground(Integer... params) {
			ResultSet rs = null;
			// Expects exactly one argument, the turn mode; anything else yields a null result.
			if (params == null || params.length != 1) {
				return rs;
			}
			rs = processDataSet(params[0]);
			return rs;
		}

		@Override
		protected void onCancelled() {
			// Stops icon loading too, since it would only refresh rows of a cancelled load.
			if (processImageTask != null && processImageTask.getStatus() == AsyncTask.Status.RUNNING) {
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
				// Sent on every completion, whether the load succeeded or not.
				sendBroadcast(new Intent("com.alvonor.mobile.appstore.activity.FOCUSUPDATE"));
				if (!isProcessSuccess || result == null) {
					if (isOutOfMemory) {
						outMemoryAlertDialog.show();
					}
					// Only failures before any next-page request show the error dialog, and never
					// while the activity is finishing.
					if (nextPageRequests == 0 && !isFinishing()) {
						excepAlertDialog.show();
					}
					return;
				}
				currentPageNO = result.curPageNo;
				maxPageNO = result.maxPageNo;
				// A total of 0 pages means an empty ranking: a toast is shown and no rows are
				// added.
				if (maxPageNO == 0) {
					Toast.makeText(
							RankingByFreeActivity.this,
							getString(R.string.nothing_was_found), Toast.LENGTH_SHORT)
							.show();
					return;
				}
				// Rows and apps are appended in the same order, keeping the adapter data and
				// appList index-aligned.
				for (App app : result.tempAppList) {
					ItemInfoViewData aData = new ItemInfoViewData();
					aData.state = GeneralUtil.getAppStateDesc(RankingByFreeActivity.this, app);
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
				// Example: page 3 of 3 removes the footer and stops paging; page 2 of 5 shows the
				// footer and lets onScroll request page 3.
				if (currentPageNO == maxPageNO) {
					mList.removeFooterView(footerView);
					needLoad = false;
				} else {
					footerView.setVisibility(View.VISIBLE);
					needLoad = true;
				}
				// The task gets the adapter's whole list, so it fetches icons for every row, not
				// only the new page.
				initImageTask(adapter.getDatas());
				processImageTask.execute();
				super.onPostExecute(result);
			}catch (OutOfMemoryError e) {
				// Clears the displayed rows and appList with them. If even the dialog cannot be
				// shown, the process is killed.
				try{
					adapter.getDatas().clear();
					appList.clear();
					adapter.notifyDataSetChanged();
					outMemoryAlertDialog.show();
				} catch (OutOfMemoryError e1) {
					android.os.Process.killProcess(android.os.Process.myPid());
					e.printStackTrace();
				}
				return;
			}
		}

	}
	
	public class ImageTask extends AsyncTask<Void, Void, Void>{
		
		/**
		 * Set in doInBackground and read in onPostExecute to choose between a refresh and the
		 * memory dialog.
		 */
		private boolean bOutOfMemoryError = false;
		private ArrayList<ItemInfoViewData> datas;
		
		public ImageTask(ArrayList<ItemInfoViewData> datas){
			this.datas = datas;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if(datas == null)
				return null;
			// The length is taken once, so rows added after the task starts are not covered.
			int len = datas.size();
			if(len > 0){
				for (int i = 0; i < len; i++) {
					try{
						ItemInfoViewData aData = datas.get(i);
						// Rows with a blank image URL are skipped; an IOException leaves that
						// row's icon unchanged and moves on.
						if(aData.imgUrl != null && aData.imgUrl.trim().length() != 0){
							aData.img = new BitmapDrawable(NetworkManager.getPicBitmap("http://appstore.vendor.example/" + aData.imgUrl));
						}
					}catch(IOException e){
						
					} catch(OutOfMemoryError e) {
						// Stops at the first out-of-memory error; icons already fetched stay in
						// place.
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
			if(!bOutOfMemoryError){
				adapter.notifyDataSetChanged();
			}else{
				try
				{
					outMemoryAlertDialog.show();
				}catch (OutOfMemoryError e){
					android.os.Process.killProcess(android.os.Process.myPid());
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
		// totalItemCount includes the footer, so the load starts when the footer comes into view.
		// Example: first visible 10 plus 6 visible equals 16 total, so page currentPageNO + 1 is
		// requested.
		if (needLoad) {
			// A running load blocks a second one, so each page is requested once.
			if (processTextTask == null
					|| processTextTask.getStatus() != AsyncTask.Status.RUNNING) {
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					initTextTask();
					processTextTask.execute(TURN_NEXT);
				}
			}
		}
	}
	
	

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// True during touch and fling; state refreshes then skip notifyDataSetChanged.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING ||
				scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			isListViewScrolling = true;
		} else {
			isListViewScrolling = false;
		}
	}
	
	/**
	 * Acts only on download-complete; update and error broadcasts are received but change nothing.
	 */
	class DownloadStatusReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    	    if("com.alvonor.mobile.appstore.download.complete".equals(action)) {
    	    	new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						Log.i(TAG, "----in DownloadStatusReceiver onPostExecute-----");
						updateListItemStates();
						if (!isListViewScrolling) {
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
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
			"com.alvonor.mobile.appstore.activity.LOADINGDIALOGUPDATE".equals(action);
		}
	}

	/**
	 * Carries the page numbers and the page's apps from doInBackground to onPostExecute.
	 */
	public class ResultSet{
		int curPageNo;
		int maxPageNo;
		ArrayList<App> tempAppList;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which)
		{
		case DialogInterface.BUTTON_POSITIVE:
			// Only the positive button of the load-error dialog retries.
			if(excepAlertDialog == dialog) {
				initPageData();
			}
			break;
		default:
			break;
		}
	}
}
