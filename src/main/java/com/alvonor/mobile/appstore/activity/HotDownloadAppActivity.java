/*
 * Shows a paged list of apps fetched from the network for the two categories passed in the
 * launching intent. The first page is requested shortly after onCreate, and later pages are
 * requested when a scroll reaches the list end. TextTask fetches each page on a background thread
 * through processDataSet and getDataMap, then appends rows on the UI thread, and ImageTask then
 * fills in the icons. appList and the adapter's row list are kept index-aligned. isProcessSuccess
 * and isOutOfMemory are written on the background thread and read in onPostExecute. The download
 * receiver is registered in onStart and unregistered in onStop, and on a completed download it
 * refreshes each row's state.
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

/**
 * Implements the dialog click listener so the retry button of the exception dialog can reload the
 * first page.
 */
public class HotDownloadAppActivity extends Activity implements
		OnScrollListener, OnClickListener {

	private static final String TAG = "HotDownloadAppActivity";

	/**
	 * Becomes true only after a page loads and more pages remain, and it gates onScroll's
	 * next-page request.
	 */
	private boolean needLoad = false;

	private ListView mList;

	/**
	 * Set by onScrollStateChanged; while it is true, state refreshes skip notifyDataSetChanged.
	 */
	private boolean isListViewScrolling = false;

	/**
	 * Counted up in getDataMap for each TURN_NEXT request, even one that fails. Once it is
	 * nonzero, failures no longer show the exception dialog.
	 */
	private int nextPageRequests = 0;

	private ArrayList<App> appList;

	private AppListAdapter adapter;

	private TextTask processTextTask;

	private ImageTask processImageTask;

	private View footerView;

	/**
	 * Written by processDataSet and readPageNumbers on the background thread, and read by
	 * TextTask.onPostExecute.
	 */
	private boolean isProcessSuccess;

	/**
	 * Set by processDataSet when it runs out of memory; TextTask.onPostExecute then shows the
	 * memory dialog on the UI thread.
	 */
	private boolean isOutOfMemory;

	/**
	 * Makes getDataMap request the page after currentPageNO, while TURN_NOTHING requests
	 * currentPageNO itself.
	 */
	protected static final int TURN_NEXT = 1;

	private static final int TURN_NOTHING = 3;

	/**
	 * Starts at 0 and afterwards holds the page_no of the last successful response.
	 */
	protected int currentPageNO;

	private int maxPageNO;

	/**
	 * Row position of the last click, with -1 meaning none; onRestart restores the scroll to it
	 * and updateListItemStates marks it selected.
	 */
	public int selectedindex = -1;

	public int selectedtop = 0;

	protected ProgressDialog loadingDialog;

	/**
	 * Raw response of the last request; readPageNumbers reads it, and it is nulled once the page
	 * numbers are taken.
	 */
	private HashMap<String, Object> dataMap;

	private AppContentProvider provider;

	private AlertDialog excepAlertDialog;

	private AlertDialog outMemoryAlertDialog;

	/**
	 * Page size sent with every request, read from a resource in onCreate.
	 */
	protected static int maxItemsOfPage;

	private DownloadStatusReceiver downloadReceiver;

	private IntentFilter downloadFilter;

	/**
	 * Category values read from the launching intent's extras and sent with every request.
	 */
	protected String loadCat1;
	protected String loadCat2;

	/**
	 * Reads at most 255 chars of nettraffic.dat from the app's files directory. It returns null if
	 * the file is absent or the read throws, and an empty string if the file is empty, because
	 * Math.max turns read's -1 into a length of 0.
	 */
	public String readSettings(Context context) {
		String settings = null;
		String FILENAME = "nettraffic.dat";
		String filePath = context.getFilesDir().getPath().toString()
				+ "/nettraffic.dat";
		File file = new File(filePath);
		if (file.exists()) {
			InputStreamReader isr = null;
			char[] inputBuffer = new char[255];
			FileInputStream fIn = null;
			try {
				fIn = openFileInput(FILENAME);
				isr = new InputStreamReader(fIn);
				settings = new String(inputBuffer, 0, Math.max(0, isr.read(inputBuffer)));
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
		return settings;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The order is needed: dialogs, page size and appList must exist before any task runs, and
	 * mList must exist before setAdapter binds it. The footer is added before setAdapter, which
	 * older ListView versions require. initPageData comes last so the first load sees a bound,
	 * empty list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_content);
		AppStoreApplication.getInstance().addActivity(this);
		provider = AppContentProvider.getInstance(this);
		initDialog();
		maxItemsOfPage = getResources().getInteger(
				R.integer.hot_activity_max_item_num);
		appList = new ArrayList<App>(20);
		// The CMWAP value is kept in NetworkManager, and processDataSet clears it after an
		// IOException to retry without the proxy.
		String isWap = GeneralUtil.isCMWAP(this);
		NetworkManager.setCMWAP(isWap);
		initUIComponent();
		initReceiver();
		readIntentExtras();
		setAdapter();
		initPageData();

	}

	/**
	 * Builds the receiver and filter once so onStart and onStop register and unregister the same
	 * pair. Only the complete action causes any work in the receiver.
	 */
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
		registerReceiver(downloadReceiver, downloadFilter);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// getCount includes the footer, so a count of at most 1 with an empty adapter means no
		// page was ever loaded.
		if (mList != null) {
			if (mList.getCount() <= 1 && adapter.getCount() == 0) {
				// A first load still running is left to finish, so its page is not added twice.
				if (processTextTask == null || processTextTask.getStatus() != Status.RUNNING) {
					initTextTask();
					processTextTask.execute(TURN_NOTHING);
				}
			} else {
				// update the component state
				// when the component state change;
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						return null;
					}

					/**
					 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
					 */
					@Override
					protected void onPostExecute(Void result) {
						// The states are updated on the UI thread, which alone changes the row lists.
						updateListItemStates();
						if (!isListViewScrolling && adapter != null) {
							adapter.notifyDataSetChanged();
						}
						super.onPostExecute(result);
					}

				}.execute();

				mList.requestFocus();
				// Restores the row that was clicked before the detail screen opened, at its old
				// pixel offset.
				mList.setSelectionFromTop(selectedindex, selectedtop);

			}
		}
	}

	/**
	 * Dismissing the dialogs while stopped keeps them from staying attached to a window that is no
	 * longer shown. Unregistering balances the registration in onStart.
	 */
	@Override
	protected void onStop() {
		if (loadingDialog != null) {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}
		if (excepAlertDialog != null) {
			if (excepAlertDialog.isShowing()) {
				excepAlertDialog.dismiss();
			}
		}
		unregisterReceiver(downloadReceiver);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (processTextTask != null) {
			if (processTextTask.getStatus() == Status.RUNNING) {
				// cancel(false) lets doInBackground finish, but onCancelled runs instead of
				// onPostExecute, so no rows are added after destroy. Tasks that are not running
				// are left as they are.
				processTextTask.cancel(false);
				processTextTask = null;
			}
		}

		if (processImageTask != null) {
			if (processImageTask.getStatus() == Status.RUNNING) {
				processImageTask.cancel(false);
				processImageTask = null;
			}
		}
		dataMap = null;
		super.onDestroy();
	}

	private void initDialog() {
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getString(R.string.progress_bar_dialog_mes));
		loadingDialog.setCancelable(true);
		// Passing this as the listener routes the dialog's buttons to onClick.
		excepAlertDialog = AlertDialogFactory.buildAlertDialog(this, this);
		outMemoryAlertDialog = AlertDialogFactory.buildOutMemoryErrDialog(this);
	}

	private void initUIComponent() {
		mList = (ListView) findViewById(R.id.hot_list);
		mList.setOnScrollListener(this);
		mList.setFooterDividersEnabled(false);

		footerView = new AppListLoadingItem(this);

		// the footer view stays hidden until the first page of data is loaded
		footerView.setVisibility(View.GONE);
		mList.addFooterView(footerView);
	}

	// load the CAT value from the parent intent
	private boolean readIntentExtras() {
		// Expects the launching intent to carry extras, because getExtras is dereferenced
		// directly. The result is true only when both categories are present.
		boolean isSettingRight = false;
		Bundle bundle = this.getIntent().getExtras();
		loadCat1 = bundle.getString("loadCat1");
		loadCat2 = bundle.getString("loadCat2");
		if ((loadCat1 != null) && (loadCat2 != null)) {
			isSettingRight = true;
		}
		return isSettingRight;
	}

	private void setAdapter() {
		// An existing adapter is reused, so its rows survive a repeated call.
		if (adapter == null) {
			ArrayList<ItemInfoViewData> displayDatas = new ArrayList<ItemInfoViewData>();
			adapter = new AppListAdapter(this, displayDatas);
		}
		if (mList != null) {
			mList.setAdapter(adapter);
		}
	}

	/**
	 * Runs on the TextTask background thread. Every failure returns null. isProcessSuccess is
	 * false for every failure except OutOfMemoryError, which leaves it true and sets isOutOfMemory
	 * instead.
	 */
	private ResultSet processDataSet(int turnMode) {
		ArrayList<App> tempAppList = null;
		ResultSet result = null;

		// Both flags are reset at the start of each load, so onPostExecute only sees the outcome
		// of this call.
		isProcessSuccess = true;
		isOutOfMemory = false;
		try {
			dataMap = getDataMap(turnMode);
		} catch (IOException e) {
			Log.e(TAG + ".java", "processDataSet()", e);
			// With no proxy set, an IOException fails at once. Otherwise the proxy is cleared, and
			// the clearing stays for later loads, before one retry.
			if (NetworkManager.getCMWAP() == null) {
				isProcessSuccess = false;
				return result;
			} else {
				// retry once without the CMWAP proxy
				NetworkManager.setCMWAP(null);
				try {
					dataMap = getDataMap(turnMode);
				} catch (IOException e1) {
					Log.e(TAG + ".java", "processDataSet()", e1);
					isProcessSuccess = false;
					return result;
				} catch (JSONException e1) {
					Log.e(TAG + ".java", "processDataSet()", e1);
					isProcessSuccess = false;
					return result;
				}
			}
		} catch (JSONException e) {
			Log.e(TAG + ".java", "processDataSet()", e);
			isProcessSuccess = false;
			return result;
		} catch (OutOfMemoryError e) {
			Log.d(TAG, "Total memory is " + Runtime.getRuntime().totalMemory()
					+ ", free memory is " + Runtime.getRuntime().freeMemory());
			System.gc();
			isOutOfMemory = true;
			return result;
		}

		// A null or empty map counts as a failure just like a request that reports no success.
		if (dataMap == null || dataMap.size() == 0) {
			isProcessSuccess = false;
		} else {
			Boolean isSuccess = (Boolean) dataMap
					.get("reqsuccess");
			if (isSuccess) {
				tempAppList = (ArrayList<App>) dataMap
						.get("app_list");
				if (tempAppList == null) {
					isProcessSuccess = false;
				} else {
					// After readPageNumbers runs, [0] holds page_no and [1] holds total_page from
					// the response. Both stay 0 if either value has the wrong type.
					int pageElement[] = new int[2];
					readPageNumbers(pageElement);
					// Nulled only after readPageNumbers, which reads the field and not a
					// parameter.
					dataMap = null;
					result = new ResultSet();
					result.curPageNo = pageElement[0];
					result.maxPageNo = pageElement[1];
					result.tempAppList = tempAppList;
				}
			} else {
				isProcessSuccess = false;
			}
		}
		return result;
	}

	/**
	 * Runs on the UI thread. Assumes adapter data and appList are index-aligned, since both are
	 * appended together in TextTask.onPostExecute and cleared together on its memory error. The
	 * state changes only where the pids match. Only the item at selectedindex stays selected.
	 */
	private void updateListItemStates() {
		if (appList != null) {
			final int LENGTH = appList.size();
			final ArrayList<ItemInfoViewData> datas = adapter.getDatas();
			for (int i = 0; i < LENGTH; i++) {
				final App app = appList.get(i);
				final ItemInfoViewData newItem = datas.get(i);

				// compare by pid
				if (newItem.pid.equals(app.getPid())) {
					newItem.state = GeneralUtil.getDownloadStateDesc(this, provider,
							app);
				}

				newItem.isSelected = false;

				// Each other row's flag was cleared above, so at most one row ends up selected.
				if (i == selectedindex) {
					newItem.isSelected = true;
				}
			}
		}
	}

	/**
	 * Example: with currentPageNO 2, TURN_NEXT requests page 3 and increments nextPageRequests,
	 * while TURN_NOTHING requests page 2. Since currentPageNO starts at 0, the first load asks for
	 * page 0. The parent activity is passed as the context.
	 */
	protected HashMap<String, Object> getDataMap(int turnMode)
			throws IOException, JSONException {
		int pageIndex = currentPageNO;
		if (turnMode == TURN_NEXT) {
			nextPageRequests++;
			pageIndex++;
		}
		return NetworkManager.getAppMotoPicks(getParent(), loadCat1, loadCat2,
				"yes", "" + maxItemsOfPage, pageIndex + "",
				ConstantValues.SORT_TYPE[1]);
	}

	/**
	 * A value of the wrong type leaves both entries at 0 and marks the load failed.
	 */
	private void readPageNumbers(int pageElement[]) {
		try {
			pageElement[0] = ((Integer) dataMap
					.get("page_no")).intValue();
			pageElement[1] = ((Integer) dataMap
					.get("total_page")).intValue();
		} catch (ClassCastException e) {
			isProcessSuccess = false;
		}
	}

	private void addListeners() {
		addListOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions beyond the row list, such as the footer's, are ignored.
				if (position < 0 || position >= adapter.getDatas().size()) {
					return;
				}
				Intent intent = new Intent(HotDownloadAppActivity.this,
						AppDetailActivity.class);

				if (view != null) {
					// Saves the position and top offset so onRestart can scroll back to this row.
					selectedindex = position;

					ItemInfoView aView = (ItemInfoView) view;
					aView.requestFocus();
					selectedtop = aView.getTop();
					intent.putExtra("IMAGE_URL",
							adapter.getDatas().get(position).imgUrl);

					// The detail screen gets the row's values as currently displayed, including
					// its icon bitmap and the text of its state label.
					intent.putExtra("app_pid", adapter.getDatas().get(position).pid)
							.putExtra("app_bitmap",
									((BitmapDrawable) aView.getMAppImage()
											.getDrawable()).getBitmap())
							.putExtra("app_name", aView.getMAppName().getText())
							.putExtra("app_slogan", aView.getMAppSlogan().getText())
							.putExtra("app_rating", aView.getMAppStar()
									.getRating())
							.putExtra("app_state", aView.getMAppState().getText())
							.putExtra("app_bytes",
									adapter.getDatas().get(position).iconBytes)
							.putExtra("app_packagename",
									aView.getMAppPackageName().getText());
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

	/**
	 * Posted to the main looper with a short delay so the first load starts after onCreate
	 * returns. It also runs from the dialog's retry button, and then the list count check keeps
	 * already loaded rows from being fetched again. Each call sets a new click listener, which
	 * replaces the previous one.
	 */
	private void initPageData() {
		new Handler(getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {
				// process data
				if (mList != null) {
					if (mList.getCount() <= 1 && adapter.getCount() == 0) {
						initTextTask();
						processTextTask.execute(TURN_NOTHING);
					}
				}
				// add listener events
				addListeners();
			}

		}, 5L);
	}

	private void addListOnItemClickListener(OnItemClickListener onItemClickListener) {
		mList.setOnItemClickListener(onItemClickListener);
	}

	/**
	 * Example: with 5 rows visible starting at row 6 of 11, 6 + 5 equals 11, so the next page is
	 * requested. The footer counts in the total, so the request fires when the footer comes into
	 * view.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// load the next page once the end of the list is reached
		if (needLoad
				&& (processTextTask == null || processTextTask.getStatus() != Status.RUNNING)
				&& (firstVisibleItem + visibleItemCount == totalItemCount)) {
			initTextTask();
			processTextTask.execute(TURN_NEXT);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fling and touch scroll count as scrolling, and the idle state ends it.
		if (scrollState == OnScrollListener.SCROLL_STATE_FLING
				|| scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			isListViewScrolling = true;
		} else {
			isListViewScrolling = false;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (HotDownloadAppActivity.this.excepAlertDialog == dialog) {
			// The negative button needs no action since the dialog closes itself.
			if (which == AlertDialog.BUTTON_NEGATIVE) {
			} else if (which == AlertDialog.BUTTON_POSITIVE) {
				initPageData();
			}
		}
	}

	/**
	 * Fetches icons into the row objects it is given, which is the adapter's own list. Each page
	 * load therefore walks every row from the first, and any row with a URL gets its icon fetched
	 * again.
	 */
	private class ImageTask extends AsyncTask<Void, Void, Void> {

		private boolean bOutOfMemoryError = false;

		private ArrayList<ItemInfoViewData> datas;

		public ImageTask(ArrayList<ItemInfoViewData> datas) {
			this.datas = datas;
		}

		@Override
		protected Void doInBackground(Void... params) {

			if (datas != null) {
				// The length is taken once, so rows added while the loop runs are not visited.
				final int len = datas.size();
				if (len > 0) {
					for (int i = 0; i < len; i++) {
						try {
							final ItemInfoViewData aData = datas.get(i);
							if (aData.imgUrl != null
									&& aData.imgUrl.trim().length() != 0) {
								aData.img = new BitmapDrawable(NetworkManager
										.getPicBitmap("http://appstore.example/" + aData.imgUrl));
							}
						} catch (IOException e) {

						} catch (OutOfMemoryError e) {
							// Memory exhaustion stops the loop for all remaining rows, and
							// onPostExecute then shows the memory dialog.
							bOutOfMemoryError = true;
							System.gc();
							return null;
						}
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
					// If even showing the dialog runs out of memory, the process is killed.
					android.os.Process.killProcess(android.os.Process.myPid());
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Takes one Integer turn mode and returns null for any other parameter count.
	 */
	private class TextTask extends AsyncTask<Integer, Void, ResultSet> {

		@Override
		protected void onPreExecute() {
			if (mList != null) {
				// Fewer than 2 rows means only the footer is present, so the blocking dialog
				// appears on the first load but not while paging.
				if (mList.getCount() < 2) {
					if (loadingDialog != null) {
						if (!loadingDialog.isShowing()) {
							loadingDialog.show();
						}
					}
				}
			}
			super.onPreExecute();
		}

		@Override
		protected ResultSet doInBackground(Integer... params) {
			ResultSet set = null;
			if (params != null && params.length == 1) {
				// set the result after process the json object
				set = processDataSet(params[0]);
			}
			return set;
		}

		@Override
		protected void onCancelled() {
			// Stops any icon fetch still running, so it does not outlive a cancelled page load.
			if (processImageTask != null
					&& processImageTask.getStatus() == Status.RUNNING) {
				processImageTask.cancel(false);
			}

			if (loadingDialog != null) {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(ResultSet result) {
			try {
				if (loadingDialog != null) {
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
				}
				sendBroadcast(new Intent(
						"com.alvonor.mobile.appstore.activity.FOCUSUPDATE"));
				if (!isProcessSuccess || result == null) {
					// Memory exhaustion leaves isProcessSuccess true but returns a null result, so
					// it enters this branch through the null check.
					if (isOutOfMemory) {
						outMemoryAlertDialog.show();
					}
					// After the first paging request, a failure is silent; needLoad stays as it
					// was, so a later scroll can request the page again.
					if (nextPageRequests == 0 && !isFinishing()) {
						if (!excepAlertDialog.isShowing()) {
							excepAlertDialog.show();
						}
					}
				} else {
					currentPageNO = result.curPageNo;
					maxPageNO = result.maxPageNo;
					// A total of 0 pages means nothing matched, so no rows and no footer change
					// follow.
					if (maxPageNO == 0) {
						Toast.makeText(HotDownloadAppActivity.this,
								getString(R.string.nothing_was_found), Toast.LENGTH_SHORT)
								.show();
					} else {
						// process the result set
						ItemInfoViewData aData;
						for (App app : result.tempAppList) {
							aData = new ItemInfoViewData();
							aData.state = GeneralUtil.getAppStateDesc(
									HotDownloadAppActivity.this, app);
							aData.name = app.getName();
							aData.slogan = app.getSlogan();
							aData.rating = app.getRate();
							aData.imgUrl = app.getLogoUrl();
							aData.pid = app.getPid();
							aData.packageName = app.getPackageName();
							adapter.getDatas().add(aData);
						}
						// Rows and apps are appended in the same order, which keeps the index
						// alignment that updateListItemStates needs.
						appList.addAll(result.tempAppList);
						adapter.notifyDataSetChanged();

						// Example: loading page 3 of 3 removes the footer and stops further
						// paging.
						if (currentPageNO == maxPageNO) {
							mList.removeFooterView(footerView);
							needLoad = false;
						} else {
							footerView.setVisibility(View.VISIBLE);

							// more pages remain, allow loading on scroll
							needLoad = true;
						}

						// download and show the icon of each App
						initImageTask(adapter.getDatas());
						processImageTask.execute();
					}
				}
				super.onPostExecute(result);
			} catch (OutOfMemoryError e) {
				try {
					// Both lists are cleared together so they stay index-aligned.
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
	 * Carries a page's numbers and apps from the background thread to onPostExecute.
	 */
	private class ResultSet {
		int curPageNo;
		int maxPageNo;
		ArrayList<App> tempAppList;
	}

	class DownloadStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// The update and error actions pass the filter but cause no work here.
			if ("com.alvonor.mobile.appstore.download.complete".equals(action)) {
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						updateListItemStates();
						if (!isListViewScrolling && adapter != null) {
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
			final String action = intent.getAction();
			"com.alvonor.mobile.appstore.activity.LOADINGDIALOGUPDATE".equals(action);
		}
	}

}
