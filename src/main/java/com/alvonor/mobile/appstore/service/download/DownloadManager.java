/*
 * Downloads one app file per worker thread from the store host into a file under the app's files
 * folder, and reports progress, completion and errors to a listener, to the provider and by
 * broadcast. startDownload and resumeDownloading each start a new thread, while pause and cancel
 * only change mStatus. The worker checks isRunning under this object's lock before each write and
 * before each final step, so a stopped or replaced thread returns without touching shared state.
 * mStatus, mDownloadedSize and mFileSize are shared by caller and worker and are only accessed
 * under synchronized.
 */
package com.alvonor.mobile.appstore.service.download;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alvonor.mobile.appstore.network.HTTPUtil;
import com.alvonor.mobile.appstore.network.NetworkManager;
import com.alvonor.mobile.appstore.provider.AppContentProvider;
import com.alvonor.mobile.appstore.service.AppService;
import com.alvonor.mobile.appstore.service.download.entity.DownloadErrorInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Downloads one app file on its own thread into the app's files folder. The
 * status codes are those of the provider's download_status: 1 downloading, 2
 * paused, 3 finished, 4 cancelled, 5 error. A paused download resumes with an
 * HTTP Range header from the bytes already on disk.
 */
public class DownloadManager {
	private static final String TAG = "DownloadManager";
	private static final int BUFFER_SIZE = 4096;

	private int mAppDbId;
	private URL mUrl;
	private Context mContext;
	private String mAppName;
	private String mPid;
	private File mFile;
	private AppContentProvider mContentProvider;
	private OnDownloadStatusChangedListener mListener;
	private Thread mThread;
	/**
	 * Holds the error code until a thread starts, so isRunning is false before then.
	 */
	private int mStatus = 5;
	private long mDownloadedSize = 0;
	/**
	 * -1 means the length is unknown, and getDownloadProgress then reports 0.
	 */
	private long mFileSize = -1;

	public DownloadManager(int appDbId, URL url, Context ctx, String fileName,
			String downloadId, String appName, String pid) {
		mAppDbId = appDbId;
		mUrl = url;
		mContext = ctx;
		mAppName = appName;
		mPid = pid;
		mFile = new File(ctx.getFilesDir(), fileName);
		mContentProvider = AppContentProvider.getInstance(ctx);
	}

	public void setOnDownloadStatusChangedListener(
			OnDownloadStatusChangedListener listener) {
		mListener = listener;
	}

	/**
	 * The listener must be set before this call, since it is invoked without a null check.
	 */
	public void startDownload() {
		mContentProvider.updateDownloadingStatus(mAppDbId);
		mListener.onPreDownload();
		startThread(false);
	}

	/**
	 * Only a running download can be paused. The worker sees the change at its next check and
	 * returns, keeping the partial file for a later resume.
	 */
	public synchronized void pauseDownloading() {
		if (mStatus == 1) {
			mStatus = 2;
		}
	}

	public void resumeDownloading() {
		startThread(true);
	}

	public synchronized void cancelDownloading() {
		mStatus = 4;
		// closeQuietly deletes the file again once the worker has closed its stream, so bytes
		// written after this delete are removed too.
		mFile.delete();
	}

	public synchronized int getStatus() {
		return mStatus;
	}

	public synchronized long getDownloadedSize() {
		return mDownloadedSize;
	}

	public synchronized int getDownloadProgress() {
		if (mFileSize <= 0) {
			return 0;
		}
		// The product is taken before dividing and rounds down, e.g. 1,500,000 of 3,000,000 bytes
		// gives 50.
		return (int) (mDownloadedSize * 100 / mFileSize);
	}

	public AppContentProvider getContentProvider() {
		return mContentProvider;
	}

	private synchronized void startThread(final boolean resume) {
		mStatus = 1;
		// Replacing mThread makes any older worker fail isRunning and stop.
		mThread = new Thread(new Runnable() {
			public void run() {
				download(resume);
			}
		});
		mThread.start();
	}

	/**
	 * True while this thread is the download's current one and it is not
	 * paused, cancelled or failed.
	 */
	private boolean isRunning() {
		return mStatus == 1 && Thread.currentThread() == mThread;
	}

	private void download(boolean resume) {
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream os = null;
		try {
			// The bytes already on disk set the start; 1000 bytes on disk sends Range bytes=1000-.
			long offset = resume ? mFile.length() : 0;
			conn = (HttpURLConnection) new URL(
					HTTPUtil.toStoreHost(mUrl.toString())).openConnection();
			if (offset > 0) {
				conn.setRequestProperty("Range", "bytes=" + offset + "-");
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK
					&& code != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("Download answered " + code);
			}
			// A 200 answer means the server ignored the range, so the file is rewritten from the
			// start.
			if (code == HttpURLConnection.HTTP_OK) {
				// the whole file comes again
				offset = 0;
			}
			is = conn.getInputStream();
			synchronized (this) {
				if (!isRunning()) {
					return;
				}
				// Appends only when a ranged request got 206; otherwise the file is truncated.
				os = new FileOutputStream(mFile, offset > 0);
				mDownloadedSize = offset;
				int length = conn.getContentLength();
				// Content-Length counts only the remaining part, so offset 1000 plus length 2000
				// gives 3000.
				mFileSize = length < 0 ? -1 : offset + length;
			}
			int lastProgress = -1;
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			while ((count = is.read(buffer)) != -1) {
				int progress;
				synchronized (this) {
					if (!isRunning()) {
						return;
					}
					os.write(buffer, 0, count);
					mDownloadedSize += count;
					progress = getDownloadProgress();
				}
				// The listener hears only whole-percent changes, not every buffer.
				if (progress != lastProgress) {
					lastProgress = progress;
					mListener.onProgressUpdate(progress);
				}
			}
			os.close();
			synchronized (this) {
				if (!isRunning()) {
					return;
				}
				// A stream that ends short of the known size counts as an error and leaves the
				// partial file for a resume.
				if (mFileSize > 0 && mDownloadedSize < mFileSize) {
					throw new IOException("Download ended at " + mDownloadedSize
							+ " of " + mFileSize + " bytes");
				}
				// With an unknown length, the received size becomes the total, so progress reads
				// 100.
				mFileSize = mDownloadedSize;
			}
			if (lastProgress != 100) {
				mListener.onProgressUpdate(100);
			}
			String localPath = mFile.getAbsolutePath();
			// getPackageName makes a store request on this thread before the record is updated.
			mContentProvider.updateDownloadCompleteStatus(mAppDbId, localPath,
					getPackageName(), mFile.length());
			Intent complete = new Intent(AppService.BROADCAST_DOWNLOAD_COMPLETE);
			complete.putExtra(AppService.DOWNLOAD_APP_DBID, mAppDbId);
			complete.putExtra(AppService.DOWNLOAD_APP_PID, mPid);
			mContext.sendBroadcast(complete);
			mListener.onPostDownloaded(mAppName, localPath, mPid);
			synchronized (this) {
				// A pause or cancel during the completion steps keeps its own status.
				if (isRunning()) {
					mStatus = 3;
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Download of " + mUrl + " failed", e);
			synchronized (this) {
				// Errors on a paused, cancelled or replaced worker are dropped without reporting.
				if (!isRunning()) {
					return;
				}
				mStatus = 5;
			}
			mContentProvider.updateDownloadErrorStatus(mAppDbId);
			mListener.onDownloadError(new DownloadErrorInfo(mAppDbId, e
					.toString()));
		} finally {
			closeQuietly(is, os, conn);
		}
	}

	/**
	 * The package name of the app, from the store (Proto 15), or null.
	 */
	private String getPackageName() {
		try {
			HashMap<String, Object> resp = NetworkManager.getPermission(
					mContext, mPid);
			if (resp != null) {
				return (String) resp.get("package_name");
			}
		} catch (IOException e) {
			Log.e(TAG, "IO exception when getting the package name", e);
		} catch (JSONException e) {
			Log.e(TAG, "JSON exception when getting the package name", e);
		}
		return null;
	}

	private void closeQuietly(InputStream is, FileOutputStream os,
			HttpURLConnection conn) {
		try {
			if (is != null) {
				is.close();
			}
			if (os != null) {
				os.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "IO exception when closing the download", e);
		}
		if (conn != null) {
			conn.disconnect();
		}
		synchronized (this) {
			// A cancelled download's file is deleted only after its stream is closed.
			if (mStatus == 4) {
				mFile.delete();
			}
		}
	}
}
