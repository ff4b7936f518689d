/*
 * Shows a splash layout for three seconds, then opens MainActivity with no transition animation
 * and closes itself, unless back was pressed first. A background thread sleeps, then posts a
 * message to GetHandler, which checks the shared ConstantValues.isExit flag before starting the
 * next screen.
 */
package com.alvonor.mobile.appstore.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.alvonor.mobile.appstore.AppStoreApplication;
import com.alvonor.mobile.appstore.ConstantValues;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.service.AppService;

/**
 * 启动页面
 */
public class StartActivity extends Activity
{
	/**
	 * Created on the main thread during construction, so handleMessage runs there and may start
	 * activities.
	 */
	private GetHandler mGetHandler = new GetHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startactivity);
		// isExit is reset here because it is shared and may still be true from an earlier exit.
		ConstantValues.isExit = false;
		GeneralUtil.isFirstInit = true;
					
		new Thread()
		{
			public void run()
			{
				try
				{
					sleep(3000);
					mGetHandler.sendEmptyMessage(GetHandler.MESSAGE_FORCE_GET);
				} catch (Exception e)
				{
				}
			}
		}.start();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Setting isExit first makes the pending splash message do nothing when it arrives.
			ConstantValues.isExit = true;
			AppService.stopAppService(getApplicationContext());
			AppStoreApplication.getInstance().exit();
		}
		return super.onKeyDown(keyCode, event);
	}

	private class GetHandler extends Handler
	{
		public static final int MESSAGE_FORCE_GET = 1;

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if(!ConstantValues.isExit)
			{	
				switch (msg.what)
				{
					case MESSAGE_FORCE_GET:
						Intent intent = new Intent(StartActivity.this, MainActivity.class);
						startActivity(intent);
						overridePendingTransition(0, 0);
						finish();
						break;
				}
			}
		}
	}
}
