package com.alvonor.mobile.appstore.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The binder interface of AppService: downloads and their progress and status.
 * The service runs in the app's own process, so asInterface gives back the
 * local binder.
 */
public interface IAppServiceInterface extends IInterface {

	void downloadApp(int appDbId, String url, String fileName,
			String downloadId, String appName, String pid) throws RemoteException;

	int getDownloadProgress(int appDbId) throws RemoteException;

	int getDownloadStatus(int appDbId) throws RemoteException;

	void cancelDownload(int appDbId);

	public static abstract class Stub extends Binder implements IAppServiceInterface {
		private static final String DESCRIPTOR = "com.alvonor.mobile.appstore.service.IAppServiceInterface";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IAppServiceInterface asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			return (IAppServiceInterface) obj.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
