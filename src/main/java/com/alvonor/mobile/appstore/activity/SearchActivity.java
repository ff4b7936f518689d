/*
 * Runs a paged app search for the query passed in the launching intent and shows the hits in a
 * list with a loading footer. A TextTask fetches one page on a background thread through
 * processDataSet and getDataMap. Then, on the UI thread, it appends each app both to appList and
 * to the adapter's row list, so the two stay index-aligned, and an ImageTask fills in the icons.
 * Scrolling to the footer asks for the next page while more pages remain. A download-complete
 * broadcast, received between onStart and onStop, and each restart recompute row states by walking
 * both lists together.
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
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.alvonor.mobile.appstore.view.util.AppListAdapter;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * the class query good searched datas but may consume too much memeory.
 * 
 */
public class SearchActivity extends Activity implements AbsListView.OnScrollListener,
  android.content.DialogInterface.OnClickListener {

 private static final String TAG = "SearchActivity";
 /**
  * Mode that requests currentPageNO itself; used for the first load, for restarts and for retries
  * from the error dialog.
  */
 private static final int TURN_NOTHING = 3;
 /**
  * Mode that requests currentPageNO + 1 and counts as a next-page request.
  */
 protected static final int TURN_NEXT = 1;
 /**
  * Page size sent with each request, read from a resource in onCreate; it is static, so every
  * instance shares the last value read.
  */
 protected static int maxItemsOfPage = 0;
 /**
  * Last page number the server reported; it stays 0 until a load succeeds, so the first request
  * asks for page 0.
  */
 protected int currentPageNO = 0;
 protected ProgressDialog loadingDialog;
 /**
  * True while pages remain after the last one loaded; onScroll only loads more when this is set.
  */
 private boolean needLoad = false;
 private View footerView;
 private AppListAdapter adapter;
 protected String loadCat1;
 protected String loadCat2;
 private AppContentProvider provider;

 private ListView mList;

 /**
  * Apps in display order, index-aligned with the adapter's row data; updateListItemStates depends
  * on that alignment.
  */
 private ArrayList<App> appList;

 private boolean isProcessSuccess;
 private boolean isOutOfMemory; // set by processDataSet, shown by TextTask.onPostExecute
 /**
  * True during a touch scroll or fling; state refreshes then skip notifyDataSetChanged.
  */
 private boolean isListViewScrolling = false;
 /**
  * Number of next-page requests made so far; once it is nonzero, failed loads no longer show the
  * error dialog.
  */
 private int nextPageRequests = 0;

 private TextTask processTextTask;

 private ImageTask processImageTask;

 /**
  * Raw response of the last request, cleared once the page numbers are read from it.
  */
 private HashMap<String, Object> dataMap;
 private AlertDialog excepAlertDialog;
 private AlertDialog outMemoryAlertDialog;

 private IntentFilter downloadFilter;
 private DownloadStatusReceiver downloadReceiver;
 
 private int maxPageNO;

 class DownloadStatusReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
   String action = intent.getAction();
   // Only the completion action is acted on, although the filter also admits the update and error
   // actions.
   if ("com.alvonor.mobile.appstore.download.complete".equals(action)) {
    // The background step does nothing; the work is in onPostExecute, which runs on the UI thread.
    new AsyncTask<Void, Void, Void>() {

     @Override
     protected Void doInBackground(Void... params) {
      return null;
     }

     @Override
     protected void onPostExecute(Void result) {
      updateListItemStates(); // on the UI thread, which alone changes the row lists
      // While the list is moving, the new states are stored in the rows but not redrawn here.
      if (!isListViewScrolling && adapter != null) {
       adapter.notifyDataSetChanged();
      }
      super.onPostExecute(result);
     }

    }.execute();
   }
  }
 }

 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.search_activity);
  AppStoreApplication.getInstance().addActivity(this);
  provider = AppContentProvider.getInstance(this);
  initDialog();
  maxItemsOfPage = getResources().getInteger(R.integer.hot_activity_max_item_num);
  appList = new ArrayList<App>(20);
  initUIComponent();
  initReceiver();
  readIntentExtras();
  setAdapter();
  initPageData();
 }

 /**
  * Builds the receiver and filter once; onStart registers them and onStop removes them, so
  * broadcasts arrive only while the screen is visible.
  */
 private void initReceiver() {
  // downloadReceiver
  downloadReceiver = new DownloadStatusReceiver();
  downloadFilter = new IntentFilter();
  downloadFilter.addAction("com.alvonor.mobile.appstore.download.complete");
  downloadFilter.addAction("com.alvonor.mobile.appstore.download.update");
  downloadFilter.addAction("com.alvonor.mobile.appstore.download.error");
 }
 String appname = null;
 @Override
 protected void onStart() {
  super.onStart();
  registerReceiver(downloadReceiver, downloadFilter);

 }

 @Override
 protected void onRestart() {
  super.onRestart();
  // A row count of 1 or less means only the footer is in the list, so no page ever loaded and the
  // first load is retried; otherwise the download states of the shown rows are refreshed.
  if (mList != null && mList.getCount() <= 1 && adapter.getCount() == 0) {
   // a first load still running is left to finish, so its page is not added twice
   if (processTextTask == null || processTextTask.getStatus() != AsyncTask.Status.RUNNING) {
    initTextTask();
    processTextTask.execute(TURN_NOTHING);
   }
  } else {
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

 @Override
 protected void onStop() {
  if (loadingDialog != null && loadingDialog.isShowing())
   loadingDialog.dismiss();
  if (excepAlertDialog != null && excepAlertDialog.isShowing())
   excepAlertDialog.dismiss();
  // Pairs with registerReceiver in onStart.
  unregisterReceiver(downloadReceiver);
  super.onStop();
 }


 @Override
 protected void onDestroy() {
  // cancel(false) does not interrupt a running request; the task then runs onCancelled instead of
  // onPostExecute, so no rows are added after destroy.
  if (processTextTask != null && processTextTask.getStatus() == AsyncTask.Status.RUNNING) {
   processTextTask.cancel(false);
   processTextTask = null;
  }
  if (processImageTask != null && processImageTask.getStatus() == AsyncTask.Status.RUNNING) {
   processImageTask.cancel(false);
   processImageTask = null;
  }
  dataMap = null;
  super.onDestroy();
 }

 /**
  * Builds the dialogs once; the error dialog is given this activity as its click listener, so its
  * buttons reach onClick.
  */
 private void initDialog() {
  // Progress Dialog
  loadingDialog = new ProgressDialog(this);
  loadingDialog.setMessage(getString(R.string.progress_bar_dialog_mes));
  loadingDialog.setCancelable(true);

  // Alert Dialog
  excepAlertDialog = AlertDialogFactory.buildAlertDialog(this, this);
  outMemoryAlertDialog = AlertDialogFactory.buildOutMemoryErrDialog(this);
 }

 private void initUIComponent() {
  mList = (ListView) findViewById(R.id.search_list);
  mList.setOnScrollListener(this);
  mList.setFooterDividersEnabled(false);

  // The footer is the last list row and stays hidden until a loaded page reports that more pages
  // follow.
  footerView = new AppListLoadingItem(this);
  footerView.setVisibility(View.GONE);
  mList.addFooterView(footerView);
 }

 /**
  * Reads the search text from the "value" extra and URL-encodes it into appname for the request;
  * returns false when there are no extras or when either category field is null.
  */
 private boolean readIntentExtras() {
  boolean isGetParamsSuccess;
  Bundle bundle = this.getIntent().getExtras();
  if (bundle == null) {
   isGetParamsSuccess = false;
  } else {
  appname = bundle.getString("value");
   appname = URLEncoder.encode(appname);
   if (this.loadCat1 == null || this.loadCat2 == null)
    isGetParamsSuccess = false;
   else
    isGetParamsSuccess = true;
  }

  return isGetParamsSuccess;
 }

 private void setAdapter() {
  if (adapter == null) {
   ArrayList<ItemInfoView.ItemInfoViewData> displayDatas = new ArrayList<ItemInfoView.ItemInfoViewData>();
   adapter = new AppListAdapter(this, displayDatas);
  }
  if (mList != null)
   mList.setAdapter(adapter);
 }
 
 /**
  * One fetched page: the server's page number, its total page count and the apps.
  */
 private class ResultSet {
  int curPageNo;
  int maxPageNo;
  ArrayList<App> tempAppList;
 }

 /**
  * Runs on the background thread and reports failures through isProcessSuccess and isOutOfMemory,
  * which onPostExecute reads, rather than by throwing. A null result or a false flag both mean
  * nothing is added.
  */
 private ResultSet processDataSet(int turnMode) {
  isProcessSuccess = true;
  isOutOfMemory = false;
  ResultSet resultSet = null;
  try {
   dataMap = getDataMap(turnMode);
  } catch (IOException e) {
   Log.e("SearchActivity.java", "processDataSet()", e);// Log
   // Without a CMWAP proxy there is nothing else to try, so an I/O failure ends the load.
   if (NetworkManager.getCMWAP() == null) {
    isProcessSuccess = false;
    return resultSet;
   } else {
    // retry once without the CMWAP proxy
    NetworkManager.setCMWAP(null);
    try {
     dataMap = getDataMap(turnMode);
    } catch (IOException e1) {
     Log.e("SearchActivity.java", "processDataSet()", e1);// Log
     isProcessSuccess = false;
     return resultSet;
    } catch (JSONException e1) {
     Log.e("SearchActivity.java", "processDataSet()", e1);// Log
     isProcessSuccess = false;
     return resultSet;
    }

   }
  } catch (JSONException e) {
   Log.e("SearchActivity.java", "processDataSet()", e);// Log
   isProcessSuccess = false;
   return resultSet;
  } catch(OutOfMemoryError e) {
   Log.i(TAG, "Total memory is " + Runtime.getRuntime().totalMemory()
     + ", free memory is " + Runtime.getRuntime().freeMemory());
   System.gc();
   isOutOfMemory = true;
   return null;
  }
  // A missing map, an empty map or a false reqsuccess entry all count as failure.
  if (dataMap == null || dataMap.size() == 0
    || !(Boolean) dataMap.get("reqsuccess")) {
   isProcessSuccess = false;
   return resultSet;
  }
  ArrayList<App> tempAppList = (ArrayList<App>) dataMap.get("app_list");
  if (tempAppList == null) {
   isProcessSuccess = false;
   return resultSet;
  }
  // If readPageNumbers fails, it clears isProcessSuccess, but a ResultSet is still returned;
  // onPostExecute ignores it because it checks the flag as well.
  int[] pageElements = new int[2];
  readPageNumbers(pageElements);
  dataMap = null;
  resultSet = new ResultSet();
  resultSet.curPageNo = pageElements[0];
  resultSet.maxPageNo = pageElements[1];
  resultSet.tempAppList = tempAppList;
  return resultSet;
 }
 
 /**
  * Pairs appList entry i with row i and updates the row state only when their pids match, so a
  * mismatched row keeps its old state; the loop runs over appList's size, so the row list must be
  * at least as long.
  */
 private void updateListItemStates(){
  if (appList != null) {
   final int LENGTH = appList.size();
   ArrayList<ItemInfoView.ItemInfoViewData> datas = adapter.getDatas();
   for (int i = 0; i < LENGTH; ++i) {
    App app = appList.get(i);
    ItemInfoView.ItemInfoViewData newItem = datas.get(i);
    if (newItem.pid.equals(app.getPid())) {
      newItem.state = GeneralUtil.getDownloadStateDesc(this, provider, app);
    }
   }
  }
 }

 protected HashMap<String, Object> getDataMap(int turnMode)
   throws IOException, JSONException {
  // Example: after page 2 loaded, TURN_NEXT requests page 3 and bumps nextPageRequests, while
  // TURN_NOTHING requests page 2 again.
  int page = currentPageNO;
  if (turnMode == TURN_NEXT) {
   page = currentPageNO + 1;
   nextPageRequests ++;
  }
  return NetworkManager.getSearchList(this, "yes", maxItemsOfPage + "", page
    + "", ConstantValues.SORT_TYPE[1], appname);
 }

 private void readPageNumbers(int[] pageEle) {
  // catch exception.
  try {
   // Index 0 gets the current page and index 1 the total page count; a value of another type
   // clears isProcessSuccess.
   pageEle[0] = (Integer) dataMap.get("page_no");
   pageEle[1] = (Integer) dataMap.get("total_page");
  } catch (ClassCastException e) {
   isProcessSuccess = false;
  }
 }

 /**
  * Called from initPageData after the first load is queued, and again on each retry.
  */
 private void addListeners() {
  addListOnItemClickListener(new AdapterView.OnItemClickListener() {
   @Override
   public void onItemClick(AdapterView<?> parent, final View view,
     int position, long id) {
    // Positions at or past the row count belong to the footer and are ignored.
    if (position >= 0 && position < adapter.getDatas().size()) {
     Intent intent = new Intent(SearchActivity.this,
       AppDetailActivity.class);
     if (view != null) {
      ItemInfoView aView = (ItemInfoView) view;
      // Sends the row's shown values, including its icon bitmap, along with the pid and package
      // name to the detail screen.
      intent.putExtra("IMAGE_URL",
        adapter.getDatas().get(position).imgUrl);
       intent.putExtra("app_pid",
          adapter.getDatas().get(position).pid)
        .putExtra("app_bitmap",
          ((BitmapDrawable) aView.getMAppImage()
            .getDrawable()).getBitmap())
        .putExtra("app_name", aView.getMAppName().getText())
        .putExtra("app_slogan", aView.getMAppSlogan().getText())
        .putExtra("app_rating", aView.getMAppStar().getRating())
        .putExtra("app_state", aView.getMAppState().getText())
       .putExtra("app_bytes",
         adapter.getDatas().get(position).iconBytes)
        .putExtra("app_packagename",
          aView.getMAppPackageName().getText());
      startActivity(intent);
     }
    }
   }
  });
 }


 /**
  * Loads one page; its single Integer argument is the turn mode.
  */
 private class TextTask extends AsyncTask<Integer, Void, ResultSet> {

  @Override
  protected void onPreExecute() {
   // The blocking dialog appears only when the list holds at most the footer, that is on a first
   // load; later pages rely on the footer instead.
   if (mList != null && mList.getCount() < 2 && loadingDialog != null
     && !loadingDialog.isShowing()) {
    loadingDialog.show();
   }
   super.onPreExecute();
  }

  @Override
  protected ResultSet doInBackground(Integer... params) {
   ResultSet resultSet = null;
   if (params != null && params.length == 1)
    resultSet = processDataSet(params[0]);
   return resultSet;
  }

  @Override
  protected void onCancelled() {
   // Cancelling the page load also cancels a running icon load.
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
    sendBroadcast(new Intent("com.alvonor.mobile.appstore.activity.FOCUSUPDATE"));
    if (isProcessSuccess && result != null) {
     currentPageNO = result.curPageNo;
     maxPageNO = result.maxPageNo;
     // A total page count of 0 means the search found nothing.
     if (maxPageNO != 0) {
      ItemInfoView.ItemInfoViewData aData;
      for (App app : result.tempAppList) { // copy Data
       aData = new ItemInfoView.ItemInfoViewData();
       aData.state = GeneralUtil.getAppStateDesc(SearchActivity.this, app);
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
      // Example: page 3 of 3 removes the footer and stops paging, while page 1 of 3 shows the
      // footer and lets onScroll ask for page 2.
      if (currentPageNO == maxPageNO) {
         mList.removeFooterView(footerView);
       needLoad = false;
      } else {
       footerView.setVisibility(View.VISIBLE);
       needLoad = true;
      }
      // The icon task gets the whole row list, so the icons of earlier pages are fetched again.
      initImageTask(adapter.getDatas());
      processImageTask.execute();
     } else { // request succeeded, but no app was found.
      Toast.makeText(SearchActivity.this, getString(R.string.nothing_was_found), Toast.LENGTH_SHORT).show();
     }

    } else {
     if (isOutOfMemory) {
      outMemoryAlertDialog.show();
     }
     // The error dialog shows only if no next-page request was ever made, so a failing later page
     // leaves the list as it is.
     if (nextPageRequests == 0) {
      excepAlertDialog.show();
     }
    }
   } catch(OutOfMemoryError e) {
    // If updating the list runs out of memory, both lists are emptied together to keep them
    // aligned; if even that fails, the process is killed.
    try {
     adapter.getDatas().clear();
     appList.clear();
     adapter.notifyDataSetChanged();
     outMemoryAlertDialog.show();
    }catch(OutOfMemoryError ee) {
     android.os.Process.killProcess(android.os.Process.myPid());
     e.printStackTrace();
    }
   }
   super.onPostExecute(result);
  }
 }

 /**
  * Fetches icons for the rows it is given on a background thread and stores each one as that row's
  * drawable.
  */
 private class ImageTask extends AsyncTask<Void, Void, Void> {
  private boolean bOutOfMemoryError = false;
  private ArrayList<ItemInfoView.ItemInfoViewData> datas;

  public ImageTask(ArrayList<ItemInfoView.ItemInfoViewData> datas) {
   this.datas = datas;
  }

  @Override
  protected Void doInBackground(Void... params) {
   ItemInfoView.ItemInfoViewData aData;
   if (datas != null) {
    // The size is read once, so rows added while the task runs are left to the next icon task.
    int len = datas.size();
    if (len > 0) {
     for (int i = 0; i < len; ++i) {
      try {
       aData = datas.get(i);
       if (aData.imgUrl != null
         && aData.imgUrl.trim().length() != 0) {
        // Row image URLs are relative and are joined to the store's base address.
        aData.img = new BitmapDrawable(
          NetworkManager
            .getPicBitmap("http://appstore.example/"
              + aData.imgUrl));
       }
      } catch (IOException e) { // skip images that fail to load
      } catch(OutOfMemoryError e) {
       // Running out of memory ends the whole loop; the icons already fetched are kept but not
       // redrawn, because onPostExecute then only shows the dialog.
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
   if(!bOutOfMemoryError) {
    adapter.notifyDataSetChanged();
   } else {
    try {
     outMemoryAlertDialog.show();
    } catch(OutOfMemoryError ee) {
     android.os.Process.killProcess(android.os.Process.myPid());
     ee.printStackTrace();
    }
   }
   super.onPostExecute(result);
  }
 }

 private void initTextTask() {
  processTextTask = new TextTask();
 }

 private void initImageTask(ArrayList<ItemInfoView.ItemInfoViewData> datas) {
  processImageTask = new ImageTask(datas);
 }

 private void initPageData() {
  // Posts the first load to the main looper after a short delay instead of running it inside
  // onCreate; the error dialog's retry button reuses this, which adds the click listener again.
  new Handler(this.getMainLooper()).postDelayed(new Runnable() {
 
   @Override
   public void run() {
    initTextTask();
    processTextTask.execute(TURN_NOTHING);
    addListeners();
   }
  }, 5);
 }


 private void addListOnItemClickListener(AdapterView.OnItemClickListener listener) {
  this.mList.setOnItemClickListener(listener);
 }

 @Override
 public void onScroll(AbsListView view, int firstVisibleItem,
   int visibleItemCount, int totalItemCount) {
  // Fires when the last row, the footer, becomes visible, more pages remain and no page load is
  // running; each load needs a new task because an AsyncTask runs only once.
  if (needLoad
    && (processTextTask == null || processTextTask.getStatus() != AsyncTask.Status.RUNNING)
    && ((firstVisibleItem + visibleItemCount) == totalItemCount)) {
   initTextTask();
   processTextTask.execute(TURN_NEXT);
  }
 }

 @Override
 public void onScrollStateChanged(AbsListView view, int scrollState) {
  // Idle is the only state that counts as not scrolling.
  if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
    || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
   isListViewScrolling = true;
  } else {
   isListViewScrolling = false;
  }
 }



 @Override
 public void onClick(DialogInterface dialog, int which) { // only one alert Dialog
  // Only the positive button of the error dialog retries the load for the current page.
  if (excepAlertDialog == dialog) {
   if (which != DialogInterface.BUTTON_NEGATIVE) {
    if (which == DialogInterface.BUTTON_POSITIVE) {
     initPageData(); // reinit is necessary.
    }
   }
  }

 }
}
