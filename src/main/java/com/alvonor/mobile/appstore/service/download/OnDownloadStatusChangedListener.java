package com.alvonor.mobile.appstore.service.download;

import com.alvonor.mobile.appstore.service.download.entity.DownloadErrorInfo;

/**
 * Callbacks of a DownloadManager. Except onPreDownload they are called on the
 * download's own thread.
 */
public interface OnDownloadStatusChangedListener {

	void onPreDownload();

	void onPostDownloaded(String appName, String localPath, String pid);

	/**
	 * @param value
	 *            the progress, 0 to 100
	 */
	void onProgressUpdate(int value);

	void onDownloadError(DownloadErrorInfo downErrorInfo);
}
