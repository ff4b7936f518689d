/*
 * Starts the system's package installer on the apk at the given file path; the new-task flag lets
 * the call work from a context that is not an activity.
 */
package com.alvonor.mobile.appstore.service.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class FileManager {

	/**
	 * Opens the package installer for the apk file.
	 */
	public static void install(String apkPath, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
