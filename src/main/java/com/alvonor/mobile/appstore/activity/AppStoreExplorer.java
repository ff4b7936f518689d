/*
 * Hosts a WebView for store pages that arrive through a "url" extra. initialize turns on
 * JavaScript, installs the page and chrome clients, and exposes JavaScriptInterface as "jsExtend"
 * only when the starting URL passes isStorePage. PaymentWebViewClient handles every link: it
 * rewrites one EULA page, keeps store pages in the WebView and hands all other URLs to another
 * activity. Page script sets mShowBtn through showButton, and onPageFinished applies that value to
 * the agree-button bar and then resets it. Pressing the agree button calls the page's agree()
 * function.
 */
package com.alvonor.mobile.appstore.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alvonor.mobile.appstore.AppStoreApplication;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.network.HTTPUtil;
import com.alvonor.mobile.appstore.network.NetworkManager;

public class AppStoreExplorer extends Activity
{
    private static final String TAG = "AppStoreExplorer";
    private WebView mWebView;
    private LinearLayout mBtnLayout;
    private Button mAgree;
    /**
     * Created on the UI thread, so runnables posted to it change views on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds the visibility the agree-button bar should get after the next page load. Page script
     * sets it, and onPageFinished applies it and resets it to GONE.
     */
    private int mShowBtn = View.GONE;
    private Context mContext;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	try{
    		super.onCreate(savedInstanceState);
    		setContentView(R.layout.app_store_explorer);
    		AppStoreApplication.getInstance().addActivity(this);
            Log.i(TAG, "-------in onCreate start ----------------");
            mContext = this;
            mWebView = (WebView)findViewById(R.id.explorer);
            mBtnLayout = (LinearLayout)findViewById(R.id.btn_layout);
            mAgree = (Button)findViewById(R.id.agree_eula);
            
            String isWap = GeneralUtil.isCMWAP(this);
            NetworkManager.setCMWAP(isWap);
            
            initialize();
            Log.i(TAG, "-------in onCreate end ----------------");
    	}
    	catch(OutOfMemoryError e){
    		e.printStackTrace();
    		System.gc();
    		GeneralUtil.showOutMemoryDlg(this);
    	}
    }
    
    @Override
    protected void onDestroy() {
    	if (mWebView != null)
    	{
    		// Clears the cached pages, disk files included, and any saved form data before the
    		// activity goes away.
    		mWebView.clearCache(true);
    		mWebView.clearFormData();
    	}
    	super.onDestroy();
    }

    final class CustomWebChromeClient extends WebChromeClient 
    {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        	new AlertDialog.Builder(AppStoreExplorer.this)
        	.setTitle(R.string.app_name)
        	.setMessage(message)
        	.setPositiveButton(android.R.string.ok,
        	new DialogInterface.OnClickListener() 
        	{
        		public void onClick(DialogInterface dialog, int which) 
        		{		
        			result.confirm();
        		}
        	})
        	.setCancelable(false)
        	.create()
        	.show();
            Log.i(TAG, "-------in CustomWebChromeClient-----------------");
            return true;
        }
    }
    
    class PaymentWebViewClient extends WebViewClient
    {
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        	// Every link hides the agree-button bar. onPageFinished shows it again only if the new
        	// page asks for it through showButton.
        	mBtnLayout.setVisibility(View.GONE);
        	// tel: links skip this block and reach the final return true, so the WebView loads
        	// nothing for them.
        	if (!url.startsWith("tel:"))
        	{
        		int queryStart = url.indexOf("?");        		
        		int pageStart = "http://".length() + "appstore.example".length() + 1;
        		
        		if(queryStart > 0 && queryStart >= pageStart
        				&& url.substring(pageStart, queryStart).equals("myprofile_clienteula.php"))
        		{
        			String query = url.substring(queryStart);
        			url = "http://appstore.example";
        			url += "/myprofile_clienteula_v2.php";
        			url += query;
        		}
        		// Only the store's own pages load here, where the jsExtend bridge is; any other
        		// site opens in the browser.
        		if (isStorePage(url))
        		{
        			view.loadUrl(url);
        		}
        		else
        		{
        			try
        			{
        				// Any URL that is not a store page goes to whichever activity handles
        				// ACTION_VIEW. If no activity does, the link is only logged.
        				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        			}
        			catch (ActivityNotFoundException e)
        			{
        				Log.e(TAG, "No activity opens " + url, e);
        			}
        		}
                Log.i(TAG, "-------in shouldOverrideUrlLoading-----------------");
        	}
        	// Returning true for every URL means the WebView never follows a link by itself. Pages
        	// load only through the view.loadUrl call above.
        	return true;
        }
        
        public void onTooManyRedirects(WebView view, Message cancelMsg,
                Message continueMsg)
        {
        	super.onTooManyRedirects(view, cancelMsg, continueMsg);
            Log.i(TAG, "-------in onTooManyRedirects-----------------");
        }
        
        public void onFormResubmission(WebView view, Message dontResend,
                Message resend)
        {
        	super.onFormResubmission(view, dontResend, resend);
            Log.i(TAG, "-------in onFormResubmission-----------------");
        }
        
        public void onReceivedHttpAuthRequest(WebView view,
                HttpAuthHandler handler, String host, String realm)
        {
        	super.onReceivedHttpAuthRequest(view, handler, host, realm);
            Log.i(TAG, "-------in onReceivedHttpAuthRequest-----------------");
        }
        
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
        	super.onPageStarted(view, url, favicon);
            Log.i(TAG, "-------in onPageStarted-----------------");
        }
        
        public void onPageFinished(WebView view, String url)
        {
        	super.onPageFinished(view, url);
            Log.i(TAG, "-------in onPageFinished-----------------");
            // Posted to the UI thread. It applies the visibility the page asked for during this
            // load, then resets the value so the next page starts with the bar hidden.
            mHandler.post(new Runnable()
            {
            	public void run() 
            	{
            		mBtnLayout.setVisibility(mShowBtn);
            		mShowBtn = View.GONE;
            		Log.i(TAG, "-------in onPageFinished run-----------------");
            	}
            });
        }
    }
    
    /**
     * Page script calls these methods as jsExtend.goBack(), jsExtend.showButton(1) and so on. The
     * bridge is registered only when the starting URL is a store page.
     */
    final class JavaScriptInterface
    {
    	JavaScriptInterface()
    	{
    		Log.i(TAG, "-------in JavaScriptInterface-----------------");
    	}
    	
    	public void goBack()
    	{
    		// Page script calls this on the bridge's thread; the WebView is touched on the UI thread.
    		mHandler.post(new Runnable()
    		{
    			public void run()
    			{
    				if (mWebView.canGoBack())
    				{
    					mWebView.goBack();
    					Log.i(TAG, "-------in if goBack-----------------");
    				}
    				else
    				{
    					finish();
    					Log.i(TAG, "-------in if else-----------------");
    				}
    			}
    		});
    	}
    	
    	public void exit()
    	{
    		// Calls finish directly from the bridge call, unlike goBack, which posts its work to
    		// the handler.
    		finish();
    		Log.i(TAG, "-------in exit-----------------");
    	}
    	
    	public int getVersionCode()
    	{
    		Log.i(TAG, "-------in getVersionCode-----------------");
    		return GeneralUtil.getVersionCode(mContext);
    	}
    	
    	public void showButton(int nShow)
    	{
    		// Only 1 shows the bar, and any other value hides it. The choice takes effect when the
    		// current page finishes loading.
    		if (nShow == 1)
    		{
    			Log.i(TAG, "-------in if showButton-----------------");
         		mShowBtn = View.VISIBLE;
    		}
    		else
    		{
    			Log.i(TAG, "-------in else showButton-----------------");
    			mShowBtn = View.GONE;
    		}
    	}
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	boolean bDown = true;
    	Log.i(TAG, "-------in onKeyDown-----------------");
            // Back closes the activity rather than stepping back through the WebView history. Page
            // history is reachable only through jsExtend.goBack.
            if(keyCode == KeyEvent.KEYCODE_BACK)
            {
            	finish();
            	Log.i(TAG, "-------in if onKeyDown-----------------");
            }
            else
            	bDown = super.onKeyDown(keyCode, event);
        return bDown;
    }
    
    /**
     * True for a page of the store's own hosts, the pages that may use the jsExtend bridge.
     */
    private static boolean isStorePage(String url)
    {
    	String host = url == null ? null : Uri.parse(url).getHost();
    	return host != null && ("http://" + host).matches(HTTPUtil.STORE_HOST);
    }
    
    /**
     * Initialize
     */
    private void initialize()
    {
    	// The extra is loaded exactly as given. When it is absent, isStorePage receives null and
    	// no bridge is added.
    	String sUrl = getIntent().getStringExtra("url");
    	WebSettings webSettings = mWebView.getSettings();
    	webSettings.setJavaScriptEnabled(true);
    	webSettings.setSaveFormData(false);
    	webSettings.setSavePassword(false);
    	// Cache-first mode: a cached copy is used even when it has expired, and the network is
    	// used only when nothing is cached.
    	webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    	
    	PaymentWebViewClient customWebViewClient = new PaymentWebViewClient();
    	mWebView.setWebViewClient(customWebViewClient);
    	mWebView.setWebChromeClient(new CustomWebChromeClient());
    	// Whether the bridge is added depends on the starting URL alone. Pages reached later
    	// through links keep the decision made here.
    	if (isStorePage(sUrl))
    	{
    		mWebView.addJavascriptInterface(new JavaScriptInterface(), "jsExtend");
    	}
    	mWebView.loadUrl(sUrl);
    	Log.i(TAG, "-------in initialize-----------------");
    	
    	mAgree.setOnClickListener(new OnClickListener()
    	{
			
			@Override
			public void onClick(View v) 
			{
				// Hides the bar and runs the page's global agree() function, so the loaded page
				// must define that function.
				mHandler.post(new Runnable()
				{
					public void run() 
					{
						mBtnLayout.setVisibility(View.GONE);
						mWebView.loadUrl("javascript:agree()");
				    	Log.i(TAG, "-------in setOnClickListener run------------");
					}
				});
			}
    	});
    }

}
