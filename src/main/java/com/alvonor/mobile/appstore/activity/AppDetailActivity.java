/*
 * Opens with the summary extras of the list row and fills the detail once DetailTask answers,
 * which is also what enables the OK button. OK runs DownloadPathTask: a paid answer goes straight
 * to startDownload, an unpaid one goes through PaymentActivity, whose OK result comes back through
 * onActivityResult into startDownload. startDownload needs the AppService binding made in onCreate
 * and the loaded mApp, records a provider row and stores its id in mAppDbId.
 * DownloadStatusReceiver uses that id to choose, among every download broadcast, the ones meant
 * for this page. Both tasks share the loading dialog and are cancelled, with the receiver and
 * binding released, in onDestroy.
 */
package com.alvonor.mobile.appstore.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.alvonor.mobile.appstore.App;
import com.alvonor.mobile.appstore.AppStoreApplication;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.network.NetworkManager;
import com.alvonor.mobile.appstore.provider.AppContentProvider;
import com.alvonor.mobile.appstore.service.AppService;
import com.alvonor.mobile.appstore.service.IAppServiceInterface;
import com.alvonor.mobile.appstore.service.download.entity.DownloadErrorInfo;
import com.alvonor.mobile.appstore.view.AlertDialogFactory;
import com.alvonor.mobile.appstore.view.BottomButtonView;
import com.alvonor.mobile.appstore.view.DetailView;
import com.alvonor.mobile.appstore.view.ItemInfoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Shows one app: the summary of the list row that opened it at once, then the details from the
 * server in a DetailView (agreement, comments and share rows). The bottom OK button downloads the
 * app, through PaymentActivity when it is not paid yet; cancel closes the page.
 */
public class AppDetailActivity extends Activity implements
		DialogInterface.OnClickListener {

	private static final String TAG = "AppDetailActivity";

	/**
	 * The request codes tell onActivityResult which child screen answered.
	 */
	private static final int REQUEST_COMMENT = 1;

	private static final int REQUEST_PAYMENT = 2;

	private ItemInfoView mTopInfoView;

	private DetailView mDetailView;

	private BottomButtonView mBottomButtonView;

	private ProgressDialog mLoadingDialog;

	private AlertDialog mExcepAlertDialog;

	private AppContentProvider mProvider;

	/**
	 * The app id from the "app_pid" extra; it keys the detail and download path requests and the
	 * provider lookups.
	 */
	private String mPid;

	private Bitmap mAppBitmap;

	private String mAppName;

	private String mAppSlogan;

	private float mAppRating;

	private String mAppState;

	/**
	 * The detail from the server; null until a load succeeded.
	 */
	private App mApp;

	/**
	 * Null until the detail loads; the agreement row passes it on as is.
	 */
	private String mEulaContent;

	/**
	 * The provider id of the app being downloaded from this page, -1 before a download starts.
	 */
	private int mAppDbId = -1;

	/**
	 * Null until the binding connects or after it drops; startDownload refuses to start without
	 * it.
	 */
	private IAppServiceInterface mService;

	/**
	 * The tasks are kept so a second tap or retry cannot start a parallel request and so onDestroy
	 * can cancel them.
	 */
	private DetailTask mDetailTask;

	private DownloadPathTask mDownloadPathTask;

	private DownloadStatusReceiver mDownloadReceiver;

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IAppServiceInterface.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// An OutOfMemoryError anywhere in setup, such as while decoding the layout, ends in the
		// out-of-memory dialog instead of a crash.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.app_detail_activity);
			AppStoreApplication.getInstance().addActivity(this);
			mProvider = AppContentProvider.getInstance(this);
			// Sets the network mode before loadDetail sends its first request.
			String isWap = GeneralUtil.isCMWAP(this);
			NetworkManager.setCMWAP(isWap);
			// The dialogs must exist before loadDetail, since the task's onPreExecute shows the
			// loading dialog and a failed answer shows the alert.
			initDialog();
			initUIComponent();

			// The binding and the progress receiver live as long as the page, so a payment page
			// on top does not drop the service a download needs.
			GeneralUtil.bindToService(this, mConnection);
			mDownloadReceiver = new DownloadStatusReceiver();
			IntentFilter downloadFilter = new IntentFilter();
			downloadFilter.addAction(AppService.BROADCAST_DOWNLOAD_UPDATE);
			downloadFilter.addAction(AppService.BROADCAST_DOWNLOAD_ERROR);
			registerReceiver(mDownloadReceiver, downloadFilter);

			// Runs last because the answer writes into views that initUIComponent has just found.
			loadDetail();
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "onCreate()", e);
			System.gc();
			GeneralUtil.showOutMemoryDlg(this);
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing the dialogs here keeps a showing dialog from outliving its window.
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		if (mExcepAlertDialog != null && mExcepAlertDialog.isShowing()) {
			mExcepAlertDialog.dismiss();
		}
		if (mDetailTask != null && mDetailTask.getStatus() == Status.RUNNING) {
			// cancel(false) lets a running request finish in the background, but AsyncTask then
			// calls onCancelled instead of onPostExecute, so no answer touches the destroyed page.
			mDetailTask.cancel(false);
			mDetailTask = null;
		}
		if (mDownloadPathTask != null
				&& mDownloadPathTask.getStatus() == Status.RUNNING) {
			mDownloadPathTask.cancel(false);
			mDownloadPathTask = null;
		}
		if (mDownloadReceiver != null) {
			unregisterReceiver(mDownloadReceiver);
			mDownloadReceiver = null;
		}
		// Uses the connection that bindToService kept for this context.
		GeneralUtil.unbindFromService(this);
		super.onDestroy();
	}

	private void initDialog() {
		mLoadingDialog = new ProgressDialog(this);
		mLoadingDialog.setMessage(getString(R.string.progress_bar_dialog_mes));
		// Back can close the loading dialog; the request still runs and its answer is still
		// handled.
		mLoadingDialog.setCancelable(true);
		// This activity listens to the alert's buttons through onClick below.
		mExcepAlertDialog = AlertDialogFactory.buildAlertDialog(this, this);
	}

	/**
	 * Shows the row's summary from the extras and wires the detail rows and the buttons.
	 */
	private void initUIComponent() {
		Intent intent = getIntent();
		mPid = intent.getStringExtra("app_pid");
		mAppBitmap = (Bitmap) intent.getParcelableExtra("app_bitmap");
		mAppName = toText(intent.getCharSequenceExtra("app_name"));
		mAppSlogan = toText(intent.getCharSequenceExtra("app_slogan"));
		mAppRating = intent.getFloatExtra("app_rating", 0);
		mAppState = toText(intent.getCharSequenceExtra("app_state"));

		mTopInfoView = (ItemInfoView) findViewById(R.id.top_app_message);
		// The bitmap is the parcelled row icon, passed on unchanged to the agreement and comment
		// screens.
		mTopInfoView.updateAppImg(new BitmapDrawable(mAppBitmap));
		mTopInfoView.updateAppName(mAppName);
		mTopInfoView.updateAppSlogan(mAppSlogan);
		mTopInfoView.updateRatingStarByRating(mAppRating);
		mTopInfoView.updateAppState(mAppState);

		mDetailView = (DetailView) findViewById(R.id.center_app_detail);
		mDetailView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row id, not its position, picks the action, so DetailView decides the row
				// order.
				if (id == DetailView.ENTER_AGREEMENT_ACTIVITY) {
					startActivity(putSummaryExtras(new Intent(
							AppDetailActivity.this, EulaActivity.class))
							.putExtra("eula_content", mEulaContent));
				} else if (id == DetailView.ENTER_COMMENT_ACTIVITY) {
					Intent comment = putSummaryExtras(new Intent(
							AppDetailActivity.this, CommentActivity.class));
					comment.putExtra("app_pid", mPid);
					// Provider status 6 is the installed state, as GeneralUtil also reads it.
					comment.putExtra("app_installed",
							mProvider.getDownloadStatus(mPid) == 6);
					startActivityForResult(comment, REQUEST_COMMENT);
				} else if (id == DetailView.ENTER_SHARE_ACTIVITY) {
					shareApp();
				}
			}
		});

		mBottomButtonView = (BottomButtonView) findViewById(R.id.bottom_button_view);
		mBottomButtonView.setBtnOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignores the tap until the detail has loaded and while a path request is pending
				// or running, so a double tap starts one request only.
				if (mApp != null && (mDownloadPathTask == null
						|| mDownloadPathTask.getStatus() == Status.FINISHED)) {
					mDownloadPathTask = new DownloadPathTask();
					mDownloadPathTask.execute();
				}
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Nothing can be downloaded before the detail has loaded.
		mBottomButtonView.setButtonEnable(false, true);
	}

	/**
	 * The extras may be any CharSequence or missing; a missing one stays null.
	 */
	private static String toText(CharSequence text) {
		return text == null ? null : text.toString();
	}

	/**
	 * The summary extras that EulaActivity and CommentActivity read for their top row.
	 */
	private Intent putSummaryExtras(Intent intent) {
		// The same extras that this page reads in initUIComponent, so the child screens repeat its
		// top row.
		return intent.putExtra("app_bitmap", mAppBitmap)
				.putExtra("app_name", mAppName)
				.putExtra("app_slogan", mAppSlogan)
				.putExtra("app_rating", mAppRating)
				.putExtra("app_state", mAppState);
	}

	private void shareApp() {
		// Joins the app name between fixed string resources, in this order.
		String text = new StringBuilder(getString(R.string.manage_share_text_item1))
				.append(mApp.getName())
				.append(getString(R.string.manage_share_text_item2))
				.append(getString(R.string.manage_share_text_item3))
				.append(getString(R.string.manage_share_text_item4))
				.append(getString(R.string.manage_share_text_item5))
				.toString();
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(send,
				getString(R.string.manage_share_title)));
	}

	private void loadDetail() {
		// Same guard as the OK button: a retry while a detail request is still running does
		// nothing.
		if (mDetailTask == null || mDetailTask.getStatus() == Status.FINISHED) {
			mDetailTask = new DetailTask();
			mDetailTask.execute();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Retry loads the detail again; cancel only closes the dialog.
		if (mExcepAlertDialog == dialog && which == AlertDialog.BUTTON_POSITIVE) {
			loadDetail();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_COMMENT) {
			// The result carries check=post_review and the review; AppService posts it.
			if (resultCode == RESULT_OK && data != null) {
				// Keeps the result's action and extras and only retargets the intent at
				// AppService.
				data.setClass(this, AppService.class);
				startService(data);
			}
		} else if (requestCode == REQUEST_PAYMENT) {
			if (resultCode == RESULT_OK && data != null) {
				// PaymentActivity returns the path and id under these extra names.
				startDownload(data.getStringExtra("downloadPath"),
						data.getStringExtra("downloadID"));
			} else {
				// Any result but OK with data, back included, counts as a failed payment.
				Toast.makeText(this, R.string.error_in_paying,
						Toast.LENGTH_SHORT).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Records the app in the provider and has AppService download it, then shows the progress
	 * rows.
	 */
	private void startDownload(String downloadPath, String downloadId) {
		// Without a bound service no provider row is created; the provider also answers -1 when it
		// cannot record the app.
		int appDbId = mService == null ? -1 : mProvider.createNewDownloadApp(mApp);
		if (appDbId == -1) {
			Log.e(TAG, "download can not be started for pid " + mPid);
			Toast.makeText(this, R.string.error_happen_on_downloading,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// The server's download id is stored on the row before the service starts on it.
		mProvider.updateAppDownloadId(appDbId, downloadId);
		try {
			mService.downloadApp(appDbId, downloadPath, mApp.getFileName(),
					downloadId, mApp.getName(), mPid);
		} catch (RemoteException e) {
			Log.e(TAG, "startDownload()", e);
			return;
		}
		// Set only after the service accepted the job, since the receiver uses it to pick this
		// download's broadcasts.
		mAppDbId = appDbId;
		// OK stays off during the download and is enabled again only by an error for this row.
		mBottomButtonView.setButtonEnable(false, true);
		mDetailView.setProgressDisplayEnable(true);
		mDetailView.notifyAllToList();
	}

	/**
	 * A request behind the loading dialog. The answer is null when the request threw.
	 */
	private abstract class RequestTask extends AsyncTask<Void, Void, HashMap<String, Object>> {

		/**
		 * Runs on the background thread; any of these exceptions becomes a null answer.
		 */
		protected abstract HashMap<String, Object> request() throws ClientProtocolException,
				IOException, JSONException;

		/**
		 * Runs on the UI thread after the dialog is gone, with the parsed answer or null.
		 */
		protected abstract void onAnswer(HashMap<String, Object> datas);

		@Override
		protected void onPreExecute() {
			// Skips showing the dialog while the page is finishing, and does not show it twice
			// when a second task starts.
			if (mLoadingDialog != null && !mLoadingDialog.isShowing()
					&& !isFinishing()) {
				mLoadingDialog.show();
			}
			super.onPreExecute();
		}

		@Override
		protected HashMap<String, Object> doInBackground(Void... params) {
			try {
				return request();
			} catch (ClientProtocolException e) {
				Log.e(TAG, getClass().getSimpleName() + ".doInBackground()", e);
			} catch (IOException e) {
				Log.e(TAG, getClass().getSimpleName() + ".doInBackground()", e);
			} catch (JSONException e) {
				Log.e(TAG, getClass().getSimpleName() + ".doInBackground()", e);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> datas) {
			if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
			// Called after the dismiss so that onAnswer can show the retry dialog on a clear
			// screen.
			onAnswer(datas);
			super.onPostExecute(datas);
		}
	}

	/**
	 * Loads the app's detail (Proto 5). A null answer, reqsuccess false or an exception shows the
	 * retry dialog.
	 */
	private class DetailTask extends RequestTask {

		@Override
		protected HashMap<String, Object> request() throws ClientProtocolException,
				IOException, JSONException {
			return NetworkManager.getAppDetailInfo(AppDetailActivity.this, mPid);
		}

		@Override
		protected void onAnswer(HashMap<String, Object> datas) {
			if (datas == null || !(Boolean) datas.get("reqsuccess")) {
				// Avoids stacking the alert when it is already showing, for example after a quick
				// retry failed.
				if (!isFinishing() && !mExcepAlertDialog.isShowing()) {
					mExcepAlertDialog.show();
				}
			} else {
				mApp = (App) datas.get("app_detail");
				mEulaContent = (String) datas.get("app_eula");
				mDetailView.setApp(mApp);
				// Both buttons turn on only now that mApp is set.
				mBottomButtonView.setButtonEnable(true, true);
			}
		}
	}

	/**
	 * Asks for the download path (Proto 9). A paid app downloads at once, an unpaid one opens
	 * PaymentActivity.
	 */
	private class DownloadPathTask extends RequestTask {

		@Override
		protected HashMap<String, Object> request() throws ClientProtocolException,
				IOException, JSONException {
			return NetworkManager.getDownloadPath(AppDetailActivity.this, mPid, "0");
		}

		@Override
		protected void onAnswer(HashMap<String, Object> datas) {
			if (datas == null || !(Boolean) datas.get("reqsuccess")) {
				Toast.makeText(AppDetailActivity.this,
						R.string.error_happen_on_downloading,
						Toast.LENGTH_SHORT).show();
			} else if ((Boolean) datas.get("paid")) {
				String gainPath = ((String) datas.get("download_path")).trim();
				String downloadPath;
				if (gainPath.startsWith("http")) {
					downloadPath = gainPath;
				} else {
					downloadPath = "http://appstore.example/" + gainPath;
				}
				startDownload(downloadPath, (String) datas.get("download_id"));
			} else {
				Intent pay = new Intent(AppDetailActivity.this,
						PaymentActivity.class);
				// Price and name come from the loaded detail; pay_url and appId come from this
				// answer.
				pay.putExtra("pay_url", (String) datas.get("pay_url"))
						.putExtra("appId", (String) datas.get("appId"))
						.putExtra("pid", mPid)
						.putExtra("price", mApp.getPrice())
						.putExtra("name", mApp.getName());
				startActivityForResult(pay, REQUEST_PAYMENT);
			}
		}
	}

	/**
	 * Shows the progress of this page's download in the DetailView. At 100 % the rows turn to the
	 * installing text; an error hides them and lets the user try again.
	 */
	class DownloadStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Before a download starts here, or after its error, every broadcast is ignored.
			if (mAppDbId == -1) {
				return;
			}
			if (AppService.BROADCAST_DOWNLOAD_UPDATE.equals(action)) {
				// Update broadcasts reach every registered receiver, so only the ones for this
				// page's provider row are shown.
				if (intent.getIntExtra(AppService.DOWNLOAD_APP_DBID, -1) == mAppDbId) {
					int value = intent.getIntExtra(
							AppService.DOWNLOAD_PROGRESS_VALUE, 0);
					mDetailView.setProgressValue(value);
					if (value == 100) {
						mDetailView.setProgressBarTextInit();
					}
				}
			} else if (AppService.BROADCAST_DOWNLOAD_ERROR.equals(action)) {
				DownloadErrorInfo errorInfo = intent
						.getParcelableExtra(AppService.DOWNLOAD_ERROR_TYPE);
				if (errorInfo != null && errorInfo.getAppDbId() == mAppDbId) {
					// Resetting the id ignores later broadcasts for the failed row and lets OK
					// start a new download.
					mAppDbId = -1;
					mDetailView.setProgressDisplayEnable(false);
					mDetailView.notifyAllToList();
					mBottomButtonView.setButtonEnable(true, true);
					Toast.makeText(AppDetailActivity.this,
							R.string.error_happen_on_downloading,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Writes an icon's bytes to the given file; the caller creates its folder.
	 */
	static void createCacheFile(File file, byte[] bytes) throws IOException {
		// Opening the stream truncates an existing file; the finally block closes it even when the
		// write throws.
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(bytes);
		} finally {
			fos.close();
		}
	}
}
