/*
 * Shows a license text passed in the starting intent, headed by an app summary (icon, name,
 * slogan, rating, state) that also comes from intent extras. A close button or the Back key
 * finishes the screen. If layout inflation runs out of memory, the screen shows an out-of-memory
 * dialog instead.
 */
package com.alvonor.mobile.appstore.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.network.NetworkManager;
import com.alvonor.mobile.appstore.view.ItemInfoView;

public class EulaActivity extends Activity
{
    /**
     * Header view that shows the app summary above the license text.
     */
    private ItemInfoView topInfoView;
    private Button closeButton;
    private TextView contentTextView;

    private String TAG = "EulaActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.eula_activity);
            String isWap = GeneralUtil.isCMWAP(this);
            NetworkManager.setCMWAP(isWap);
            initComponentItems();
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
            System.gc();
            GeneralUtil.showOutMemoryDlg(this);
        }
    }

    private void initComponentItems()
    {
        contentTextView = (TextView) findViewById(R.id.content);

        closeButton = (Button) findViewById(R.id.close_activity);

        Intent startIntent = getIntent();

        String content = startIntent.getStringExtra("eula_content");

        // Appends a trailing newline; a missing extra is shown as the text "null".
        contentTextView.setText(content + "\n");

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                EulaActivity.this.finish();
            }
        });

        // The icon arrives as a Bitmap parcelable under "app_bitmap".
        BitmapDrawable mapDrawable = new BitmapDrawable((Bitmap) startIntent
                .getParcelableExtra("app_bitmap"));
        String appName = startIntent.getStringExtra("app_name");
        String appSlogan = startIntent.getStringExtra("app_slogan");
        // A rating of 0 is used when the extra is absent.
        float appRating = startIntent.getFloatExtra("app_rating", 0);
        String appState = startIntent.getStringExtra("app_state");
        topInfoView = (ItemInfoView) findViewById(R.id.top_app_message);
        updateTopInfoView(mapDrawable, appName, appSlogan, appRating, appState);
    }

    private void updateTopInfoView(BitmapDrawable mapDrawable, String appName, String appSlogan, float appRating,
            String appState)
    {
        topInfoView.updateAppImg(mapDrawable);
        topInfoView.updateAppName(appName);
        topInfoView.updateAppSlogan(appSlogan);
        topInfoView.updateRatingStarByRating(appRating);
        topInfoView.updateAppState(appState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean isPosted = true;

        // Back is consumed here: the screen finishes and true is returned without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            EulaActivity.this.finish();
        }
        else
        {
            isPosted = super.onKeyDown(keyCode, event);
        }

        return isPosted;
    }
}
