/*
 * Shows a confirm window for updating the store app itself. Cancel just closes it; OK closes it
 * and starts RequestUpdatePath. That task binds the app service through the application context,
 * asks the server for the client's download path and passes that path to the service's
 * downloadApp. The window's own binding lasts from onStart to onStop and also stores the service
 * in GeneralUtil.appService when none is stored yet.
 */
package com.alvonor.mobile.appstore.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.alvonor.mobile.appstore.AppStoreApplication;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.network.NetworkManager;
import com.alvonor.mobile.appstore.service.IAppServiceInterface;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class UpdateSelfWindowActivity extends Activity {
	
	private final static String TAG = "UpdateSelfWindowActivity";
	/**
	 * File name for the download, taken from the launching intent.
	 */
	private String clientFileName;
	/**
	 * Set by whichever binding connects last; RequestUpdatePath uses it when the download path
	 * arrives.
	 */
	private IAppServiceInterface mService;
	private AsyncTask<Void, Void, HashMap<String, Object>> updatePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_self_window);
		AppStoreApplication.getInstance().addActivity(this);
		clientFileName = getIntent().getStringExtra("client_file_name");
		Button okBtn = (Button)findViewById(R.id.update_self_window_okbtn);
		okBtn.setOnClickListener(okListener);
		Button cancelBtn = (Button)findViewById(R.id.update_self_window_cancelbtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// determine whether the device uses the CMWAP APN
		GeneralUtil.isCMWAP(this);
	}
	private View.OnClickListener okListener = new View.OnClickListener() {
		public void onClick(View v) {
				finish();			
				// finish() only schedules the close, so the task is still started from this click.
				updatePath = new RequestUpdatePath().execute();
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		GeneralUtil.bindToService(this, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IAppServiceInterface.Stub.asInterface(service);
				// An already stored service is kept; this one is only stored when none is set.
				if (GeneralUtil.appService == null) {
					GeneralUtil.appService = mService;
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		});
	}

	@Override
	protected void onStop() {
		// Pairs with the binding made in onStart.
		GeneralUtil.unbindFromService(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private class RequestUpdatePath extends AsyncTask<Void, Void, HashMap<String, Object>>{
		@Override
		protected void onPreExecute() {
			// OK finishes the window, which unbinds in onStop, so the request binds the service
			// for itself and has it once the path comes.
			GeneralUtil.bindToService(getApplicationContext(), new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					mService = IAppServiceInterface.Stub.asInterface(service);
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					mService = null;
				}
			});
		}

		@Override
		protected HashMap<String, Object> doInBackground(Void... params) {
			// Every caught failure is logged and leaves the result null, which onPostExecute
			// reports with a toast.
			HashMap<String, Object> datas = null;
			try {
				datas = NetworkManager.getDownloadPath(UpdateSelfWindowActivity.this, "0");
			} catch (NumberFormatException e) {
				Log.e(TAG, "Number format exception when request update path", e);
			} catch (ClientProtocolException e) {
				Log.e(TAG, "Client Protocol exception when request update path", e);
			} catch (Resources.NotFoundException e) {
				Log.e(TAG, "Not Found exception when request update path", e);
			} catch (IOException e) {
				Log.e(TAG, "IO exception when request update path", e);
			} catch (JSONException e) {
				Log.e(TAG, "JSON exception when request update path", e);
			}
			return datas;
		}
		
		@Override
		protected void onPostExecute(HashMap<String, Object> datas) {
			if (datas != null) {
				if ((Boolean) datas.get("reqsuccess")){
					String downloadID = (String) datas.get("download_id");
					String gainPath = ((String) datas.get("download_path")).trim();
					String downloadPath = null;
					// Example: "files/client.apk" becomes the base address followed by that path,
					// while a value that starts with http is used as given.
					if (gainPath.startsWith("http")) {
						downloadPath = gainPath;
					} else {
						downloadPath = "http://appstore.example/" + gainPath;
					}
					try {
						// Starts the download through the bound service with the server's download
						// id, the file name from the intent and the app name as the title.
						mService.downloadApp(0, downloadPath, clientFileName, downloadID, getString(R.string.app_name), "0");
					} catch (RemoteException e) {
						Log.e(TAG, "Remote Exception when request update path", e);
					}
				} else {
					Toast.makeText(UpdateSelfWindowActivity.this, R.string.detail_dialog_message, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(UpdateSelfWindowActivity.this, R.string.detail_dialog_message, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
