/*
 * Runs the store's background work: it keeps one download job per app database id, and starts and
 * controls those jobs through a binder or direct calls. Start commands can prune the app database,
 * check for a newer client or post a review. A background thread and several broadcast receivers
 * keep database rows in step with installed packages and mounted storage. Download callbacks
 * broadcast progress and errors, and post a notification when a download finishes. When the system
 * adds a downloaded package, the service marks it installed, broadcasts POST_INSTALLED_STATUS, and
 * on receiving that broadcast deletes the APK and reports the install to the server.
 */
package com.alvonor.mobile.appstore.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alvonor.mobile.appstore.App;
import com.alvonor.mobile.appstore.AppStoreApplication;
import com.alvonor.mobile.appstore.ConstantValues;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.activity.DecryptActivity;
import com.alvonor.mobile.appstore.activity.UpdateSelfWindowActivity;
import com.alvonor.mobile.appstore.network.NetworkManager;
import com.alvonor.mobile.appstore.provider.AppContentProvider;
import com.alvonor.mobile.appstore.service.download.DownloadManager;
import com.alvonor.mobile.appstore.service.download.OnDownloadStatusChangedListener;
import com.alvonor.mobile.appstore.service.download.entity.DownloadErrorInfo;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Application Service main class. All the inner downloader related activity
 * will be handled here. Auto-File-Check will be handled here. App status check
 * will also be handled here!
 * 
 */
public class AppService extends Service {
	/**
	 * Actions broadcast by DownloadStatusListener; the DOWNLOAD_* keys below name the extras they
	 * carry.
	 */
	public static final String BROADCAST_DOWNLOAD_COMPLETE = "com.alvonor.mobile.appstore.download.complete";
	public static final String BROADCAST_DOWNLOAD_ERROR = "com.alvonor.mobile.appstore.download.error";
	public static final String BROADCAST_DOWNLOAD_UPDATE = "com.alvonor.mobile.appstore.download.update";
	public static final String DOWNLOAD_APP_PID = "app_pid";
	public static final String DOWNLOAD_APP_DBID = "app_db_id";
	public static final String DOWNLOAD_PROGRESS_VALUE = "progress_value";
	public static final String DOWNLOAD_ERROR_TYPE = "error_type";
	/**
	 * POST_REVIEW, UPDATE_SYSTEM_PACKAGE and UPDATE_SELF are values of the CHECK_CMD extra that
	 * onStart dispatches on; the MYREVIEW_* keys carry the review fields.
	 */
	public static final String POST_REVIEW = "post_review";
	public static final String MYREVIEW_COMMENT = "myreview_comment";
	public static final String MYREVIEW_RATE = "myreview_rate";
	public static final String MYREVIEW_PID = "myreview_pid";
	/**
	 * Broadcast by checkSelfUpdate as soon as the server reports a newer client version.
	 */
	public static final String BROADCAST_CHECK_UPDATE = "com.alvonor.mobile.appstore.check.update";
	public static final String CHECK_CMD = "check";
	public static final String UPDATE_SYSTEM_PACKAGE = "update_system_package";
	public static final String UPDATE_SELF = "update_self";
	/**
	 * Boolean extra for UPDATE_SELF; when true, the "no update" toast is not shown.
	 */
	public static final String IS_CHECK_SELF_FIRST="IS_CHECK_SELF_FIRST";
	/** Held by this app alone (signature), so only it sends POST_INSTALLED_STATUS. */
	public static final String POST_INSTALLED_PERMISSION = "com.alvonor.mobile.appstore.permission.POST_INSTALLED_STATUS";

	public final static String TAG = "AppService";

	/**
	 * Volatile because the monitor thread reads it in its loop condition while onStart and
	 * onDestroy write it from the main thread.
	 */
	private volatile boolean isMonitoring = true;
	private boolean isServiceDestroying = false;
	private AppContentProvider mAppProvider;
	/**
	 * Non-null only while registered, so registerExternalStorageListener can skip a second
	 * registration.
	 */
	private BroadcastReceiver mUnmountReceiver = null;
	private PostInstalledFinishReceiver mPostInstalledReceiver = null;
	/**
	 * The most recent self-update thread; checkSelfUpdate replaces it on each call.
	 */
	private Thread updateSelfThread = null;

	private NotificationManager mNotificationManager;
	/**
	 * Maps an app pid string to the notification id used for that app.
	 */
	private SharedPreferences mNotificationSharedPreferences;
	private int appStoreId = 1;
	private Handler uiHandler;
	/**
	 * Last notification id, parsed from the pid in onPostDownloaded and also used as the
	 * PendingIntent request code.
	 */
	private int mPid = 0;

	/**
	 * One DownloadManager per app database id. Binder threads, download callbacks and the main
	 * thread all use it, so every access locks on the map itself.
	 */
	private HashMap<Integer, DownloadManager> downloadPools = new HashMap<Integer, DownloadManager>();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Binder calls run on binder threads and forward to the service methods; pause/resume and
	 * delete are not exposed here.
	 */
	private IAppServiceInterface.Stub mBinder = new IAppServiceInterface.Stub() {
		public void downloadApp(int appDbId, String url, String fileName,
				String downloadId, String appName, String pid)
				throws RemoteException {
			AppService.this.downloadApp(appDbId, url, fileName,
					downloadId, appName, pid);
		}

		public int getDownloadProgress(int appDbId) throws RemoteException {
			return AppService.this.getDownloadProgress(appDbId);
		}

		public int getDownloadStatus(int appDbId) throws RemoteException {
			return AppService.this.getDownloadStatus(appDbId);
		}

		public void cancelDownload(int appDbId) {
			AppService.this.cancelDownload(appDbId);
		}

	};

	@Override
	public void onCreate() {
		super.onCreate();
		mAppProvider = AppContentProvider.getInstance(this);
		mPostInstalledReceiver = new PostInstalledFinishReceiver();
		IntentFilter installFilter = new IntentFilter();
		installFilter
				.addAction("com.alvonor.appstore.android.POST_INSTALLED_STATUS");
		// Registered with POST_INSTALLED_PERMISSION, so only senders holding that permission reach
		// this receiver.
		registerReceiver(mPostInstalledReceiver, installFilter,
				POST_INSTALLED_PERMISSION, null);
		IntentFilter addedFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// ACTION_PACKAGE_ADDED carries a package: URI, so without this data scheme the filter
		// would not match.
		addedFilter.addDataScheme("package");
		registerReceiver(mPackageAddedReceiver, addedFilter);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationSharedPreferences = getSharedPreferences(
				"app_install_notification",
				MODE_PRIVATE);		
		uiHandler = new Handler(getMainLooper());
		// Prunes removed apps first, then starts the periodic monitor thread, then listens for
		// media eject.
		updateDatabase();
		checkSystemStoredFile();
		registerExternalStorageListener();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// The intent can be null when the system restarts the service after killing it, so nothing
		// is dispatched then.
		if (intent != null) {
			String check = intent.getStringExtra(CHECK_CMD);
			if (check != null) {
				// UPDATE_SYSTEM_PACKAGE turns monitoring back on and prunes deleted apps from the
				// database.
				if (check.equals(UPDATE_SYSTEM_PACKAGE)) {
					if (!isMonitoring)
						isMonitoring = true;
					updateDatabase();
				} else if (check.equals(UPDATE_SELF)) {
					boolean isCheckSelfFirst=intent.getBooleanExtra(IS_CHECK_SELF_FIRST, false);
					
					checkSelfUpdate(isCheckSelfFirst);
				} else if (check.equals(POST_REVIEW)) {
					// A missing rate extra defaults to -1f, which postReview treats as "rating
					// unchanged".
					postReview(intent.getStringExtra(MYREVIEW_PID),
							intent.getFloatExtra(MYREVIEW_RATE, -1f),
							intent.getStringExtra(MYREVIEW_COMMENT));
				}
			}
		}
	}

	private void checkSelfUpdate(final boolean isFirstCalled) {

		// interrupt() only sets a flag; run() does not check it, so an older check's network calls
		// can still finish after a newer thread starts.
		if (updateSelfThread != null && !updateSelfThread.isInterrupted()) {
			updateSelfThread.interrupt();
			updateSelfThread = null;
		}

		if (updateSelfThread == null) {
			updateSelfThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						NetworkManager.getSystemEula(AppService.this);
						boolean checkResult =GeneralUtil
								.hasNewVersion(AppService.this);
						// When a new version exists, the broadcast goes out first; the upgrade
						// window opens only if the upgrade info holds a client_app entry.
						if (checkResult) {
							Intent update = new Intent(
									AppService.BROADCAST_CHECK_UPDATE);
							sendBroadcast(update);
							HashMap<String, Object> version = NetworkManager
									.getSelfVerUpgrade(AppService.this);
							if (version != null && version.get("client_app") != null) {
								startActivity(new Intent(AppService.this,
										UpdateSelfWindowActivity.class).addFlags(
										Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(
										"client_file_name",
										((App) version.get("client_app")).getFileName()));
							}
						}else if(!isFirstCalled){
						    // Toasts must be shown from the main thread, so the "no update"
						    // message is posted through uiHandler.
						    uiHandler.post(new Runnable(){
                                @Override
                                public void run() {
                                    Toast toast = Toast
                                            .makeText(AppService.this,
                                                    getString(R.string.update_msg),
                                                    500);
                                    toast.show();
                                }});
						}
					} catch (ClientProtocolException e) {
						Log.e(TAG,
								"Client Protocol exception when update self", e);
					} catch (IOException e) {
						Log.e(TAG, "IO exception when update self", e);
					} catch (JSONException e) {
						Log.e(TAG, "JSON exception when update self", e);
					}
				}
			});
			updateSelfThread.start();
		}
	}

	private void updateDatabase() {
		mAppProvider.removeDeletedApp();
	}

	/**
	 * Posts the rating (-1 = unchanged) and the comment (null = unchanged) of
	 * an app and tells the user how it went.
	 */
	private void postReview(final String pid, final float rate,
			final String comment) {
		// Shown at once on the calling thread, before the network work starts on a new thread.
		Toast.makeText(this, R.string.sending_comment_to_server,
				Toast.LENGTH_SHORT).show();
		new Thread(new Runnable() {
			public void run() {
				boolean sent = false;
				try {
					// The rating is skipped when rate is -1f, and the comment when it is null. For
					// example, rate -1f and a successful comment give sent = true; rate 4 with a
					// failed request and a null comment gives sent = false.
					sent = rate == -1f || isReqSuccess(NetworkManager.postRating(
							AppService.this, pid, rate));
					// The comment is posted even when the rating failed; "&& sent" keeps a rating
					// failure in the final result.
					sent = (comment == null || isReqSuccess(NetworkManager
							.postComment(AppService.this, pid, comment))) && sent;
				} catch (ClientProtocolException e) {
					Log.e(TAG, "Client Protocol exception when post review", e);
				} catch (IOException e) {
					Log.e(TAG, "IO exception when post review", e);
				} catch (JSONException e) {
					Log.e(TAG, "JSON exception when post review", e);
				}
				final int message = sent ? R.string.sending_comment_success
						: R.string.sending_comment_failed;
				uiHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(AppService.this, message,
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}

	private static boolean isReqSuccess(HashMap<String, Object> resp) {
		// Boolean.TRUE.equals yields false for a null response, a missing "reqsuccess" key or a
		// non-Boolean value.
		return resp != null && Boolean.TRUE.equals(resp.get("reqsuccess"));
	}

	@Override
	public void onDestroy() {
		isServiceDestroying = true;
		// Receivers are dropped first, then active downloads are closed; clearing isMonitoring
		// lets the monitor loop exit when it next checks its condition.
		if (mUnmountReceiver != null) {
			unregisterReceiver(mUnmountReceiver);
			mUnmountReceiver = null;
		}
		if (mPostInstalledReceiver != null) {
			unregisterReceiver(mPostInstalledReceiver);
			mPostInstalledReceiver = null;
		}
		// Registered unconditionally in onCreate, so it is unregistered without a null check.
		unregisterReceiver(mPackageAddedReceiver);
		closeExternalStorageFiles();
		if (isMonitoring)
			isMonitoring = false;
		super.onDestroy();
	}

	/**
	 * Reports the install with status "installed" on its own thread; failures are only logged.
	 */
	private void postDownloadSuccessThread(final String pid,
			final String downloadId) {

		new Thread(new Runnable() {
			public void run() {
				try {
					NetworkManager.postDownloadSuccess(AppService.this,
							pid,
							downloadId, "installed");
				} catch (ClientProtocolException e) {
					Log.e(TAG,
							"client protocol exception when post downloading"
									+ " success to server", e);
				} catch (IOException e) {
					Log.e(TAG, "IO exception when post downloading success"
							+ " to server", e);
				} catch (JSONException e) {
					Log.e(TAG, "JSON exception when post downloading success"
							+ " to server", e);
				}
			}
		}).start();
	}

	public DownloadManager getCurrDownload(int appDbId) {
		// -1 marks "no app", so it short-circuits without locking.
		if (appDbId == -1)
			return null;
		synchronized (downloadPools) {
			return downloadPools.get(appDbId);
		}
	}

	public void downloadApp(int appDbId, String url, String fileName,
			String downloadId, String appName, String pid) {
		// An id of -1 or an empty URL starts nothing.
		if (appDbId == -1 || TextUtils.isEmpty(url))
			return;
		try {
			URL convertedURL = new URL(Uri.encode(url, ":/"));

			DownloadManager newDownload = new DownloadManager(appDbId,
					convertedURL, this, fileName, downloadId,
					appName, pid);
			newDownload
					.setOnDownloadStatusChangedListener(new DownloadStatusListener(
							appDbId));
			// A second call for the same id replaces the map entry; the earlier manager is not
			// cancelled here.
			synchronized (downloadPools) {
				downloadPools.put(appDbId, newDownload);
			}
			newDownload.startDownload();
		} catch (MalformedURLException e) {
			// On a bad URL, the database row is marked failed and deleted, except for id 0.
			if (appDbId != 0) {
				mAppProvider.updateDownloadErrorStatus(appDbId);
				mAppProvider.deleteApp(appDbId);
			}
			Log.e(TAG, "Download can not be started!", e);
		}
	}

	public void pauseResumeDownload(int appDbId) {
		DownloadManager currDownload = getCurrDownload(appDbId);
		if (currDownload == null)
			return;
		// Status 1 pauses and stores the downloaded size so a resume can continue from it; status
		// 2 resumes; any other status is ignored.
		if (currDownload.getStatus() == 1) {
			currDownload.pauseDownloading();
			currDownload.getContentProvider().updateDownloadPauseStatus(
					appDbId, currDownload.getDownloadedSize());
		} else if (currDownload.getStatus() == 2) {

			currDownload.resumeDownloading();
			currDownload.getContentProvider()
					.updateDownloadResumeStatus(appDbId);
		}

	}

	public void deleteDownload(int appDbId) {
		DownloadManager currDownload = getCurrDownload(appDbId);
		if (currDownload == null)
			return;

		// Unlike cancelDownload, this also deletes the database row and removes the job from the
		// pool.
		currDownload.cancelDownloading();
		currDownload.getContentProvider().deleteApp(appDbId);
		synchronized (downloadPools) {
			downloadPools.remove(Integer.valueOf(appDbId));
		}
	}

	public void cancelDownload(int appDbId) {
		DownloadManager currDownload = getCurrDownload(appDbId);
		if (currDownload == null)
			return;

		// The job stays in downloadPools, so its status can still be queried afterwards.
		currDownload.cancelDownloading();
		currDownload.getContentProvider().updateDownloadCancelStatus(appDbId);
	}

	public int getDownloadProgress(int appDbId) {
		DownloadManager currDownload = getCurrDownload(appDbId);
		if (currDownload == null)
			return 0;

		return currDownload.getDownloadProgress();
	}

	public int getDownloadStatus(int appDbId) {
		DownloadManager currDownload = getCurrDownload(appDbId);
		if (currDownload == null) {
			// With no job for the id (including -1), 5 is returned.
			return 5;
		}
		return currDownload.getStatus();
	}

	public int[] getCurrentDownloadList() {
		synchronized (downloadPools) {
			// An empty pool yields null, not an empty array.
			if (downloadPools.size() == 0)
				return null;
			Set<Integer> appDbIds = downloadPools.keySet();
			int[] downloadIds = new int[appDbIds.size()];
			int i = 0;
			Iterator<Integer> iter = appDbIds.iterator();
			while (iter.hasNext()) {
				Integer currId = iter.next();

				// getDownloadStatus locks downloadPools again; Java monitors are reentrant, so
				// this thread does not block on its own lock.
				int status = getDownloadStatus(currId.intValue());
				if (status == 1
						|| status == 2
						|| status == 3
						|| status == 5) {
					downloadIds[i] = currId.intValue();
					i++;
				}
			}
			// The array is sized for every key, then trimmed; with four jobs of which three have a
			// listed status, a three-element copy is returned.
			return Arrays.copyOf(downloadIds, i);
		}

	}

	// Periodically removes apps recorded as installed whose package is no
	// longer installed on the device
	public void checkSystemStoredFile() {
		// Sweeps every 300000 ms (five minutes) while isMonitoring stays true.
		new Thread(new Runnable() {
			public void run() {
				while (isMonitoring) {
					Cursor c = mAppProvider.getStoredPackageInfo();
					try {
						// A null or empty cursor just waits for the next sweep.
						if (c == null) {
							Thread.sleep(300000L);
							continue;
						}

						if (c.getCount() == 0) {
							c.close();
							Thread.sleep(300000L);
							continue;
						}
						Set<String> currPackageNames = GeneralUtil
								.getCurrInstalledPackageNameSet(AppService.this);
						c.moveToFirst();
						do {
							String currPackageNameFromCP = c.getString(c
									.getColumnIndexOrThrow("package_name"));
							// Only rows whose package is no longer installed and whose
							// download_status is 6 are deleted, by pid.
							if (!currPackageNames
									.contains(currPackageNameFromCP)) {
								if (c.getInt(c
										.getColumnIndexOrThrow("download_status")) == 6) {
									String currPid = c.getString(c
											.getColumnIndexOrThrow("pid"));
									mAppProvider.deleteApp(currPid);
								}
							}
						} while (c.moveToNext());
						c.close();
						Thread.sleep(300000L);
					} catch (InterruptedException e) {
						Log.e(TAG, "Thread for monitor system packages "
								+ "is interrupted", e);
						isMonitoring = false;
						return;
					} catch (IOException e) {
						Log.e(TAG, "Thread for monitor system packages "
								+ "is IO exceptioned", e);
						// c is non-null here, because the null branch only sleeps, which cannot
						// throw IOException.
						c.close();
						isMonitoring = false;
						return;
					}
				}
				if (!isMonitoring) {
					Thread.currentThread().interrupt();
				}
			}
		}).start();
	}

	public void closeExternalStorageFiles() {
		// Entries are removed while looping over ids, a separate array, so the map's key set is
		// not being iterated during removal.
		synchronized (downloadPools) {
			if (downloadPools.size() == 0)
				return;
			int[] ids = getCurrentDownloadList();
			if (ids == null)
				return;
			for (int i : ids) {
				DownloadManager download = getCurrDownload(i);
				if (download == null)
					return;
				int currItemStatus = download.getStatus();
				// Status 3 jobs stay in the pool; status 1 or 5 jobs are cancelled before removal;
				// any other status is removed without cancelling.
				if (currItemStatus == 3)
					continue;

				if (currItemStatus == 1
						|| currItemStatus == 5) {
					download.cancelDownloading();
				}
				downloadPools.remove(Integer.valueOf(i));
			}
		}
	}

	public void registerExternalStorageListener() {
		if (mUnmountReceiver == null) {
			mUnmountReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// Only ACTION_MEDIA_EJECT is acted on; it deletes partial files, then closes
					// the active downloads.
					if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
						File downloadFiles = new File(
								"/data/data/com.alvonor.mobile.appstore/files/");
						if (downloadFiles != null && downloadFiles.isDirectory()) {
							File[] listFiles = downloadFiles.listFiles();
							if (listFiles != null) {
								for (File file : listFiles) {
									// indexOf > 0 needs "_temp" after the first character:
									// "app_temp" is deleted, but "_temp.apk" is kept.
									if (file.getName().indexOf("_temp") > 0)
										file.delete();
								}
							}
						}

						closeExternalStorageFiles();
					}
				}

			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			// Media broadcasts carry file: URIs, so the filter needs this scheme to match.
			iFilter.addDataScheme("file");
			registerReceiver(mUnmountReceiver, iFilter);
		}
	}

	/**
	 * Lets callers stop the service without holding a reference to it.
	 */
	public static void stopAppService(Context context) {
		Intent intent = new Intent(context, AppService.class);
		context.stopService(intent);
	}

	/**
	 * One listener per download, bound to the database id it was created with.
	 */
	private class DownloadStatusListener implements
			OnDownloadStatusChangedListener {
		private int appDbId;

		public DownloadStatusListener(int appDbId) {
			this.appDbId = appDbId;
		}

		public void onPreDownload() {

		}

		public void onPostDownloaded(String appName, String localPath, String pid) {
			int icon = R.drawable.notification_icon;
			CharSequence tickerText = appName + " "
					+ getString(R.string.installing_notification);
			long when = System.currentTimeMillis();
			// Integer.parseInt throws NumberFormatException if the pid is not numeric.
			mPid = Integer.parseInt(pid);

			Notification notification = new Notification(icon, tickerText, when);
			Log.i(TAG,"----------notification-------------");
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.vibrate = new long[] { 0, 100, 200, 300 };
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			Context context = getApplicationContext();
			CharSequence contentTitle = getString(R.string.downloaded_notification);
			CharSequence contentText = tickerText;
			Intent notificationIntent = new Intent(AppService.this,
					DecryptActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			notificationIntent.putExtra(
					"undecrypted_apk_local_path", localPath);
			// Using the pid as request code gives each app its own PendingIntent, so one app's APK
			// path extra does not replace another's.
			PendingIntent contentIntent = PendingIntent.getActivity(
					AppService.this, mPid, notificationIntent, 0);

			notification.setLatestEventInfo(context, contentTitle,
					contentText, contentIntent);
			// Any of the three global flags suppresses the notification, but the pid-to-id entry
			// below is still saved.
			if (!ConstantValues.isExit && !ConstantValues.isDownloading&&!AppStoreApplication.isSendMessage) {
				mNotificationManager.notify(mPid, notification);
			}

			SharedPreferences.Editor editInfo = mNotificationSharedPreferences
					.edit();
			// commit() writes synchronously, on whatever thread runs this callback.
			editInfo.putInt(pid, mPid);
			editInfo.commit();
		}

		public void onProgressUpdate(int value) {
			Intent progress = new Intent(BROADCAST_DOWNLOAD_UPDATE);
			progress.putExtra(DOWNLOAD_APP_DBID, appDbId);
			progress.putExtra(DOWNLOAD_PROGRESS_VALUE, value);
			sendBroadcast(progress);
		}

		public void onDownloadError(DownloadErrorInfo downErrorInfo) {
			Intent errorIntent = new Intent(BROADCAST_DOWNLOAD_ERROR);
			errorIntent.putExtra(DOWNLOAD_ERROR_TYPE, downErrorInfo);
			sendBroadcast(errorIntent);
			// The id comes from the error info rather than the listener's own field; the job is
			// removed only if the pool still holds it.
			int appDbId = downErrorInfo.getAppDbId();
			DownloadManager currDm = getCurrDownload(appDbId);
			if (currDm == null)
				return;
			synchronized (downloadPools) {
				downloadPools.remove(Integer.valueOf(appDbId));
			}
		}

	}

	/**
	 * Marks a downloaded app installed when the system adds its package, and
	 * sends POST_INSTALLED_STATUS for it.
	 */
	private BroadcastReceiver mPackageAddedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The package name is the URI's scheme-specific part: "package:com.example.app" gives
			// "com.example.app".
			int appDbId = mAppProvider.getDbIdByPackageName(intent.getData()
					.getSchemeSpecificPart());
			String pid = mAppProvider.getInstallingAppPid(appDbId);
			// A null pid means no installing app matches, so packages added outside the store are
			// ignored.
			if (pid == null)
				return;
			mAppProvider.updateInstalledCompleteStatus(appDbId);
			Intent installed = new Intent(
					"com.alvonor.appstore.android.POST_INSTALLED_STATUS");
			installed.putExtra("APP_PID", pid);
			installed.putExtra("APP_DOWNLOAD_ID",
					mAppProvider.getAppDownloadId(pid));
			// Sent with the permission, so only receivers holding it, such as
			// PostInstalledFinishReceiver, get the broadcast.
			sendBroadcast(installed, POST_INSTALLED_PERMISSION);
		}
	};

	private class PostInstalledFinishReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is compared case-insensitively.
			if (intent
					.getAction()
					.equalsIgnoreCase(
							"com.alvonor.appstore.android.POST_INSTALLED_STATUS")) {
				String downloadId = intent
						.getStringExtra("APP_DOWNLOAD_ID");
				String pid = intent.getStringExtra("APP_PID");

				// The downloaded APK is deleted once its package is installed; the server is told
				// afterwards, even if no file was found.
				String localPath = mAppProvider.getInstallingAppLocalPath(pid);
				if (!TextUtils.isEmpty(localPath)) {
					File apkPath = new File(localPath);
					if (apkPath.exists()) {
						apkPath.delete();
					}
				}
				postDownloadSuccessThread(pid, downloadId);
			}
		}

	}
}
