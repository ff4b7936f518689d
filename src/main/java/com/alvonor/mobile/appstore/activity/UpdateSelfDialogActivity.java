/*
 * Shows an update dialog but clicks its own OK button during onCreate, so the activity finishes at
 * once and an AsyncTask asks NetworkManager for a download path. The app service is bound in
 * onStart, and again with the application context in onPreExecute. Each connection stores the
 * interface in mService and copies it to GeneralUtil.appService if that is still null. On a
 * successful response, onPostExecute builds an absolute URL and passes it, with the file name from
 * the "client_file_name" extra, to the service's downloadApp; otherwise it shows a toast. The
 * binding is released in onDestroy, and in onCancelled for the application-context binding.
 */
package com.alvonor.mobile.appstore.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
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

/**
 * @category 软件商店更新窗口
 * @remark 请求下载路径
 */
public class UpdateSelfDialogActivity extends Activity {
    private static final String TAG = "UpdateSelfDialogActivity";
    
    /**
     * Holds the running path request so it stays referenced after the activity finishes; it is
     * assigned only in okListener.
     */
    private AsyncTask<Void, Void, HashMap<String, Object>> updatePath;
    /**
     * Read from the "client_file_name" extra, so it is null when the extra is absent, and passed
     * unchanged to downloadApp.
     */
    private String clientFileName;

    /**
     * Set by either service connection and cleared on disconnect; onPostExecute uses it directly,
     * so a binding must have connected before the request returns.
     */
    private IAppServiceInterface mService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.update_self_window);
        AppStoreApplication.getInstance().addActivity(this);
        
        Intent intent = getIntent();
        clientFileName = intent.getStringExtra("client_file_name");

        Button okBtn = (Button) findViewById(R.id.update_self_window_okbtn);
        okBtn.setOnClickListener(okListener);
        Button cancelBtn = (Button) findViewById(R.id.update_self_window_cancelbtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        GeneralUtil.isCMWAP(this);
        // Runs the OK action immediately, closing the dialog and starting the request without user
        // input; both listeners must be set before this call.
        okBtn.performClick();
        
        // Sent after the request has started, with the "closeTip" action, for any receiver
        // registered for that action.
        Intent closeIntent =new Intent("closeTip");
        sendBroadcast(closeIntent);
    };

    private View.OnClickListener okListener = new View.OnClickListener() {
        public void onClick(View v) {
            // finish runs first, but the AsyncTask still executes, and its callbacks use this
            // activity's fields and getString after it has finished.
            finish();
            updatePath = new RequestUpdatePath().execute();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        GeneralUtil.bindToService(this, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IAppServiceInterface.Stub.asInterface(service);
                if (null == GeneralUtil.appService) {
                    GeneralUtil.appService = mService;
                }
            }

            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void beforeDownloadStart() {
        // Binds through the application context, so the connection is not tied to this activity,
        // which has already called finish by the time the task starts.
        GeneralUtil.bindToService(getApplicationContext(), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IAppServiceInterface.Stub.asInterface(service);
                if (null == GeneralUtil.appService) {
                    GeneralUtil.appService = mService;
                }
            }

            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        });
    }

    private void behindDownload() {
        // Releases the binding made with the application context in beforeDownloadStart.
        GeneralUtil.unbindFromService(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GeneralUtil.unbindFromService(this);
    }

    private class RequestUpdatePath extends AsyncTask<Void, Void, HashMap<String, Object>> {

        @Override
        protected void onPreExecute() {
            // Starts binding before the background work so that mService can connect while the
            // network request runs.
            beforeDownloadStart();
            super.onPreExecute();
        }

        @Override
        protected HashMap<String, Object> doInBackground(Void... params) {
            try {
                // Each listed exception is logged and the method returns null, which onPostExecute
                // treats the same as a failed request.
                return NetworkManager.getDownloadPath(UpdateSelfDialogActivity.this, "0");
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
            return null;
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> datas) {
            if (datas != null && (Boolean) datas.get("reqsuccess")) {
                String id = (String) datas.get("download_id");
                String path = ((String) datas.get("download_path")).trim();
                String downloadUrl = "";
                // A path beginning with http is used unchanged, while a relative one such as
                // files/a.apk gets the fixed base address put in front of it.
                if (path.startsWith("http")) {
                    downloadUrl = path;
                } else {
                    downloadUrl = "http://appstore.example/" + path;
                }

                try {
                    // Pairs the download id from the response with the app name from resources;
                    // the leading 0 and trailing "0" are passed exactly as given.
                    mService.downloadApp(0, downloadUrl, clientFileName, id, getString(R.string.app_name),
                            "0");
                } catch (RemoteException e) {
                    Log.e(TAG, "Remote Exception when request update path", e);
                }
            } else {
                // Shown both when the request threw an exception and when the response reported
                // reqsuccess as false.
                Toast.makeText(UpdateSelfDialogActivity.this, R.string.detail_dialog_message, Toast.LENGTH_SHORT)
                        .show();
            }
        }

        @Override
        protected void onCancelled() {
            // Releases the application-context binding only when the task is cancelled.
            behindDownload();
            super.onCancelled();
        }

    }

}
