package com.alvonor.mobile.appstore;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.alvonor.mobile.appstore.activity.AppStoreExplorer;
import com.alvonor.mobile.appstore.network.NetworkManager;
import com.alvonor.mobile.appstore.provider.AppContentProvider;
import com.alvonor.mobile.appstore.service.AppService;
import com.alvonor.mobile.appstore.service.IAppServiceInterface;
import com.alvonor.mobile.appstore.view.AlertDialogFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * Values and helpers shared by the screens, the parser and the service: the
 * user and its session, the device and screen values sent with every
 * request, the cache flags, the row state labels, the service binding and
 * the menu intents.
 */
public class GeneralUtil {
    private static final String TAG = "GeneralUtil";
    
    private static final String PREFS_NAME = "general_util";
    private static final String KEY_UID = "uid";
    private static final String KEY_STATUS = "status";
    private static final String KEY_SID = "sid";
    private static final String KEY_SID_ASSIGN_TIME = "sid_assign_time";
    private static final String KEY_PICKS_CACHE = "picks_cache";
    private static final String KEY_EULA_CACHE = "eula_cache";
    
    private static final String NO_IMEI = "000000000000000";
    
    /** The current user; the parser reads its session time directly. */
    public static User user = new User();
    
    public static boolean isFirstInit = false;
    
    /** True once a login brought a picks counter other than the stored one. */
    public static boolean isPicksCacheUpdatable = false;
    
    /** True once a login brought a eula counter other than the stored one. */
    public static boolean isEulaCacheUpdatable = false;
    
    /** This app's version name, set when the application starts. */
    public static String clientVersionName = null;
    
    /** The client's build number (build date and a serial), sent as "clientver". */
    public static long clientVersion = 20101115001L;
    
    public static String systemEula = "N/A";
    
    public static IAppServiceInterface appService = null;
    
    private static boolean sUserLoaded = false;
    
    private static HashMap<Context, ServiceConnection> sConnections =
            new HashMap<Context, ServiceConnection>();
    
    /**
     * Gives the current user. The first call loads the one stored by
     * setUser, unless a login of this run has already filled it.
     */
    public static User getUser(Context ctx) {
        if (!sUserLoaded) {
            sUserLoaded = true;
            if (user.getSidAssignTime() == 0) {
                SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
                user.setUid(prefs.getString(KEY_UID, ""));
                user.setStatus(prefs.getBoolean(KEY_STATUS, false));
                user.setSid(prefs.getString(KEY_SID, ""));
                user.setSidAssignTime(prefs.getLong(KEY_SID_ASSIGN_TIME, 0));
            }
        }
        return user;
    }
    
    /**
     * Makes the user the current one and stores it for later runs.
     */
    public static void setUser(Context ctx, User newUser) {
        user = newUser;
        sUserLoaded = true;
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_UID, newUser.getUid())
                .putBoolean(KEY_STATUS, newUser.getStatus())
                .putString(KEY_SID, newUser.getSid())
                .putLong(KEY_SID_ASSIGN_TIME, newUser.getSidAssignTime())
                .commit();
    }
    
    /**
     * Compares the login's picks counter with the stored one; a change marks
     * the picks caches as out of date.
     */
    public static void updatePicksCache(Context ctx, int newPicksCache) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs.getInt(KEY_PICKS_CACHE, -1) != newPicksCache) {
            isPicksCacheUpdatable = true;
            prefs.edit().putInt(KEY_PICKS_CACHE, newPicksCache).commit();
        }
    }
    
    /**
     * Compares the login's eula counter with the stored one; a change marks
     * the eula cache as out of date.
     */
    public static void updateEulaCache(Context ctx, int newEulaCache) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs.getInt(KEY_EULA_CACHE, -1) != newEulaCache) {
            isEulaCacheUpdatable = true;
            prefs.edit().putInt(KEY_EULA_CACHE, newEulaCache).commit();
        }
    }
    
    /**
     * Reads the EULA that the app ships (assets/eula.txt) into systemEula.
     */
    public static void readEulaFromLocal(Context ctx) {
        InputStream is = null;
        try {
            is = ctx.getAssets().open("eula.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            systemEula = out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Cannot read the local eula", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "Cannot close the local eula", e);
                }
            }
        }
    }
    
    public static String getIMSI(Context ctx) {
        String imsi = null;
        try {
            TelephonyManager tm = (TelephonyManager) ctx
                    .getSystemService(Context.TELEPHONY_SERVICE);
            imsi = tm.getSubscriberId();
        } catch (SecurityException e) {
            Log.e(TAG, "No access to the IMSI", e);
        }
        return imsi == null ? "" : imsi;
    }
    
    /**
     * The device id, also the key of the downloaded files; fifteen zeros when
     * the device gives none.
     */
    public static String getIMEI(Context ctx) {
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) ctx
                    .getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch (SecurityException e) {
            Log.e(TAG, "No access to the IMEI", e);
        }
        return imei == null ? NO_IMEI : imei;
    }
    
    public static String getPN() {
        return Build.MODEL;
    }
    
    /**
     * The screen as "widthxheight" in pixels.
     */
    public static String getScreenSize(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }
    
    public static Rect getScreenRect(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
    }
    
    /**
     * This app's version code, 0 when it cannot be read.
     */
    public static int getVersionCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                    0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "No package info for " + ctx.getPackageName(), e);
            return 0;
        }
    }
    
    public static String getUserAgent(Context ctx) {
        return System.getProperty("http.agent");
    }
    
    /**
     * Non-null ("cmwap") only when the active network goes through the CMWAP
     * access point.
     */
    public static String isCMWAP(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && "cmwap".equalsIgnoreCase(info.getExtraInfo())) {
            return "cmwap";
        }
        return null;
    }
    
    public static boolean isNetworkStateConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
    
    public static Set<String> getCurrInstalledPackageNameSet(Context ctx)
            throws IOException {
        Set<String> names = new HashSet<String>();
        List<PackageInfo> packages = ctx.getPackageManager()
                .getInstalledPackages(0);
        for (PackageInfo info : packages) {
            names.add(info.packageName);
        }
        return names;
    }
    
    /**
     * A row's state from the local download record, as the list screens
     * refresh it: installed (or update when the store has a newer version),
     * may install when the downloaded file is there, downloading; otherwise
     * the label of a not downloaded app.
     */
    public static String getDownloadStateDesc(Context ctx,
            AppContentProvider provider, App app) {
        String pid = app.getPid();
        int downloadStatus = provider.getDownloadStatus(pid);
        if (downloadStatus == 6) {
            if (provider.getCurrAppVersion(pid) < app.getVersion()) {
                return ctx.getString(R.string.update_item_state_str);
            }
            return ctx.getString(R.string.installed_item_state_str);
        } else if (downloadStatus == 3) {
            String path = provider.getInstallingAppLocalPath(pid);
            if (path != null && new File(path).exists()) {
                return ctx.getString(R.string.may_install_item_state_str);
            }
        } else if (downloadStatus == 1) {
            return ctx.getString(R.string.begain_downloading);
        }
        return getPayStateDesc(ctx, app);
    }
    
    /**
     * A row's first state, from the status the parser gave the app.
     */
    public static String getAppStateDesc(Context ctx, App app) {
        switch (app.getStatus()) {
            case 0:
                return ctx.getString(R.string.begain_downloading);
            case 1:
                return ctx.getString(R.string.installed_item_state_str);
            case 4:
                return ctx.getString(R.string.may_install_item_state_str);
            default:
                return getPayStateDesc(ctx, app);
        }
    }
    
    /**
     * A paid app shows its price until it is bought, then the paid label; a
     * free app shows the default label.
     */
    private static String getPayStateDesc(Context ctx, App app) {
        String price = app.getPrice();
        if (isFree(price)) {
            return ctx.getString(R.string.default_item_state_str);
        }
        if (app.getIsPaid()) {
            return ctx.getString(R.string.paid_item_state_str);
        }
        return price;
    }
    
    private static boolean isFree(String price) {
        if (TextUtils.isEmpty(price)) {
            return true;
        }
        try {
            return Float.parseFloat(price) == 0f;
        } catch (NumberFormatException e) {
            Log.e(TAG, "Price is not a number: " + price, e);
            return true;
        }
    }
    
    /**
     * The page at base with this user's uid and sid and the device values.
     */
    public static String getMyProfileUrl(Context ctx, String base)
            throws IOException, JSONException {
        User current = getUser(ctx);
        return new StringBuilder(base)
                .append("?uid=").append(Uri.encode(current.getUid()))
                .append("&sid=").append(Uri.encode(current.getSid()))
                .append("&imei=").append(Uri.encode(getIMEI(ctx)))
                .append("&pn=").append(Uri.encode(getPN()))
                .append("&screen=").append(Uri.encode(getScreenSize(ctx)))
                .toString();
    }
    
    public static Intent visitWebSite(Context ctx) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://appstore.example"));
    }
    
    public static Intent gotoHelpActivity(Context ctx) {
        Intent intent = new Intent(ctx, AppStoreExplorer.class);
        intent.putExtra("url", "http://appstore.example/help.php");
        return intent;
    }
    
    /**
     * Asks the store for the client's latest version; true when it is newer
     * than this app's version code. A check that got no version throws.
     */
    public static boolean hasNewVersion(Context ctx) throws IOException,
            JSONException {
        HashMap<String, Object> resp = NetworkManager.getSelfVerUpgrade(ctx);
        if (resp == null || !Boolean.TRUE.equals(resp.get("reqsuccess"))) {
            throw new IOException("The store gave no version");
        }
        App app = (App) resp.get("client_app");
        return app.getVersion() > getVersionCode(ctx);
    }
    
    public static void startCheckingUpdateService(Context ctx) {
        startCheckingUpdateService(ctx, false);
    }
    
    /**
     * Starts AppService's self-update check; the first check of a run tells
     * nothing when there is no new version.
     */
    public static void startCheckingUpdateService(Context ctx, boolean isFirst) {
        Intent intent = new Intent(ctx, AppService.class);
        intent.putExtra(AppService.CHECK_CMD, AppService.UPDATE_SELF);
        intent.putExtra(AppService.IS_CHECK_SELF_FIRST, isFirst);
        ctx.startService(intent);
    }
    
    /**
     * Binds AppService for the context and keeps the connection, which
     * unbindFromService releases.
     */
    public static boolean bindToService(Context ctx, ServiceConnection conn) {
        sConnections.put(ctx, conn);
        return ctx.bindService(new Intent(ctx, AppService.class), conn,
                Context.BIND_AUTO_CREATE);
    }
    
    public static void unbindFromService(Context ctx) {
        ServiceConnection conn = sConnections.remove(ctx);
        if (conn != null) {
            ctx.unbindService(conn);
        }
    }
    
    public static void showOutMemoryDlg(Context ctx) {
        AlertDialogFactory.buildOutMemoryErrDialog(ctx).show();
    }
}
