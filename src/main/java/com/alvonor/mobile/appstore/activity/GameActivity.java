/*
 * Game tab screen, built like the theme tab screen: a list loaded by AsynData using the fourth
 * load type, under tabs with GAME_INDEX active. Each entry on create or restart pushes
 * "GAME_ACTIVITY" onto the ActivitysStackUtil stack, and Back pops it and launches the screen that
 * was recorded before. Search intents are relayed to SearchActivity with the query under "value".
 * The options menu wires profile, website, update, help and about entries.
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

public class GameActivity extends Activity
{
    private ListView topMainContent;
    private TopMainView topMainView;
    private ActivitysStackUtil activitysStackUtil;
    private final static String TAG = "GameActivity";
    private AsynData dataTask;
    private ProgressDialog loadingDialog;

    @Override
    protected void onStart()
    {
        super.onStart();
        // Highlights the game tab each time the screen becomes visible.
        topMainView.setItemActing(TopMainView.GAME_INDEX);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // If the list came back with no rows, a new AsynData task reloads the games and refocuses
        // the game tab.
        if (topMainContent != null && topMainContent.getCount() < 1)
        {
            dataTask = new AsynData(this, topMainContent);
            dataTask.pendingItemToFocus(topMainView, TopMainView.GAME_INDEX);
            dataTask.execute(ConstantValues.LOAD_TYPE[3]);
        }
        if (topMainView != null)
        {
            topMainView.requestItemFocused(TopMainView.GAME_INDEX);
        }
        // Re-records this screen on the navigation stack after coming back to it.
        this.dispatchActivityId();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
    	// Closes any visible loading dialog before the window stops.
    	if(loadingDialog != null){
	        if(loadingDialog.isShowing()){
	        	loadingDialog.dismiss();
	        }
    	}
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Lets the title bar switch layout for the new orientation.
        topMainView.setOrientationLayout();
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);
        Intent myProfileIntent = new Intent(this, AppStoreExplorer.class);
        try
        {
            // A failure fetching the profile URL is logged and the menu item still opens
            // AppStoreExplorer, without a "url" extra.
            myProfileIntent.putExtra("url", GeneralUtil.getMyProfileUrl(this,
                    "http://appstore.vendor.example/myprofile.php").toString());
        }
        catch (ClientProtocolException e)
        {
            Log.e(TAG, "ClientProtocolException", e);
        }
        catch (IOException e)
        {
            Log.e(TAG, "IOException", e);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "JSONException", e);
        }
        menu.findItem(R.id.menu_personal_info).setIntent(myProfileIntent);
        menu.findItem(R.id.menu_wap).setIntent(GeneralUtil.visitWebSite(this));
        menu.findItem(R.id.menu_update).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                try
                {
                    GeneralUtil.startCheckingUpdateService(GameActivity.this);
                }
                catch (NumberFormatException e)
                {
                    Log.e("GameActivity.java", "", e);
                }
                // False means the click is not consumed, so default menu handling still runs after
                // the update service starts.
                return false;
            }
        });
        Intent helpIntent = GeneralUtil.gotoHelpActivity(this);
        // The help entry is wired only when there is an intent for it.
        if (helpIntent != null)
        {
            menu.findItem(R.id.menu_help).setIntent(helpIntent);
        }
        menu.findItem(R.id.menu_about).setIntent(new Intent(this, AboutMotoAppStore.class));
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.theme_activity);
            // Adds this screen to the application's registry of activities.
            AppStoreApplication.getInstance().addActivity(this);
            Intent searchIntent = this.getIntent();
            String action = searchIntent.getAction();
            // Here a search intent is forwarded before the stack entry and list are set up, unlike
            // in the theme screen.
            if (Intent.ACTION_SEARCH.equals(action))
            {
                onNewIntent(searchIntent);
            }

            this.dispatchActivityId();
            String isWap = GeneralUtil.isCMWAP(this);
            NetworkManager.setCMWAP(isWap);
            initUIComponents();
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
            System.gc();
            GeneralUtil.showOutMemoryDlg(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            Intent searchIntent = new Intent(getBaseContext(), SearchActivity.class);
            searchIntent.setAction(Intent.ACTION_SEARCH);
            Bundle bundle = new Bundle();
            // The query travels under the "value" key that SearchActivity reads.
            bundle.putString("value", intent.getStringExtra(SearchManager.QUERY));
            searchIntent.putExtras(bundle);
            startActivity(searchIntent);
        }
    }

    /*
     * 当程序进入到当前Acitivity页面,获取Activitys Stack Instance and 开始一个栈
     */
    private void dispatchActivityId()
    {
        activitysStackUtil = ActivitysStackUtil.getInstance();
        activitysStackUtil.startActivity("GAME_ACTIVITY");
        activitysStackUtil.printStack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // 结束当前Activity,通过记录跳转到上一个Activity
            Intent startIntent = ActivitysStackUtil.ActivityId.getIntent(this, activitysStackUtil.destroyActivity());
            // Starts the screen for the id popped from the stack, then closes this one.
            startActivity(startIntent);
            GameActivity.this.finish();
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP)
        {
            // D-pad Up or Down jumps focus to the top of the list, and the event still reaches
            // super.
            topMainContent.requestFocus();
            topMainContent.setSelection(0);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initUIComponents()
    {
        topMainContent = (ListView) findViewById(R.id.top_main_content);
        topMainView = (TopMainView) findViewById(R.id.top_main_title);
        dataTask = new AsynData(this, topMainContent);
        dataTask.pendingItemToFocus(topMainView, TopMainView.GAME_INDEX);
        dataTask.execute(ConstantValues.LOAD_TYPE[3]);
        // Stored so that onStop can dismiss the dialog while loading is in progress.
        loadingDialog = dataTask.getDialog();
    }
}
