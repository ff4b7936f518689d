/*
 * Shows the user's locker: a list of apps fetched from the network, each with a download-state
 * text and an icon loaded in the background. onCreate builds the views and starts
 * LoadAppStatusListTask. That task's onPostExecute puts the rows into the adapter and starts
 * LoadFragmentImgTask, which fills in icons in batches. downloadAppList and the adapter's row list
 * are kept index-aligned, and the state refreshes in onRestart and on the download-complete
 * broadcast depend on that. isListViewScrolling, fed from the list's scroll state, holds back
 * adapter notifications while the list moves, and a failed load shows an alert whose positive
 * button retries.
 */
package com.alvonor.mobile.appstore.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.alvonor.mobile.appstore.ActivitysStackUtil;
import com.alvonor.mobile.appstore.ActivitysStackUtil.ActivityId;
import com.alvonor.mobile.appstore.App;
import com.alvonor.mobile.appstore.AppStoreApplication;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.network.NetworkManager;
import com.alvonor.mobile.appstore.provider.AppContentProvider;
import com.alvonor.mobile.appstore.view.AlertDialogFactory;
import com.alvonor.mobile.appstore.view.ItemInfoView;
import com.alvonor.mobile.appstore.view.ItemInfoView.ItemInfoViewData;
import com.alvonor.mobile.appstore.view.TopMainView;
import com.alvonor.mobile.appstore.view.util.AppListAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Serves as its own click listener for the load-error alert, and as an OnScrollListener whose
 * state callback is reached only through the wrapper installed by updateAvailableRange.
 */
public class MyLockerActivity extends Activity implements OnItemClickListener,
        OnClickListener, OnScrollListener {
    private static final String TAG = "MyDownloadActivity";
    /**
     * Apps from the last successful load; entry i belongs to row i of the adapter data, since both
     * are assigned together in LoadAppStatusListTask.onPostExecute.
     */
    private ArrayList<App> downloadAppList = new ArrayList<App>();
    /**
     * Index 0 is the first visible position and index 1 is one past the last, written by the
     * scroll wrapper.
     */
    private int[] availableItemRange = new int[2];
    private Handler uiHandler;
    private ListView downloadListView;
    private AppContentProvider provider;
    private AppListAdapter appListAdapter;
    private DownloadStatusReceiver downloadReceiver;
    private IntentFilter downloadFilter;
    private ProgressDialog dialog;
    private AlertDialog excepAlertDialog;
    private ProgressDialog loadingDialog;
    private TopMainView topMainView;
    private LoadAppStatusListTask appListTask;
    private LoadFragmentImgTask imageTask;
    private ActivitysStackUtil activitysStackUtil;
    /**
     * True in any non-idle scroll state; state refreshes skip notifyDataSetChanged while it is
     * set.
     */
    private boolean isListViewScrolling;
    /**
     * Set when a row opens the detail page and cleared again in onRestart.
     */
    private boolean enterDetailPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An OutOfMemoryError anywhere in setup is caught and reported through a dialog instead of
        // ending the activity.
        try {
            super.onCreate(savedInstanceState);
            String isWap = GeneralUtil.isCMWAP(this);
            NetworkManager.setCMWAP(isWap);
            // Must run before the list task starts, because the task's onPreExecute shows
            // loadingDialog and its onPostExecute fills the adapter, both created here.
            initialise();
            Intent queryIntent = getIntent();
            String queryAction = queryIntent.getAction();
            // A search intent that launched this screen is forwarded to SearchActivity, while the
            // locker still loads below.
            if (Intent.ACTION_SEARCH.equals(queryAction)) {
                onNewIntent(queryIntent);
            }
            appListTask = new LoadAppStatusListTask();
            appListTask.execute();

            AppStoreApplication.getInstance().addActivity(this);

            dispatchActivityId();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            GeneralUtil.showOutMemoryDlg(this);
        }
    }

    /**
     * Only ACTION_SEARCH is handled: the query text goes to SearchActivity under the "value" key,
     * and any other intent is ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Intent searchIntent = new Intent(this.getBaseContext(),
                    SearchActivity.class);
            searchIntent.setAction(Intent.ACTION_SEARCH);
            Bundle bundle = new Bundle();
            bundle.putString("value",
                    intent.getStringExtra(SearchManager.QUERY));
            searchIntent.putExtras(bundle);
            startActivity(searchIntent);
        }
    }

    /**
     * Records this screen as MY_LOCKER_ACTIVITY in the shared activity stack; it runs on creation
     * and again on every restart.
     */
    private void dispatchActivityId() {
        activitysStackUtil = ActivitysStackUtil.getInstance();
        activitysStackUtil.startActivity("MY_LOCKER_ACTIVITY");
        activitysStackUtil.printStack();
    }

    /**
     * Back pops this screen from the stack helper, starts whatever screen that returns and
     * finishes; up or down moves focus into the list. In every case the event is still passed on
     * to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(ActivityId.getIntent(
                    MyLockerActivity.this, activitysStackUtil.destroyActivity()));
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Null only when initialise did not complete, for example after an OutOfMemoryError in
            // onCreate.
            if (downloadListView != null) {
                downloadListView.requestFocus(View.FOCUS_DOWN);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Chooses between a full reload and a state refresh. When the adapter is empty, as after a
     * failed or empty first load, the list is fetched again; otherwise icons resume and row states
     * are recomputed.
     */
    @Override
    protected void onRestart() {
        enterDetailPage = false;
        if (topMainView != null) {
            topMainView.requestItemFocused(TopMainView.DOWNLOAD_INDEX);
        }
        dispatchActivityId();
        if (downloadListView != null
                && downloadListView.getCount() <= 1
                && appListAdapter.getCount() == 0) {
            appListTask = new LoadAppStatusListTask();
            appListTask.execute();
        } else {
            // The icon task that onStop cancelled starts again.
            if (imageTask == null) {
                imageTask = new LoadFragmentImgTask();
                imageTask.execute();
            }
            // States are computed on the main thread, which alone changes the rows, in
            // onPostExecute, and the adapter is notified there.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    updateListItemStates();
                    if (!isListViewScrolling && appListAdapter != null) {
                        appListAdapter.notifyDataSetChanged();
                    }
                    super.onPostExecute(result);
                }
            }.execute();
        }
        super.onRestart();
    }

    /**
     * The receiver is registered only from onStart to onStop, so downloads that finish while the
     * screen is stopped are picked up by the refresh in onRestart.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(downloadReceiver, downloadFilter);
        topMainView.setItemActing(TopMainView.DOWNLOAD_INDEX);
    }

    /**
     * Unregisters the receiver from onStart; the two calls must stay paired, because Android
     * throws when unregistering a receiver that is not registered.
     */
    @Override
    protected void onStop() {
        unregisterReceiver(downloadReceiver);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // Only a running icon task is cancelled here, and onRestart starts it again. The list task
        // is cancelled in onDestroy, so a load still in progress can finish while the activity is
        // stopped.
        if (imageTask != null && imageTask.getStatus() == Status.RUNNING) {
            // cancel(true) may also interrupt the worker thread. The field is cleared so that
            // onRestart sees null and starts a new icon task.
            imageTask.cancel(true);
            imageTask = null;
        }
        super.onStop();
    }

    /**
     * An unfinished list task is cancelled, so its onPostExecute, which uses dialogs and the
     * adapter, is not run after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (appListTask != null && appListTask.getStatus() != Status.FINISHED) {
            appListTask.cancel(true);
            appListTask = null;
        }
    }

    /**
     * The activity is not recreated here, so the top bar is laid out again for the new orientation
     * and focus goes back to the download tab.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (topMainView != null) {
            topMainView.setOrientationLayout();
            topMainView.requestItemFocused(TopMainView.DOWNLOAD_INDEX);
        }
    }

    /**
     * Wires each menu item to an intent or an action. A failure to build the profile URL is only
     * logged, and the profile intent is then set without a "url" extra.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);
        Intent myProfileIntent = new Intent(this, AppStoreExplorer.class);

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
        // Starts the update check directly and returns false, so the system still goes on with its
        // normal handling of the item.
        menu.findItem(R.id.menu_update).setOnMenuItemClickListener(
                new OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        try {
                            GeneralUtil
                                    .startCheckingUpdateService(MyLockerActivity.this);
                        } catch (NumberFormatException e) {
                            Log.e("MyLockerActivity.java", "", e);
                        }
                        return false;
                    }
                });
        Intent helpIntent = GeneralUtil.gotoHelpActivity(this);
        // The help item gets an intent only when the helper returns one; otherwise the item keeps
        // what the menu resource gave it.
        if (helpIntent != null) {
            menu.findItem(R.id.menu_help).setIntent(helpIntent);
        }
        menu.findItem(R.id.menu_about).setIntent(
                new Intent(this, AboutMotoAppStore.class));
        return true;
    }

    /**
     * Builds the screen in code: a vertical layout with the top bar above the inflated
     * app_content, whose hot_list view is the list. The adapter starts with an empty row list, so
     * getDatas is not null before the first load ends.
     */
    private void initialise() {
        LinearLayout downloadLayout = new LinearLayout(this);
        downloadLayout.setOrientation(LinearLayout.VERTICAL);
        downloadLayout.setLayoutParams(new ViewGroup.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        topMainView = new TopMainView(this);
        downloadLayout.addView(topMainView);

        View appContent = LayoutInflater.from(this).inflate(
                R.layout.app_content, null);
        appContent.setLayoutParams(new ViewGroup.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        downloadLayout.addView(appContent);
        setContentView(downloadLayout);

        downloadReceiver = new DownloadStatusReceiver();
        downloadFilter = new IntentFilter();
        // Both download actions are received, but DownloadStatusReceiver acts only on the complete
        // action.
        downloadFilter.addAction("com.alvonor.mobile.appstore.download.complete");
        downloadFilter.addAction("com.alvonor.mobile.appstore.download.error");

        provider = AppContentProvider.getInstance(this);

        downloadListView = (ListView) findViewById(R.id.hot_list);

        appListAdapter = new AppListAdapter(this);
        appListAdapter.setDatas(new ArrayList<ItemInfoViewData>());
        downloadListView.setAdapter(appListAdapter);
        downloadListView.setOnItemClickListener(this);
        downloadListView.setOnScrollListener(this);
        // ListView keeps only one scroll listener, so the order of these two calls decides which
        // listener receives scroll events; the second passes state changes on to this activity.
        updateAvailableRange(downloadListView);
        // This activity is the alert's click listener, and onClick tells this alert apart by
        // identity.
        excepAlertDialog = AlertDialogFactory.buildAlertDialog(this, this);

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.progress_bar_dialog_mes));
        // The user can dismiss the loading dialog with back; the list task keeps running either
        // way.
        loadingDialog.setCancelable(true);

        // initialise ui handler
        uiHandler = new Handler(getMainLooper());
    }

    /**
     * Linear scan that returns the first index whose pid equals the given one, or -1 when none
     * matches or the list is empty.
     */
    private int searchIndexByPid(String pid,
            ArrayList<ItemInfoViewData> datas) {
        int index = -1;
        int length = datas.size();
        for (int i = 0; i < length; i++) {
            if (datas.get(i).pid.equals(pid)) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Replaces the activity as the list's scroll listener with a wrapper. The wrapper records the
     * visible range and forwards only scroll-state changes, so the activity's own onScroll is
     * never reached.
     */
    private void updateAvailableRange(ListView listView) {
        listView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                MyLockerActivity.this.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                synchronized (this) {
                    availableItemRange[0] = firstVisibleItem;
                    // The range is half-open: 10 as first visible with 5 visible stores [10, 15].
                    availableItemRange[1] = firstVisibleItem + visibleItemCount;
                }
            }
        });
    }

    /**
     * Runs on the main thread. Rows are matched to apps by position: the adapter data must
     * have at least as many rows as downloadAppList, in the same order. A state is updated only
     * when the pids at that index agree, but isSelected is cleared on every row.
     */
    private void updateListItemStates() {
        if (downloadAppList != null) {
            App app;
            int length = downloadAppList.size();
            ArrayList<ItemInfoViewData> datas = appListAdapter.getDatas();
            ItemInfoViewData newItem;
            for (int i = 0; i < length; i++) {
                app = downloadAppList.get(i);
                newItem = datas.get(i);
                // When the pids at an index differ, the row keeps its old state text.
                if (newItem.pid.equals(app.getPid())) {
                    newItem.state = GeneralUtil.getDownloadStateDesc(this,
                            provider, app);
                }
                newItem.isSelected = false;
            }
        }
    }

    /**
     * Sends the row's data to AppDetailActivity. Pid and image URL come from the adapter data at
     * the clicked position, while bitmap, name, slogan, rating, state and package name are read
     * from the row view as it is displayed. The casts need the row to be an ItemInfoView whose
     * image holds a BitmapDrawable.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        enterDetailPage = true;
        Intent intent = new Intent(this, AppDetailActivity.class);
        intent.putExtra("IMAGE_URL", appListAdapter.getDatas().get(position).imgUrl);
        ItemInfoView aView = ((ItemInfoView) view);
        intent.putExtra("app_pid",
                appListAdapter.getDatas().get(position).pid)
                .putExtra(
                        "app_bitmap",
                        ((BitmapDrawable) aView.getMAppImage()
                                .getDrawable()).getBitmap())
                .putExtra("app_name", aView.getMAppName().getText())
                .putExtra("app_slogan", aView.getMAppSlogan().getText())
                .putExtra("app_rating", aView.getMAppStar().getRating())
                .putExtra("app_state", aView.getMAppState().getText())
                .putExtra("app_packagename",
                        aView.getMAppPackageName().getText());
        startActivity(intent);
    }

    /**
     * Recomputes every row's state in the background. The adapter is notified only when the list
     * is idle, and a result of -1 means the row count and downloadAppList differ in size, so
     * nothing was changed.
     */
    private void refreshAppStates() {
        if (downloadAppList != null && downloadAppList.size() > 0) {
            new AsyncTask<Void, Void, Integer>() {

                @Override
                protected Integer doInBackground(Void... params) {
                    int result = -1;

                    ArrayList<ItemInfoViewData> datas = appListAdapter
                            .getDatas();
                    if (datas == null
                            || datas.size() != downloadAppList.size()) {
                        return result;
                    }

                    int length = datas.size();
                    for (int i = 0; i < length; i++) {
                        App mapp = downloadAppList.get(i);
                        ItemInfoViewData aData = datas.get(i);

                        aData.state = GeneralUtil.getDownloadStateDesc(
                                MyLockerActivity.this, provider, mapp);
                    }
                    result = 0;
                    return result;
                }

                @Override
                protected void onPostExecute(Integer res) {

                    if (res.intValue() >= 0 && !isListViewScrolling) {
                        appListAdapter.notifyDataSetChanged();
                    }

                }
            }.execute();

        }
    }

    /**
     * Only the load-error alert is handled: its positive button starts a new list load, and the
     * negative one just closes it.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (excepAlertDialog == dialog) {
            switch (which) {
                case AlertDialog.BUTTON_NEGATIVE: {
                    break;
                }
                case AlertDialog.BUTTON_POSITIVE: {
                    appListTask = new LoadAppStatusListTask();
                    appListTask.execute();
                    break;
                }
            }
        }

    }

    /**
     * Fetches the locker in the background and turns each App into row data. Results stay in the
     * task's fields until onPostExecute, which alone hands them to the adapter on the main thread.
     */
    private class LoadAppStatusListTask extends
            AsyncTask<Void, Void, Void> {
        private ArrayList<App> apps;
        private ArrayList<ItemInfoViewData> itemInfoDatas;
        private boolean noErrorHappen;
        private boolean hasNodata;

        @SuppressWarnings("unchecked")
        @Override
        protected Void doInBackground(Void... params) {

            noErrorHappen = true;
            hasNodata = false;

            HashMap<String, Object> datas = null;
            // Network and parse exceptions are only logged and leave datas null, which the check
            // below counts as a failed request.
            try {
                datas = NetworkManager.getMyLocker(MyLockerActivity.this);
            } catch (ClientProtocolException e) {
                Log.e("MyDownloadActivity.java", "doInBackground", e);
            } catch (IOException e) {
                Log.e("MyDownloadActivity.java", "doInBackground", e);
            } catch (JSONException e) {
                Log.e("MyDownloadActivity.java", "doInBackground", e);
            }

            // The request counts as failed when no map came back or its reqsuccess flag is false.
            if (datas == null || (!(Boolean) (datas.get("reqsuccess")))) {
                noErrorHappen = false;
            } else {
                apps = (ArrayList<App>) (datas.get("app_list"));
                // An empty or missing app_list still counts as success. onPostExecute then hands
                // the adapter a null row list and shows the nothing-found toast.
                if (apps == null || apps.size() == 0) {
                    hasNodata = true;
                } else {
                    int length = apps.size();
                    // Rows are built in the same order as apps, which keeps the index alignment
                    // that the later state updates depend on.
                    itemInfoDatas = new ArrayList<ItemInfoViewData>(length);
                    for (int i = 0; i < length; i++) {
                        App mapp = apps.get(i);
                        ItemInfoViewData aData = new ItemInfoViewData();

                        aData.dbId = mapp.getDbPid();
                        aData.imgUrl = mapp.getLogoUrl();
                        aData.name = mapp.getName();
                        aData.pid = mapp.getPid();
                        aData.rating = mapp.getRate();
                        aData.slogan = mapp.getSlogan();
                        aData.packageName = mapp.getPackageName();

                        // The first state comes from getAppStateDesc. Later refreshes use
                        // getDownloadStateDesc instead.
                        aData.state = GeneralUtil.getAppStateDesc(
                                MyLockerActivity.this, mapp);
                        itemInfoDatas.add(aData);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            if (noErrorHappen) {
                downloadAppList = apps;
                appListAdapter.setDatas(itemInfoDatas);
                appListAdapter.notifyDataSetChanged();

                imageTask = new LoadFragmentImgTask();
                imageTask.execute();

            }  else {
                excepAlertDialog.show();
            }
            if (topMainView != null) {
                topMainView.requestItemFocused(TopMainView.DOWNLOAD_INDEX);
            }
            // hasNodata can only be set on a successful request, so the nothing-found toast and
            // the error alert never show together.
            if (hasNodata) {
                Toast.makeText(MyLockerActivity.this,
                        getString(R.string.nothing_was_found), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Acts only on the download-complete broadcast. The state update is deferred through an empty
     * AsyncTask so that it runs in onPostExecute on the main thread.
     */
    class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alvonor.mobile.appstore.download.complete".equals(action)) {
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        updateListItemStates();
                        if (!isListViewScrolling && appListAdapter != null) {
                            appListAdapter.notifyDataSetChanged();

                        }

                        super.onPostExecute(result);
                    }
                }.execute();
            }
        }
    }

    /**
     * Loads one icon per row, in row order, from a PNG cache under the app's files directory,
     * downloading and caching any file that is missing. Icons are published in batches, and
     * onProgressUpdate gives them to consecutive rows from position onward, so each row adds
     * exactly one entry, null when no icon could be had.
     */
    private class LoadFragmentImgTask extends
            AsyncTask<Void, ArrayList<Drawable>, Void> {

        /**
         * Batch size: with 12 rows, batches of 5, 5 and 2 are published after rows 5, 10 and 12.
         */
        private static final int itemsNum = 5;
        /**
         * Next row to receive an icon; it is reset in doInBackground and advanced on the main
         * thread as batches arrive.
         */
        private int position;

        @Override
        protected Void doInBackground(Void... params) {
            if (appListAdapter == null
                    || appListAdapter.getDatas() == null) {
                return null;
            }

            position = 0;
            ArrayList<Drawable> drawables = new ArrayList<Drawable>(itemsNum);
            ArrayList<ItemInfoViewData> datas = appListAdapter.getDatas();
            int len = datas.size();
            for (int i = 0; i < len; i++) {
                ItemInfoViewData aData = datas.get(i);
                // The cache file is named after the row's pid, so rows with the same pid share one
                // icon file.
                String path = MyLockerActivity.this.getFilesDir()
                        + "/cache/" + aData.pid + ".png";
                File iconFile = new File(path);
                if (iconFile.exists()) {
                    Drawable d = new BitmapDrawable(BitmapFactory
                            .decodeFile(iconFile.getAbsolutePath()));
                    drawables.add(d);
                } else {

                    File cacheDir = new File(
                            MyLockerActivity.this.getFilesDir() + "/cache");
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }

                    try {
                        byte[] fileBytes = NetworkManager.getPicInByte("http://appstore.example/" + datas.get(i).imgUrl);
                        // A missing or empty download still adds a null, so later icons stay lined
                        // up with their rows.
                        if (fileBytes == null || fileBytes.length == 0) {
                            drawables.add(null);
                        } else {
                            AppDetailActivity
                                    .createCacheFile(iconFile, fileBytes);
                            Drawable d = new BitmapDrawable(
                                    BitmapFactory.decodeFile(iconFile
                                            .getAbsolutePath()));
                            drawables.add(d);
                        }

                    } catch (IOException e) {
                        // A failed download is also recorded as a null icon, keeping the same
                        // alignment.
                        drawables.add(null);
                    }
                }

                // The last row flushes whatever is left, even a partial batch. The break keeps a
                // full final batch, such as at row 10 of 10, from being published a second time by
                // the check below.
                if (i == (len - 1)) {
                    publishProgress(drawables);
                    break;
                }
                if ((i + 1) % itemsNum == 0) {
                    publishProgress(drawables);
                    // Each batch gets a new list, because the published one is handed to the main
                    // thread and must not change after that.
                    drawables = new ArrayList<Drawable>(itemsNum);
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(ArrayList<Drawable>... values) {

            // publishProgress is always given exactly one list, so any other shape is ignored.
            if (values == null || values.length != 1) {
                return;
            }
            ArrayList<Drawable> drawables = values[0];
            int len = drawables.size();
            ArrayList<ItemInfoViewData> datas =
                    appListAdapter.getDatas();
            for (int i = 0; i < len; i++) {
                // position counts across batches: the second batch of 5 fills rows 5 to 9. This
                // assumes the rows have not been replaced since doInBackground read them.
                datas.get(position).img = drawables.get(i);
                position++;
            }

            appListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Never called once updateAvailableRange has replaced the listener, because the list then
     * calls the wrapper instead.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

    }

    /**
     * Reached through the wrapper installed by updateAvailableRange.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any state but SCROLL_STATE_IDLE counts as scrolling.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            isListViewScrolling = false;
        } else {
            isListViewScrolling = true;
        }
    }
}
