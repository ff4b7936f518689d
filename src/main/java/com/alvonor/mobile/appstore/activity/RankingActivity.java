/*
 * Hosts the ranking screen as a two-tab view, free rankings first and paid second, each tab
 * running its own child activity built through TabHostRebuilder. It registers itself with the
 * application and forwards search requests to SearchActivity. The tab chosen at onPause is
 * reselected in onRestart. While started, it listens for a focus-update broadcast that
 * re-highlights the ranking entry in the top navigation view, and its options menu links to the
 * profile page, the website, an update check, help and about.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CheckBox;

import com.alvonor.mobile.appstore.ActivitysStackUtil;
import com.alvonor.mobile.appstore.AppStoreApplication;
import com.alvonor.mobile.appstore.ConstantValues;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.network.NetworkManager;
import com.alvonor.mobile.appstore.service.AppService;
import com.alvonor.mobile.appstore.view.TopMainView;
import com.alvonor.mobile.appstore.view.util.TabHostRebuilder;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class RankingActivity extends TabActivity {
    private static final String TAG = "RankingActivity";

    /**
     * A new receiver is created and registered in each onStart and unregistered in onStop, so
     * broadcasts arrive only while the activity is started.
     */
    private FocusUpdateReceiver focusUpdateReceiver;

    private TopMainView topMainView;

    private String loadCat1;

    private String loadCat2;

    private TabHostRebuilder builder;

    /**
     * Tab index saved in onPause; onRestart restores only 0 or 1.
     */
    private int lastTabIndex;

    private ActivitysStackUtil activitysStackUtil;

    private CheckBox checkBox;
    
    /**
     * A launch with the search action is forwarded at once, and the ranking screen is still built
     * behind it. builder must exist before updateTabHost, which fills the tabs through it. The
     * CMWAP check result is passed to NetworkManager.setCMWAP.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        AppStoreApplication.getInstance().addActivity(this);
        Intent queryIntent = getIntent();
        String queryAction = queryIntent.getAction();
        if (Intent.ACTION_SEARCH.equals(queryAction)) {
            onNewIntent(queryIntent);
        }
        initUIComponent();

        getDisplayParams();

        builder = new TabHostRebuilder(this);
        updateTabHost();
        
        GeneralUtil.getUserAgent(this);
        String isWap = GeneralUtil.isCMWAP(this);
        NetworkManager.setCMWAP(isWap);
    }

    /**
     * Acts only on search intents, passing the query text to SearchActivity in the value extra;
     * any other intent is ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Intent searchIntent = new Intent(getBaseContext(), SearchActivity.class);
            searchIntent.setAction(Intent.ACTION_SEARCH);
            Bundle bundle = new Bundle();
            bundle.putString("value", intent.getStringExtra(SearchManager.QUERY));
            searchIntent.putExtras(bundle);
            startActivity(searchIntent);
        }
    }

    /**
     * With an empty shared stack, records this screen's id; otherwise starts the activity whose id
     * is on top of the stack. The stack is printed in both cases.
     */
    private void dispatchActivityId() {
        activitysStackUtil = ActivitysStackUtil.getInstance();
        if (activitysStackUtil.isListEmpty()) {
            activitysStackUtil.startActivity("RANKING_ACTIVITY");
        } else {
            startActivity(ActivitysStackUtil.ActivityId.getIntent(this, activitysStackUtil
                    .peekList()));
        }

        activitysStackUtil.printStack();
    }

    /**
     * Reselects the saved tab and falls back to the first for any index outside 0 to 1; a saved 1
     * returns to paid, while -1 or 2 returns to free.
     */
    protected void onRestart() {
        if (topMainView != null) {
            topMainView.requestItemFocused(TopMainView.RANKING_INDEX);
        }

        getTabHost().setCurrentTab(
                lastTabIndex < 2 && lastTabIndex >= 0 ? lastTabIndex : 0);
        super.onRestart();
    }

    /**
     * Marks ranking as the active top item each time the screen becomes visible.
     */
    protected void onStart() {
        super.onStart();
        if (topMainView != null) {
            topMainView.setItemActing(TopMainView.RANKING_INDEX);
        }
        focusUpdateReceiver = new FocusUpdateReceiver();
        IntentFilter focusUpdateFilter = new IntentFilter();
        focusUpdateFilter
                .addAction("com.alvonor.mobile.appstore.activity.FOCUSUPDATE");
        registerReceiver(focusUpdateReceiver, focusUpdateFilter);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Records the current tab before leaving so onRestart can return to it.
     */
    protected void onPause() {
        lastTabIndex = getTabHost().getCurrentTab();
        super.onPause();
    }

    protected void onStop() {
        super.onStop();
        unregisterReceiver(focusUpdateReceiver);
    }

    protected void onDestroy() {
        super.onDestroy();
    }
    
    private void setTopMainViewItemAndTab() {
        if (topMainView != null) {
            topMainView.setItemActing(TopMainView.RANKING_INDEX);
            topMainView.requestItemFocused(TopMainView.RANKING_INDEX);
        }
    }

    /**
     * Lets the top navigation view switch to the layout for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        topMainView.setOrientationLayout();
    }

    /**
     * If the profile URL cannot be built, the error is logged and the profile item still opens
     * AppStoreExplorer without a url extra. The update item starts the update check and returns
     * false so normal item handling continues. The help item gets an intent only when GeneralUtil
     * supplies one.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);

        Intent myProfileIntent = new Intent(this, AppStoreExplorer.class);
        
        try {
            myProfileIntent.putExtra("url",
                    GeneralUtil.getMyProfileUrl(this, "http://"
                            + "appstore.example" + "/myprofile.php").toString());
        } catch (ClientProtocolException e) {
            Log.e(TAG, "ClientProtocolException", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
        menu.findItem(R.id.menu_personal_info).setIntent(myProfileIntent);
        menu.findItem(R.id.menu_wap).setIntent(GeneralUtil.visitWebSite(this));
        menu.findItem(R.id.menu_update).setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        try {
                            GeneralUtil
                                    .startCheckingUpdateService(RankingActivity.this);
                        } catch (java.lang.NumberFormatException e) {
                            Log.e("MainActivity.java", "", e);
                        }

                        return false;
                    }
                });
        
        Intent helpIntent = GeneralUtil.gotoHelpActivity(this);
        if (helpIntent != null) {
            menu.findItem(R.id.menu_help).setIntent(helpIntent);
        }
        menu.findItem(R.id.menu_about).setIntent(
                new Intent(this, AboutMotoAppStore.class));
        
        return true;
    }

    private void initUIComponent() {
        topMainView = (TopMainView) findViewById(R.id.top_main_part);
    }

    /**
     * Sets the load category to the entry at index 6 of LOAD_TYPE, with no subcategory.
     */
    private void getDisplayParams() {
        loadCat1 = ConstantValues.LOAD_TYPE[6];
        loadCat2 = "";
    }

    public void updateTabHost() {
        initTabHost();
    }

    /**
     * Clearing first lets this run again without duplicating tabs. Images are set by index, so
     * they follow the add order: 0 is free and 1 is paid.
     */
    private void initTabHost() {
        Intent freeIntent = new Intent();
        freeIntent.setClass(this, RankingByFreeActivity.class);
        Intent payIntent = new Intent();
        payIntent.setClass(this, RankingByPaidActivity.class);

        builder.clearTabs();
        builder.addTab(getString(R.string.ListByFree), freeIntent);
        builder.addTab(getString(R.string.ListByPaid), payIntent);
        builder.setTabSpecBackground(R.drawable.tab_indicator);
        builder.setTabImage(0, getResources().getDrawable(R.drawable.icon_by_free));
        builder.setTabImage(1, getResources().getDrawable(R.drawable.icon_by_paid));
    }

    /**
     * Hands the current tab index to the next instance across a configuration change, using 0 when
     * the index is negative.
     */
    public Object onRetainNonConfigurationInstance() {
        int val = getTabHost().getCurrentTab();
        return val >= 0 ? new Integer(val) : new Integer(0);
    }

    /**
     * Reacts to the focus-update action registered in onStart by marking and focusing the ranking
     * item.
     */
    class FocusUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            setTopMainViewItemAndTab();
        }
    }

    /**
     * Stops AppService through an explicit intent.
     */
    private void stopAppService() {
        Intent intent = new Intent(this, AppService.class);
        stopService(intent);
    }
    
    /**
     * The Q key fetches the locker on a new thread so the network call does not block the UI, and
     * failures are only logged. Every key, Q included, is still passed on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        if (keyCode == KeyEvent.KEYCODE_Q) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        NetworkManager.getMyLocker(RankingActivity.this);
                    } catch (ClientProtocolException e) {
                        Log.e("MainActivity.java", "MainActivity.java:run()", e);
                    } catch (IOException e) {
                        Log.e("MainActivity.java", "MainActivity.java:run()", e);
                    } catch (JSONException e) {
                        Log.e("MainActivity.java", "MainActivity.java:run()", e);
                    }
                }
            })).start();
            
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
}
