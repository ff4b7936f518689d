/*
 * Runs a background check against the store server when this receiver gets a broadcast and the
 * network is connected. The static flag ConstantValues.isUpdateChecked gates the work. The flag is
 * set only after checkAppUpdate and GeneralUtil.hasNewVersion both return without exception, so a
 * failed run leaves it false and a later broadcast tries again. listInstalledPackages builds the
 * installed-package string that checkAppUpdate sends through NetworkManager.getAppManage.
 */
package com.alvonor.mobile.appstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.alvonor.mobile.appstore.network.NetworkManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class ConnectiveNetReceiver extends BroadcastReceiver {
    private Context con;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept in a field so the anonymous Runnable can reach it; each broadcast overwrites it.
        this.con = context;
        Log.e("-------ConstantValues.isUpdateChecked---------", "" + ConstantValues.isUpdateChecked);
        // Once an earlier run in this process has set the flag, every later broadcast does
        // nothing.
        if (!ConstantValues.isUpdateChecked) {
            if (GeneralUtil.isNetworkStateConnected(context)) {
                // The network calls run on a new thread because onReceive runs on the app's main
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            checkAppUpdate(con);
                            boolean checkResult = GeneralUtil.hasNewVersion(con);
                            if (checkResult) {
                                Intent i = new Intent("com.alvonor.mobile.appstore.check.update_notifiction");
                                con.sendBroadcast(i);
                            }
                            // Not reached if checkAppUpdate or hasNewVersion throws, so the flag
                            // stays false after a failed run.
                            ConstantValues.isUpdateChecked = true;
                        } catch (ClientProtocolException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    private void checkAppUpdate(Context ctx) throws ClientProtocolException, IOException, JSONException {
        HashMap<String, Object> appListHashMap = null;
        ArrayList<App> listApps = null;
        try {
            // The final argument is the package list from listInstalledPackages; the other string
            // arguments are passed as they stand.
            appListHashMap = NetworkManager.getAppManage(ctx, "", "", "yes", "100", "0", listInstalledPackages(ctx));
            if (appListHashMap == null || appListHashMap.size() == 0
                    || !(Boolean) appListHashMap.get("reqsuccess")) {
                throw new IOException("The store gave no app list");
            }
            // A caught exception goes on to the caller, so the run counts as failed.
            listApps = (ArrayList<App>) appListHashMap.get("app_list");
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }

        if (listApps != null && listApps.size() >= 1) {
            Intent intent = new Intent("com.alvonor.mobile.appstore.check.appupdate");
            intent.putExtra("appSize", listApps.size());
            ctx.sendBroadcast(intent);
        }
    }

    // Lists installed packages (except this app) as "packageName,versionName,versionCode|" entries.
    private String listInstalledPackages(Context ctx) {
        StringBuilder packageList = new StringBuilder();
        List<PackageInfo> packages = ctx.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            // Skips only this app, by exact package-name match.
            if (!appInfo.packageName.equals("com.alvonor.mobile.appstore")) {
                // For two packages the result looks like "a.b,1.0,3|c.d,2.1,7|", with a trailing
                // separator; a null versionName is appended as the text "null".
                packageList.append(appInfo.packageName).append(",").append(packageInfo.versionName).append(",")
                        .append(packageInfo.versionCode).append("|");
            }
        }
        return packageList.toString();
    }
}
