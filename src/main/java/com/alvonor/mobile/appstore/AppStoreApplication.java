package com.alvonor.mobile.appstore;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;

/**
 * The application: keeps the one instance, the activities that registered
 * themselves, and finishes them all on exit.
 */
public class AppStoreApplication extends Application {
    private static final String TAG = "AppStoreApplication";
    
    private static AppStoreApplication sInstance = null;
    
    /** Read by AppService before it posts a notification. */
    public static boolean isSendMessage = false;
    
    private ArrayList<Activity> mActivityList = new ArrayList<Activity>();
    
    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // The stored user is loaded before any screen logs in.
        GeneralUtil.getUser(this);
        try {
            GeneralUtil.clientVersionName = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "No package info for " + getPackageName(), e);
        }
    }
    
    public static AppStoreApplication getInstance() {
        return sInstance;
    }
    
    public void addActivity(Activity activity) {
        mActivityList.add(activity);
    }
    
    /**
     * Finishes every activity that was added, so the whole app closes.
     */
    public void exit() {
        for (Activity activity : mActivityList) {
            activity.finish();
        }
        mActivityList.clear();
    }
}
