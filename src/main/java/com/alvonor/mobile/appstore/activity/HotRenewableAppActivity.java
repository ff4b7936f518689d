/*
 * Shows a paged list of apps fetched from the network, with each row's state label kept in step
 * with local download and install records. TextTask runs processDataSet in the background.
 * processDataSet calls getDataMap, which first rebuilds the installed-package string through
 * listInstalledPackages, and wraps the reply in a ResultSet. Its onPostExecute appends rows to the
 * adapter and to appList in the same order, then starts ImageTask to fill in icons. onScroll asks
 * for the next page once the last row is visible and needLoad is set. A download-complete
 * broadcast or a restart recomputes row states through updateListItemStates.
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
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.alvonor.mobile.appstore.App;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.network.NetworkManager;
import com.alvonor.mobile.appstore.provider.AppContentProvider;
import com.alvonor.mobile.appstore.view.AlertDialogFactory;
import com.alvonor.mobile.appstore.view.AppListLoadingItem;
import com.alvonor.mobile.appstore.view.ItemInfoView;
import com.alvonor.mobile.appstore.view.util.AppListAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Acts as its own listener for the retry dialog's buttons and for the list's scroll events.
 */
public class HotRenewableAppActivity extends Activity implements
		DialogInterface.OnClickListener, AbsListView.OnScrollListener
{
	private static final String TAG = "HotRenewableAppActivity";
	/**
	 * TURN_NEXT makes getDataMap request currentPageNO + 1; any other value, such as
	 * TURN_NOTHING, requests currentPageNO again.
	 */
	protected static final int TURN_NEXT = 1;
	private static final int TURN_NOTHING = 3;
	String appname = null;
	protected int currentPageNO;
	private int maxPageNO;
	/**
	 * Written by processDataSet on the worker thread and read in TextTask.onPostExecute; when it
	 * is false, no rows are added.
	 */
	private boolean isProcessSuccess;
	/**
	 * Set by processDataSet when memory runs out; TextTask.onPostExecute then shows the memory
	 * dialog on the UI thread.
	 */
	private boolean isOutOfMemory;
	/**
	 * True while pages remain after the last loaded one; onScroll starts a new fetch only when it
	 * is set.
	 */
	private boolean needLoad = false;
	private AlertDialog excepAlertDialog;
	private AlertDialog outMemoryAlertDialog;
	protected ProgressDialog loadingDialog;
	private TextTask processTextTask;
	private ImageTask processImageTask;
	/**
	 * Static, so every instance shares it; it is read from resources in onCreate.
	 */
	protected static int maxItemsOfPage;
	protected String loadCat1;
	protected String loadCat2;

	/**
	 * Kept parallel to adapter.getDatas(), so index i in both lists refers to the same app;
	 * updateListItemStates pairs them by position.
	 */
	private ArrayList<App> appList;
	private HashMap<String, Object> dataMap;
	private AppContentProvider provider;
	private View footerView;
	private ListView mList;
	private AppListAdapter adapter;
	/**
	 * Set by onScrollStateChanged while the user touches or flings the list; refreshes started by
	 * broadcasts or restarts skip notifyDataSetChanged during that time.
	 */
	private boolean isListViewScrolling = false;
	/**
	 * Counts next-page requests. The error dialog appears only while it is still zero, so a failed
	 * first load offers a retry and a failed later page shows nothing.
	 */
	private int nextPageRequests = 0;
	private DownloadStatusReceiver downloadReceiver;
	private IntentFilter downloadFilter;
	/**
	 * Registered in onStart with complete, update and error actions. Only the complete action does
	 * any work: it recomputes row states and then refreshes the list.
	 */
	class DownloadStatusReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.alvonor.mobile.appstore.download.complete".equals(action))
			{
				// updateListItemStates runs in onPostExecute, on the UI thread, which alone changes
				// the row lists.
				new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected Void doInBackground(Void... params)
					{
						return null;
					}
					@Override
					protected void onPostExecute(Void result)
					{
						updateListItemStates();
						if (!isListViewScrolling && adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
						super.onPostExecute(result);
					}
				}.execute();
			}
		}
	}

	/**
	 * 装载页面
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_update_activity);
		provider = AppContentProvider.getInstance(this);
		// The dialogs must exist before any TextTask runs, because its callbacks show them.
		initDialog();
		maxItemsOfPage = getResources().getInteger(
				R.integer.hot_activity_max_item_num);
		appList = new ArrayList<App>(20);
		// mList must exist before setAdapter attaches the adapter to it. initPageData runs last so
		// the first fetch finds the list and adapter in place.
		initUIComponent();
		initReceiver();
		setAdapter();
		initPageData();
	}

	private void initReceiver()
	{
		downloadReceiver = new DownloadStatusReceiver();
		downloadFilter = new IntentFilter();
		downloadFilter.addAction("com.alvonor.mobile.appstore.download.complete");
		downloadFilter.addAction("com.alvonor.mobile.appstore.download.update");
		downloadFilter.addAction("com.alvonor.mobile.appstore.download.error");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Paired with unregisterReceiver in onStop, so broadcasts are handled only between onStart
		// and onStop.
		registerReceiver(downloadReceiver, downloadFilter);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// A count of 1 or less means the list holds at most the footer row, and an empty adapter
		// means nothing has loaded yet, so the current page is fetched again. Otherwise only the
		// states of the existing rows are refreshed.
		if (mList != null && mList.getCount() <= 1
				&& adapter.getCount() == 0)
		{
			// A first load still running is left to finish, so its page is not added twice.
			if (processTextTask == null || processTextTask.getStatus() != AsyncTask.Status.RUNNING)
			{
				initTextTask();
				// TURN_NOTHING keeps currentPageNO, which stays 0 until a page has loaded.
				processTextTask.execute(TURN_NOTHING);
			}
		}
		else 
		{
			new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... params)
				{
					return null;
				}
				@Override
				protected void onPostExecute(Void result)
				{
					updateListItemStates();
					if (!isListViewScrolling && adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					super.onPostExecute(result);
				}
			}.execute();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	    // Search intents delivered here are forwarded to SearchActivity, with the query under the
	    // key "value"; all other intents are ignored.
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	    		Intent searchIntent = new Intent(getBaseContext(), SearchActivity.class);
	    		searchIntent.setAction(Intent.ACTION_SEARCH);
	    		Bundle bundle = new Bundle();
	    		bundle.putString("value", intent.getStringExtra("query"));
	    		searchIntent.putExtras(bundle);
	    		startActivity(searchIntent);
	    }
	}

	@Override
	protected void onStop()
	{
		if (loadingDialog != null && loadingDialog.isShowing())
		{
			loadingDialog.dismiss();
		}
		if (excepAlertDialog != null && excepAlertDialog.isShowing())
		{
			excepAlertDialog.dismiss();
		}
		// Matches the registration in onStart; the open dialogs are dismissed first, while leaving
		// the screen.
		unregisterReceiver(downloadReceiver);
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// Only running tasks are cancelled, with cancel(false), so a network call already in
		// progress is not interrupted. TextTask.onCancelled then also stops the image task and
		// dismisses the loading dialog.
		if (processTextTask != null
				&& processTextTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			processTextTask.cancel(false);
			processTextTask = null;
		}
		if (processImageTask != null
				&& processImageTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			processImageTask.cancel(false);
			processImageTask = null;
		}
		dataMap = null;
		super.onDestroy();
	}

	private void initDialog()
	{
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getString(R.string.progress_bar_dialog_mes));
		loadingDialog.setCancelable(true);
		// Both buttons call this activity's onClick. The key listener returns true for every key,
		// so any key pressed while the dialog is open, back included, finishes the activity.
		excepAlertDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.network_error_dialog_title))
				.setMessage(getString(R.string.be_ready_to_reload))
				.setPositiveButton(getString(R.string.btn_retry), this)
				.setNegativeButton(getString(R.string.btn_cancel), this)
				.setCancelable(true).setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event)
					{
						finish();
						return true;
					}
				}).create();
		outMemoryAlertDialog = AlertDialogFactory.buildOutMemoryErrDialog(this);
	}

	private void initUIComponent()
	{
		mList = (ListView) findViewById(R.id.search_list);
		mList.setOnScrollListener(this);
		// The loading footer stays hidden until onPostExecute finds more pages. It is always part
		// of the list, so mList.getCount() is 1 while no data is loaded, which onRestart and
		// onPreExecute test.
		footerView = new AppListLoadingItem(this);
		footerView.setVisibility(View.GONE);
		mList.addFooterView(footerView);
	}

	private void setAdapter()
	{
		// Built once over an empty list; rows are later added through getDatas().add.
		if (adapter == null)
		{
			ArrayList<ItemInfoView.ItemInfoViewData> displayDatas = new ArrayList<ItemInfoView.ItemInfoViewData>();
			adapter = new AppListAdapter(HotRenewableAppActivity.this, displayDatas);
		}
		if (mList != null)
		{
			mList.setAdapter(adapter);
		}
	}

	/**
	 * Runs on the TextTask worker thread. It returns null on a network, JSON, memory or
	 * reply-content failure, and otherwise a ResultSet holding the page numbers and the fetched
	 * apps.
	 */
	private ResultSet processDataSet(int turnMode)
	{
		ResultSet resultSet = null;
		isProcessSuccess = true;
		isOutOfMemory = false;
		try
		{
			dataMap = getDataMap(turnMode);
		} catch (IOException e)
		{
			Log.e("HotRenewableAppActivity.java", "processDataSet()", e);
			/** 以下为判断是否是CMWAP的 **/
			if (NetworkManager.getCMWAP() == null)
			{
				isProcessSuccess = false;
				return resultSet;
			} else
			{
				NetworkManager.setCMWAP(null);
				try
				{
					dataMap = getDataMap(turnMode);
				} catch (IOException e1)
				{
					Log.e("SearchActivity.java", "processDataSet()", e1);
					isProcessSuccess = false;
					return resultSet;
				} catch (JSONException e1)
				{
					Log.e("SearchActivity.java", "processDataSet()", e1);
					isProcessSuccess = false;
					return resultSet;
				}
			}
			/** 以上为判断是否是CMWAP的 **/
		} catch (JSONException e)
		{
			Log.e("SearchActivity.java", "processDataSet()", e);
			isProcessSuccess = false;
			return resultSet;
		} catch (OutOfMemoryError e)
		{
			Log.i("HotRenewableAppActivity",
					"Total memory is " + Runtime.getRuntime().totalMemory()
							+ ", free memory is "
							+ Runtime.getRuntime().freeMemory());
			System.gc();
			isOutOfMemory = true;
			return resultSet;
		}
		// The reply must carry a true reqsuccess flag and an app_list before any result is built.
		if (dataMap == null || dataMap.size() == 0
				|| !(Boolean) dataMap.get("reqsuccess"))
		{
			isProcessSuccess = false;
			return resultSet;
		}
		@SuppressWarnings("unchecked")
		ArrayList<App> tempAppList = (ArrayList<App>) dataMap.get("app_list");
		if (tempAppList == null)
		{
			isProcessSuccess = false;
			return resultSet;
		}
		int[] pageElements = new int[2]; // 保存页面的页号，总页数，
		// Must run before dataMap is cleared, since it reads page_no and total_page from it. If
		// either value is not an Integer, it sets isProcessSuccess to false; a ResultSet is still
		// returned, but onPostExecute discards it.
		readPageNumbers(pageElements);
		dataMap = null;
		resultSet = new ResultSet();
		resultSet.curPageNo = pageElements[0];
		resultSet.maxPageNo = pageElements[1];
		resultSet.tempAppList = tempAppList;
		return resultSet;
	}
	/**
	 * Pairs appList and the adapter rows by index. Where the pids match, it sets the rating and a
	 * state label from the provider's download status. An installed app is marked for update only
	 * if its local version is lower than the fetched one: local 3 against fetched 5 marks it,
	 * while 5 against 5 leaves the label as it was. A downloaded app is marked installable only if
	 * its file still exists.
	 */
	private void updateListItemStates()
	{
		if(appList != null)
		{
			int LENGTH = appList.size();
			App app;
			ItemInfoView.ItemInfoViewData newItem;
			ArrayList<ItemInfoView.ItemInfoViewData> datas = adapter.getDatas();
			for (int i = 0; i < LENGTH; i++)
			{
				app = appList.get(i);
				
				newItem = datas.get(i);
				// A row whose pid differs from the app at the same index is left unchanged.
				if (newItem.pid.equals(app.getPid())) 
				{
					newItem.starNums = app.getRate();
					int appStatus = provider.getDownloadStatus(newItem.pid);
					if(appStatus == 6) // installed
					{
						int versionNum = provider.getCurrAppVersion(newItem.pid);
						int versionNumFromNet = app.getVersion();
						//如果本地版本小于网络版本，则标记更新
						if(versionNum < versionNumFromNet)
							newItem.state = getResources().getString(R.string.update_item_state_str);
					}
					else if(appStatus == 3) // downloaded
					{
						String path = provider.getInstallingAppLocalPath(newItem.pid);
						File file = new File(path);
						if(file.exists())
							newItem.state = getResources().getString(R.string.may_install_item_state_str);
					}
					else if (appStatus == 1) // downloading
					{
						newItem.state = getResources().getString(R.string.begain_downloading);
					}else
					{
						// Any status other than the three above gets the update label.
						newItem.state = getResources().getString(R.string.update_item_state_str);
					}
				}
			}
		}
		
	}
	/**
	 * Carries one fetched page from doInBackground to onPostExecute.
	 */
	private class ResultSet
	{
		int curPageNo;
		int maxPageNo;
		ArrayList<App> tempAppList;
	}

	/**
	 * 从互联网上获取数据
	 * 
	 * @throws IOException
	 * @throws JSONException
	 */
	protected HashMap<String, Object> getDataMap(int turnMode)
			throws IOException, JSONException
	{
		// Example: with currentPageNO 2, TURN_NEXT requests page 3 and increments
		// nextPageRequests, while any other mode requests page 2 again.
		int page = 0;
		if (turnMode == TURN_NEXT) // 获取下一页的数据
		{
			++nextPageRequests;
			page = currentPageNO + 1;
		} else
		{
			page = currentPageNO;
		}
		// Rebuilds packageList, which is passed as the last request argument, so it must run
		// before the request.
		listInstalledPackages();
		return NetworkManager.getAppManage(this, loadCat1, loadCat2, "yes",
				"100", page + "", packageList.toString());
	}
	/**
	 * Holds one "packageName,versionName,versionCode|" entry per non-system package, rebuilt on
	 * every fetch.
	 */
	private StringBuilder packageList;

	/**
	 * 读取页号和总页数
	 * 
	 * @param pageEle
	 */
	private void readPageNumbers(int[] pageEle)
	{
		try
		{
			pageEle[0] = (Integer) dataMap.get("page_no");
			pageEle[1] = (Integer) dataMap.get("total_page");
		} catch (ClassCastException e)
		{
			// 页码无法转化为Integer则不处理后续操作
			isProcessSuccess = false;
		}
	}

	private void addListeners()
	{
		addListOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				// Positions outside the data list, such as the footer row whose position equals
				// the data size, are ignored.
				if (position >= 0 && position < adapter.getDatas().size())
				{
					Intent intent = new Intent(HotRenewableAppActivity.this,
							AppDetailActivity.class);
					if (view != null)
					{
						// Name, slogan, rating, state, package and downloads are read back from
						// the clicked row view; the URL, pid and icon bytes come from the adapter
						// data at the same position.
						ItemInfoView aView = (ItemInfoView) view;
						intent.putExtra("IMAGE_URL", adapter.getDatas().get(position).imgUrl)
						.putExtra("app_pid", adapter.getDatas().get(position).pid)
						.putExtra("app_bitmap", ((BitmapDrawable) aView.getMAppImage().getDrawable()).getBitmap())
						.putExtra("app_name", aView.getMAppName().getText())
						.putExtra("app_slogan", aView.getMAppSlogan().getText())
						.putExtra("app_rating", aView.getMAppStar().getRating())
						.putExtra("app_state", aView.getMAppState().getText())
						.putExtra("app_bytes", adapter.getDatas().get(position).iconBytes)
						.putExtra("app_packagename", aView.getMAppPackageName().getText())
						.putExtra("app_downloads", aView.getMAppDownloads().getText());
						startActivity(intent);
					}
				}
			}
		});
	}

	private void initTextTask()
	{
		processTextTask = new TextTask();
	}

	private class TextTask extends AsyncTask<Integer, Void, ResultSet>
	{
		@Override
		protected void onPreExecute()
		{
			// A count below 2 means only the footer is present, so the loading dialog appears for
			// the first page only; later pages rely on the visible footer.
			if (mList != null && mList.getCount() < 2
					&& loadingDialog != null && !loadingDialog.isShowing())
			{
				loadingDialog.show();
			}
			super.onPreExecute();
		}
		@Override
		protected ResultSet doInBackground(Integer... params)
		{
			// Exactly one turn mode is expected; any other argument count yields a null result.
			return (params != null && params.length == 1) ? processDataSet(params[0]) : null;
		}
		@Override
		protected void onCancelled()
		{
			if (processImageTask != null && processImageTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				processImageTask.cancel(false);
			}
			if (loadingDialog != null && loadingDialog.isShowing())
			{
				loadingDialog.dismiss();
			}
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(ResultSet result)
		{
			try{
				if(loadingDialog != null && loadingDialog.isShowing())
					loadingDialog.dismiss();
				
				// Sent after every load, whether it succeeded or not.
				sendBroadcast(new Intent("com.alvonor.mobile.appstore.activity.FOCUSUPDATE"));
				if (isProcessSuccess && result != null)
				{
					currentPageNO = result.curPageNo;
					maxPageNO = result.maxPageNo;
					// A maxPageNO of 0 means the server reported no pages, so a toast is shown
					// instead of rows.
					if (maxPageNO != 0)
					{
						ItemInfoView.ItemInfoViewData aData = null;
						for (App app : result.tempAppList)
						{
							aData = new ItemInfoView.ItemInfoViewData();
							aData.state = GeneralUtil.getAppStateDesc(HotRenewableAppActivity.this, app);
							aData.name = app.getName();
							aData.slogan = app.getSlogan();
							aData.rating = app.getRate();
							aData.imgUrl = app.getLogoUrl();
							aData.pid = app.getPid();
							aData.versionName = app.getAppVersion();
							aData.packageName = app.getPackageName();
							aData.downloads = app.getDownloads();
							adapter.getDatas().add(aData);
						}
						// appList grows in the same order as the adapter rows, which keeps the
						// index pairing that updateListItemStates depends on.
						appList.addAll(result.tempAppList);
						adapter.notifyDataSetChanged();
						// Example: once page 3 of 3 is loaded, the footer is removed and needLoad
						// cleared, so onScroll stops fetching; after page 2 of 3, the footer shows
						// and needLoad stays true.
						if (currentPageNO == maxPageNO)// 最后一页的时候也要去掉按钮
						{
							mList.removeFooterView(footerView);
							needLoad = false;
						}else
						{
							footerView.setVisibility(View.VISIBLE);
							needLoad = true;
						}

						updateListItemStates();
						// The task receives the adapter's whole list, so icons for every loaded
						// page are fetched again after each new page.
						initImageTask(adapter.getDatas());
						processImageTask.execute();
						super.onPostExecute(result);
					} else
					{
						Toast.makeText(HotRenewableAppActivity.this,
								getString(R.string.nothing_was_found), Toast.LENGTH_SHORT)
								.show();
					}
				} else
				{
					if (isOutOfMemory)
					{
						outMemoryAlertDialog.show();
					}
					if (0 == nextPageRequests)
					{
						excepAlertDialog.show();
					}
				}
			}catch (OutOfMemoryError e) 
			{
				// On memory exhaustion all rows are dropped, from appList too, and the memory dialog
				// is shown; if that also runs out of memory, the process is killed.
				try
				{
					adapter.getDatas().clear();
					appList.clear();
					adapter.notifyDataSetChanged();
					outMemoryAlertDialog.show();
				}catch (OutOfMemoryError e2)
				{
					android.os.Process.killProcess(android.os.Process.myPid());
					e.printStackTrace();
				}
			}
		}
	}
	
	private void initImageTask(ArrayList<ItemInfoView.ItemInfoViewData> datas)
	{
		processImageTask = new ImageTask(datas);
	}
	
	private class ImageTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * The same list object the adapter displays, so an img assigned in the background appears
		 * at the next notifyDataSetChanged.
		 */
		private ArrayList<ItemInfoView.ItemInfoViewData> datas;
		private boolean bOutOfMemoryError = false; 
		public ImageTask(ArrayList<ItemInfoView.ItemInfoViewData> datas) 
		{
			super();
			this.datas = datas;
		}
		@Override
		protected Void doInBackground(Void... params)
		{
			if(datas != null)
			{
				int len = datas.size();
				if(len > 0)
				{
					ItemInfoView.ItemInfoViewData aData = null;
					for (int i = 0; i < len; i++)
					{
						try 
						{
							aData = datas.get(i);
							// Rows with a blank image URL are skipped. An IOException on one image
							// moves on to the next, while running out of memory stops the whole
							// loop.
							if (aData.imgUrl != null && aData.imgUrl.trim().length() != 0)
							{
								aData.img = new BitmapDrawable(NetworkManager.getPicBitmap(
										"http://appstore.example/" + aData.imgUrl));
							}
						} catch (IOException e)
						{
							// 单个图片加载失败时继续加载下一个
						}catch(OutOfMemoryError e)
						{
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
		protected void onPostExecute(Void result)
		{
			// The list is refreshed only when the loop ran to the end; after a memory failure only
			// the dialog is shown, and the process is killed if even that fails.
			if(!bOutOfMemoryError)
			{
				adapter.notifyDataSetChanged();
			}else
			{
				try{
					outMemoryAlertDialog.show();
				} catch (OutOfMemoryError e)
				{
					android.os.Process.killProcess(android.os.Process.myPid());
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}
	}

	private void initPageData()
	{
		// Posts the first fetch to the main looper with a 5 ms delay, so it runs after onCreate
		// returns. The retry button calls this again, which also sets the click listener again.
		Handler handler = new Handler(getMainLooper());
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				initTextTask();
				processTextTask.execute(TURN_NOTHING);
				addListeners();
				updateListItemStates();
			}
		}, 5);
	}
	
	private void addListOnItemClickListener(AdapterView.OnItemClickListener listener)
	{
		mList.setOnItemClickListener(listener);
	}

	/**
	 * 屏幕滑动时的监听处理事件
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
		if (needLoad) // 还有新数据
		{
			if (processTextTask==null || processTextTask.getStatus() != AsyncTask.Status.RUNNING)
			{
				// Example: with 10 rows visible from item 15 of 25 total, footer included, 15 + 10
				// equals 25, so the next page is requested. The running-task check keeps repeated
				// scroll callbacks from starting a second fetch.
				boolean loadNow = (firstVisibleItem + visibleItemCount) == totalItemCount;
				if (loadNow)
				{
					initTextTask();
					processTextTask.execute(TURN_NEXT);
				}
			}
		}
	}

	/**
	 * 屏幕滑动的事件监听
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
				|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
		{
			isListViewScrolling = true;
		} else
		{
			isListViewScrolling = false;
		}
	}

	/**
	 * 按钮点击处理动作
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Retry calls initPageData again; cancel, or any other button, finishes the activity.
		if (excepAlertDialog == dialog)
		{
			switch (which)
			{
			case DialogInterface.BUTTON_NEGATIVE:
				finish();
				break;
			case DialogInterface.BUTTON_POSITIVE:
				initPageData();
				break;
			default:
				finish();
			}
		}
	}

	private ArrayList<PackageInfo> appPackage;
	private List<PackageInfo> packages;

	/**
	 * Collects the non-system packages. The one package name checked below is left out of
	 * appPackage but is still written to packageList.
	 */
	private void listInstalledPackages()
	{
		appPackage = new ArrayList<PackageInfo>();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		packages = getPackageManager().getInstalledPackages(0);
		packageList = new StringBuilder();
		int count = packages.size();
		for (int i = 0; i < count; i++)
		{
			PackageInfo p = packages.get(i);
			ApplicationInfo appInfo = p.applicationInfo;
			// 判断是否为系统自带的apk
			if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0)
			{
				if (!appInfo.packageName.equals("com.alvonor.mobile.appstore"))
				{
					appPackage.add(p);
				}
				packageList.append(appInfo.packageName).append(",").append(p.versionName).append(",")
						.append(p.versionCode).append("|");
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean consumed;
		// Back finishes the activity directly and is reported as consumed.
		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			consumed = true;
			finish();
		} else
		{
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}
}
