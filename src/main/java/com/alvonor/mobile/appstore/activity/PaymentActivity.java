/*
 * Runs a store purchase inside a WebView and reports back whether the item was paid. The start
 * page URL is built from the launching intent's extras and the signed-in user. Page scripts drive
 * the activity through the object exposed as jsExtend: they can reveal the close button, go back,
 * ask for verification or open a PayPal payment. The back key, the script's exit call, PayPal
 * success and the retry button all run PaymentVerify. It asks the server for a download path and
 * finishes with RESULT_OK plus downloadPath and downloadID extras, or with RESULT_CANCELED.
 */
package com.alvonor.mobile.appstore.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.network.NetworkManager;
import com.alvonor.mobile.appstore.view.AlertDialogFactory;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;
import com.paypal.android.MEP.PayPalPayment;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class PaymentActivity extends Activity {
    
    /**
     * Shown when verification gives no usable answer; its positive button retries PaymentVerify
     * and any other button finishes with RESULT_CANCELED.
     */
    private AlertDialog networkErrorDialog;
    private static final String TAG = "PaymentActivity";
    private WebView mWebView;
    private Button mClose;
    private Handler mHandler = new Handler();
    /**
     * Product id from the intent; it is the first parameter of every PaymentVerify run and of the
     * PayPal status update.
     */
    private String pid;
    /**
     * Non-cancelable spinner shown while PaymentVerify runs.
     */
    private ProgressDialog mDialog;
    private String mStartPayUrl = "";
    /**
     * Close-button visibility requested by the page through showButton; applied once in
     * onPageFinished and then reset to GONE.
     */
    private int mShowBtn = View.GONE;
    /**
     * Price and name from the intent, used as the PayPal payment amount and merchant name.
     */
    private String mPrice = "";
    private String mName = "";
    private static final String mPayPalAppId = "YOUR_PAYPAL_APP_ID";
    /**
     * Static, so the PayPal library is initialised with the app id once per process and reused by
     * later instances.
     */
    private static PayPal mPayPalObj = null;
    private static final String mRecipient = "merchant@payments.example";
    /**
     * Request code for the PayPal screen, matched in onActivityResult.
     */
    private static final int PAYPAL_RESULT = 10002;
    /**
     * Set only after a PayPal success, so that PaymentVerify also reports the transaction id
     * before fetching the download path.
     */
    private boolean mIsPayPal = false;
    /**
     * Created lazily by initPayPalTask and shown while the PayPal payment is being prepared.
     */
    private ProgressDialog commonProgressDialog = null;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.payment_activity);
            mContext = this;
            mWebView = (WebView) findViewById(R.id.pay_webview);
            mClose = (Button) findViewById(R.id.close);
            // determine CMWAP or INTERNET
            GeneralUtil.isCMWAP(this);
            initialize();
        } catch(OutOfMemoryError e) {
            // If inflating the layout or loading the page runs out of memory, a collection is
            // requested and the user sees an out-of-memory dialog instead of a crash.
            e.printStackTrace();
            System.gc();
            GeneralUtil.showOutMemoryDlg(this);
        }
    }
    
    /**
     * clearCache(true) also deletes the WebView's on-disk cache files, and the stored form data is
     * cleared as well.
     */
    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.clearCache(true);
            mWebView.clearFormData();
        }
        
        super.onDestroy();
    }

    /**
     * Handles only the PayPal request code. Success verifies with the transaction id, cancel
     * leaves the WebView open, and the failure code shows the error id and message in a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PAYPAL_RESULT) {
            switch (resultCode) {
              case Activity.RESULT_OK: {
                mIsPayPal = true;
                String transact_id = data.getStringExtra("com.paypal.android.TRANSACTION_ID");
                // Two parameters make PaymentVerify report the transaction before asking for the
                // download path.
                new PaymentVerify().execute(pid, transact_id);
                break;
              }
              case Activity.RESULT_CANCELED:
                  break;
              // PayPal payment failure
              case 2: {
                  String errorID = data.getStringExtra("com.paypal.android.ERROR_ID");
                  String errorMessage = data.getStringExtra("com.paypal.android.ERROR_MESSAGE");
                  Toast.makeText(this, "Error:" + errorID + "\n" + errorMessage, 1000).show();
                  break;
              }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Blocking spinner for PayPal preparation that the user cannot dismiss.
     */
    private void initProgressDialog() {
        commonProgressDialog = ProgressDialog.show(this, "",
                getString(R.string.progress_bar_dialog_mes));
        commonProgressDialog.setCancelable(false);
    }
    
    /**
     * Reads the pay_url, appId, pid, price and name extras, then sets up the WebView, the close
     * button and both dialogs. An exception while building or loading the start URL is only
     * printed, so the activity stays open with whatever the WebView shows.
     */
    private void initialize() {
        Intent intent = getIntent();
        String payUrl = intent.getStringExtra("pay_url");
        String appId = intent.getStringExtra("appId");
        pid = intent.getStringExtra("pid");
        mPrice = intent.getStringExtra("price");
        mName = intent.getStringExtra("name");
        try {
        	WebSettings settings = mWebView.getSettings();
        	settings.setJavaScriptEnabled(true);
        	// The WebView does not save form entries or passwords typed into the payment pages.
        	settings.setSaveFormData(false);
            settings.setSavePassword(false);
        	// A cached copy is used whenever one exists, even if stale, and the network is used
        	// only on a cache miss.
        	settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        	PaymentWebViewClient client = new PaymentWebViewClient();
			mStartPayUrl = convertUrl(payUrl, appId);
			mWebView.loadUrl(mStartPayUrl);
			mWebView.setWebViewClient(client);
	        // Page scripts reach JavaScriptInterface under the name jsExtend.
	        mWebView.addJavascriptInterface(new JavaScriptInterface(), "jsExtend");
        } catch (ClientProtocolException e) {
			e.printStackTrace();
        } catch (IOException e) {
			e.printStackTrace();
        } catch (JSONException e) {
			e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        // A click hides the button and calls the page's own agree() function through a javascript:
        // URL.
        mClose.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View arg0) {
        	    mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mClose.setVisibility(View.GONE);
                        mWebView.loadUrl("javascript:agree()");
                    }
                });
        	}
        });
        mDialog = new ProgressDialog(this);
        mDialog.setCancelable(false);
        networkErrorDialog = AlertDialogFactory.buildAlertDialog(this, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // A retry passes only pid, so the PayPal status update is not sent again.
                        new PaymentVerify().execute(pid);
                        dialog.dismiss();
                        break;
                    default:
                        dialog.dismiss();
                        PaymentActivity.this.setResult(RESULT_CANCELED);
                        PaymentActivity.this.finish();
                }
            }
        });
    }
    
    /**
     * Builds the absolute start URL from the store host, the given path and a query of uid, appid,
     * imei, sid, pn and screen taken from the current user and device. For example, origin pay.php
     * with appId 42 gives the store root plus pay.php?uid=…&appid=42&…. With no signed-in user the
     * builder stays empty and an empty string is returned.
     */
    private String convertUrl(String origin, String appId) throws ClientProtocolException, IOException, JSONException {
        StringBuilder strBuilder = new StringBuilder();
        if (GeneralUtil.getUser(this) != null) {
            strBuilder.append("http://").append("appstore.example").append("/").append(origin).append("?uid=").append(GeneralUtil.getUser(this).getUid()).append("&appid=").append(
                    appId).append("&imei=").append(GeneralUtil.getIMEI(this)).append("&sid=").append(GeneralUtil.getUser(this).getSid()).append("&pn=").append(GeneralUtil.getPN()).append(
                "&screen=").append(GeneralUtil.getScreenSize(this));
        }
            
        return strBuilder.toString();
    }

    /**
     * Back does not close the page directly. It starts verification, whose result decides how the
     * activity finishes, and the key is reported as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new PaymentVerify().execute(pid);
            processed = true;
        } else {
            processed = super.onKeyDown(keyCode, event);
        }
        return processed;
    }

/**
 * Takes pid first and, after a PayPal success, the transaction id second. Runs the optional status
 * update and the download-path query off the main thread, then turns the server answer into the
 * activity result.
 */
class PaymentVerify extends AsyncTask<String, Void, HashMap<String, Object>> {
        
        @Override
        protected void onPreExecute() {
            // These checks keep the dialog from being shown twice when runs overlap, and from
            // being shown once the activity is finishing.
            if (mDialog != null && !mDialog.isShowing() && !isFinishing()) {
                mDialog.setMessage(getString(R.string.verify_payment));
                mDialog.show();
            }            
        }
        @Override
        protected HashMap<String, Object> doInBackground(String... params) {
            HashMap<String, Object> datas = null;
            try {
                // A failed status update is swallowed so the download-path lookup below still
                // runs.
                if (mIsPayPal && params.length > 1) {
                    NetworkManager.updatePayPalStatus(PaymentActivity.this, params[0], params[1]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            try {
                // With no parameters nothing is requested and datas stays null.
                if (params.length != 0) {
                    datas = NetworkManager.getDownloadPath(PaymentActivity.this, params[0]);
                }
            } catch (ClientProtocolException e) {
                Log.e("AppDetailActivity.java", "doInBackground", e);
            } catch (IOException e) {
                Log.e("AppDetailActivity.java", "doInBackground", e);
            } catch (JSONException e) {
                Log.e("AppDetailActivity.java", "doInBackground", e);
            }
            // Null means the request was not made or failed with one of the caught exceptions.
            return datas;
        }
        
        @Override
        protected void onPostExecute(final HashMap<String, Object> datas) {
            if (mDialog != null && mDialog.isShowing() && !isFinishing()) {
                mDialog.dismiss();
            }
            
            // The result branch runs when the server set reqsuccess, or when the error dialog is
            // absent, already showing, or the activity is finishing. Otherwise the retry dialog is
            // shown. Example: null datas with the dialog hidden shows the dialog; null datas with
            // the dialog already up finishes with RESULT_CANCELED.
            if ((datas != null && (Boolean)datas.get("reqsuccess")) || networkErrorDialog == null || networkErrorDialog.isShowing() || isFinishing()) {
                // paid must be exactly Boolean.TRUE; a missing key or any other value counts as
                // unpaid.
                boolean isPaid = datas != null && Boolean.TRUE.equals(datas.get("paid"));
                if (isPaid) {
                    String gainPath = ((String)datas.get("download_path")).trim();
                    String downloadPath;
                    
                    // A path starting with http is kept as given; a relative one such as
                    // files/a.apk becomes the store root followed by files/a.apk.
                    if (gainPath.startsWith("http")) {
                        downloadPath = gainPath;
                    } else {
                        downloadPath = "http://appstore.example/" + gainPath;
                    }
                    String downloadID = (String)datas.get("download_id");
                    Intent data = new Intent();
                    data.putExtra("downloadPath", downloadPath);
                    data.putExtra("downloadID", downloadID);
                    PaymentActivity.this.setResult(RESULT_OK, data);
                    PaymentActivity.this.finish();
                } else {
                    PaymentActivity.this.setResult(RESULT_CANCELED);
                    PaymentActivity.this.finish();
                }
            } else {
                networkErrorDialog.show();
            }
            
        }
    }

    /**
     * Methods here are called from page scripts through the jsExtend name. exit posts to mHandler,
     * which was created with the activity on the main thread, so PaymentVerify is started there.
     */
    final class JavaScriptInterface {

        /**
         * Steps back through the page history; with no history left, the activity finishes without
         * verification or an explicit result.
         */
        public void goBack() {
        	if (mWebView.canGoBack()) {
        		mWebView.goBack();
        	} else {
        		PaymentActivity.this.finish();
        	}
        }

        public void exit() {
        	// do verify
        	mHandler.post(new Runnable() {
                @Override
                public void run() {
                    new PaymentVerify().execute(pid);
                }
            });
        }

        public int getVersionCode() {
            return GeneralUtil.getVersionCode(mContext);
        }
        
        /**
         * Only 1 means visible and any other number hides the button. The value takes effect when
         * the current page finishes loading.
         */
        public void showButton(int nShow) {
            if (nShow == 1) {
                mShowBtn = View.VISIBLE;
            } else {
                mShowBtn = View.GONE;
            }
        }
        
        public void showPaypal() {
            (new initPayPalTask()).execute();
        }
    }
    
    /**
     * Shows the spinner, prepares the PayPal library and payment in the background, and opens the
     * PayPal screen for a result that onActivityResult handles.
     */
    class initPayPalTask extends AsyncTask<Void, Void, Void> {

        protected void onPreExecute() {
            if (commonProgressDialog == null) {
                initProgressDialog();
            }
            if (!commonProgressDialog.isShowing()) {
                commonProgressDialog.show();
            }
            super.onPreExecute();
        }

        protected Void doInBackground(Void... args) {
            try {
                // The first run in the process initialises the library with the app id; later runs
                // reuse the existing instance.
                if (mPayPalObj == null) {
                    mPayPalObj = PayPal.initWithAppID(mContext, mPayPalAppId, 1);
                } else {
                    mPayPalObj = PayPal.getInstance();
                }
                
                mPayPalObj.setLang("zh_TW");
                mPayPalObj.setShippingEnabled(false);
                
                // The payment always uses US dollars, the price string from the intent, the fixed
                // recipient and the product name as merchant name.
                PayPalPayment newPayment = new PayPalPayment();
                newPayment.setAmount(mPrice);
                newPayment.setCurrency("USD");
                newPayment.setRecipient(mRecipient);
                newPayment.setMerchantName(mName);
                Intent paypalintent = new Intent(mContext, PayPalActivity.class);
                paypalintent.putExtra("com.paypal.android.PAYPAL_PAYMENT", newPayment);
                startActivityForResult(paypalintent, PAYPAL_RESULT);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            if (commonProgressDialog != null) {
                commonProgressDialog.dismiss();
            }
            super.onPostExecute(result);
        }
    }
    
    
    /**
     * Keeps navigation inside this WebView and shows or hides the close button around page loads.
     */
    class PaymentWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Every navigation hides the close button; only a showButton call during the next page
        	// load brings it back.
        	mClose.setVisibility(View.GONE);
            // tel: links are neither loaded nor passed on, so nothing happens when one is
            // followed.
            if (!url.startsWith("tel:")) {
        		int pos = url.indexOf("?");
        		// redirect the store's EULA pages to the v2 page, keeping the query
        		if (pos > 0 && url.startsWith("http://appstore.example/")) {
        			// Takes the file name between the slash after the host and the query. Example:
        			// store root plus clienteula.php?uid=1 gives clienteula.php, and the URL
        			// becomes the v2 page followed by ?uid=1.
        			String urlFile = url.substring("http://".length() + "appstore.example".length() + 1, pos);
        			if (urlFile.equals("clienteula.php") || urlFile.equals("myprofile_clienteula.php")) {
        				urlFile = url.substring(pos);
        				url = "http://appstore.example" + "/myprofile_clienteula_v2.php" + urlFile;
        			}
        		}
                view.loadUrl(url);
            }
            // Returning true tells the WebView the navigation was handled here, because the URL
            // was loaded explicitly above.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Applies the visibility the page asked for while loading, then resets it so the next page
         * starts with the button hidden unless it asks again.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mHandler.post(new Runnable() {
				@Override
				public void run() {
					mClose.setVisibility(mShowBtn);
					mShowBtn = View.GONE;
				}
            });
        }
    }
}
