/*
 * Reads and writes rows of an apps table and a sub-category table through one lazily created
 * shared instance that wraps the context's ContentResolver. Every setter that changes a single row
 * goes through updateFieldStatus, which addresses the row by appending its _id to the apps URI.
 * The single-row lookups query by pid, package_name or _id, read only the first matching row and
 * close their cursor before returning. Callers usually get an _id first from saveOneApp,
 * createNewDownloadApp or an id lookup, then pass it to the status setters, which do nothing when
 * given -1. Two cleanup passes, getDownloadedApp and removeDeletedApp, delete every row whose
 * download_status is outside the set each one keeps.
 */
package com.alvonor.mobile.appstore.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alvonor.mobile.appstore.App;
import com.alvonor.mobile.appstore.SubCate;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes app and sub-category rows through the content resolver. The download_status
 * values written here are 1 (downloading or resumed), 2 (paused), 3 (download finished), 4
 * (cancelled), 5 (error), 6 (installed) and 7 (deleted). updateDownloadDestroyStatus stores
 * whatever status it is given.
 */
public class AppContentProvider {

    private static final int IS_OPERATION_FINISHED = 1;
    private static final int IS_OPERATION_NOT_FINISHED = 2;
    /**
     * Returned by getCurrAppVersion when the pid is empty, the query fails or no row matches.
     */
    private static final int INVALID_VERSION = -1;
    private static final String TAG = "AppContentProvider";
    /**
     * Holds the same apps URI that the query and delete methods read directly; updateFieldStatus
     * builds per-row URIs from it.
     */
    private static final Uri MOTOAPPSTORE_APPS_CONTENT_URI = MotoAppStore.Apps.CONTENT_URI;
    /**
     * Kept only to obtain the resolver in the constructor; nothing else in the class reads it.
     */
    private Context mContext;
    private ContentResolver mContentResolver;
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static AppContentProvider sInstance = null;

    /**
     * The context passed on the first call is the one held for the life of the instance; contexts
     * passed on later calls are ignored.
     */
    public static AppContentProvider getInstance(Context ctx){
        if (sInstance == null) {
            sInstance = new AppContentProvider(ctx);
        }
        return sInstance;
    }

    private AppContentProvider(Context ctx) {
        mContext = ctx;
        mContentResolver = mContext.getContentResolver();
    }
    
    /**
     * Marks a row as downloaded and records the file's location, package name and byte size in a
     * single update, so all four columns change together.
     */
    public void updateDownloadCompleteStatus(int id, String path, String packageName, long fileSize) {
        
        // -1 is the value the id lookups return when no row matched, so it is treated as "no row"
        // and nothing is written. Other negative ids are not caught here.
        if (id == -1) {
            Log.e(TAG, "update app id is not exist in databases");
            return;
        }

        // status 3: download finished
        ContentValues values = new ContentValues();
        values.put("download_status", 3);
        values.put("local_path", path);
        values.put("package_name", packageName);
        values.put("file_size", fileSize);
        
        updateFieldStatus(id, values);
    }
    
    /**
     * Writes the given status together with local_path and downloaded_size. Unlike the pause
     * setter it also replaces local_path, and a null path is stored as a null column.
     */
    public void updateDownloadDestroyStatus(int id, int status, String path, long downloadedSize) {
        
        if (id == -1) {
            Log.e(TAG, "update app id is not exist in databases");
            return;
        }

        ContentValues values = new ContentValues();
        values.put("download_status", status);
        values.put("local_path", path);
        values.put("downloaded_size", downloadedSize);
        updateFieldStatus(id, values);
    }
    
    /**
     * Sets status 2 and saves the progress so far; local_path and file_size stay as they were.
     */
    public void updateDownloadPauseStatus(int id, long downloadedSize) {
        
        if (id == -1) {
            Log.e(TAG, "update app id is not exist in databases");
            return;
        }

        ContentValues values = new ContentValues();
        values.put("download_status", 2);
        values.put("downloaded_size", downloadedSize);
        updateFieldStatus(id, values);
    }

    /**
     * Writes the same value as updateDownloadingStatus.
     */
    public void updateDownloadResumeStatus(int appDbId) {
        updateDownloadStatus(appDbId, 1);
    }

    /**
     * The generic single-column setter that the resume, cancel, downloading and error setters
     * delegate to.
     */
    public void updateDownloadStatus(int appDbId, int status) {
        
        if (appDbId == -1) {
            Log.e(TAG, "update app id is not exist in databases");
            return;
        }
        
        ContentValues values = new ContentValues();
        values.put("download_status", status);
        updateFieldStatus(appDbId, values);
    }

    public void updateDownloadCancelStatus(int appDbId) {
        updateDownloadStatus(appDbId, 4);       
    }

    public void updateDownloadingStatus(int appDbId) {
        updateDownloadStatus(appDbId, 1);       
    }

    public void updateDownloadErrorStatus(int appDbId) {
        updateDownloadStatus(appDbId, 5);
    }
    
    /**
     * Every row update funnels through here. The id goes into the URI path rather than into a
     * selection: for id 42 the URI is the apps URI followed by "/42".
     */
    private void updateFieldStatus(int id, ContentValues values){
        Uri uri = Uri.withAppendedPath(MOTOAPPSTORE_APPS_CONTENT_URI, String.valueOf(id));
        // With a null selection and null arguments, the URI path alone decides which row is
        // updated. The result is the number of rows changed, and 0, when no row has that id,
        // passes silently.
        int rows = mContentResolver.update(uri, values, null, null);
        
        /*
         * Only an update touching more than one row is reported as wrong.
         */
        
        if (rows != 0 && rows > 1) {
            Log.e(TAG, "update app record is wrong by id, return rows :" + rows);
        }
        return;
    }
    
    /**
     * Status 6 is one of the two values that removeDeletedApp keeps.
     */
    public void updateInstalledCompleteStatus(int id) {
        
        if (id == -1) {
            Log.e(TAG, "update app id is not exist in databases");
            return;
        }
        
        ContentValues values = new ContentValues();
        values.put("download_status", 6);
        updateFieldStatus(id, values);
    }

    public void updateDeleteCompleteStatus(int id) {
        if (id == -1) {
            Log.e(TAG, "update app id is not exist in databases");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("download_status", 7);
        updateFieldStatus(id, values);
    }

    /**
     * Stores the string id later read back by getAppDownloadId. A row created by saveOneApp starts
     * with an empty string in this column.
     */
    public void updateAppDownloadId(int id, String downloadId) {
        if (id == -1) {
            Log.e(TAG, "update app id is not exist in databases");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("app_download_id", downloadId);
        updateFieldStatus(id, values);
    }

    /**
     * Maps a package name to its row _id. It returns -1 for an empty or null name, a null cursor
     * or no match. If several rows share the name, the first row in the provider's default order
     * wins.
     */
    public int getDbIdByPackageName(String packageName) {
        int dbId = -1;
        if (!TextUtils.isEmpty(packageName)) {
            String selection = "package_name=?";
            String[] projection = {"_id"};
            
            // The name is bound through the "?" placeholder, so it is passed as a selection
            // argument and is not written into the SQL text.
            Cursor c = mContentResolver.query(MotoAppStore.Apps.CONTENT_URI, projection, selection, new String[] {packageName}, null);
            
            if (c == null) {
                Log.e(TAG, "Invalid app table cursor: " + c);
                return dbId;
            } 
            if (c.getCount() == 0) {
                c.close();
                return dbId;            
            }
            
            c.moveToFirst();
            // getColumnIndexOrThrow throws IllegalArgumentException if the column is missing from
            // the cursor.
            dbId = c.getInt(c.getColumnIndexOrThrow("_id"));
            c.close();
        }
        
        return dbId;
    }

    /**
     * Loads one full row into a new App, or returns null for a negative id, a null cursor or no
     * match. Id 0 is not rejected here and goes on to the query.
     */
    public App getStoredApp(int dbId) {
        App app = null;
        if (dbId < 0 ) {
            return app;
        }
        
        // The id is quoted as a literal, so dbId 7 gives the selection _id='7'.
        String selection = "_id='" + dbId + "'";
        // A null projection returns every column, which this method needs because the App is
        // filled from fifteen of them.
        Cursor c = mContentResolver.query(MotoAppStore.Apps.CONTENT_URI, null, selection, null, null);
        
        if (c == null) {
            Log.e(TAG, "Invalid app table cursor: " + c);
            return app;
        } 
        if (c.getCount() == 0) {
            c.close();
            return app;            
        }
        
        c.moveToFirst();
        app = new App();
        app.setDbPid(c.getInt(c.getColumnIndexOrThrow("_id")));
        app.setPid(c.getString(c.getColumnIndexOrThrow("pid")));
        app.setName(c.getString(c.getColumnIndexOrThrow("name")));
        app.setFileName(c.getString(c.getColumnIndexOrThrow("file_name")));
        app.setLogoUrl(c.getString(c.getColumnIndexOrThrow("logo_url")));
        app.setRate(c.getInt(c.getColumnIndexOrThrow("rate")));
        app.setPrice(c.getString(c.getColumnIndexOrThrow("price")));
        app.setSlogan(c.getString(c.getColumnIndexOrThrow("slogan")));
        app.setPath(c.getString(c.getColumnIndexOrThrow("local_path")));
        app.setPackageName(c.getString(c.getColumnIndexOrThrow("package_name")));
        app.setDownloadedStatus(c.getInt(c.getColumnIndexOrThrow("download_status")));
        app.setDownloadedSize(c.getInt(c.getColumnIndexOrThrow("downloaded_size")));
        app.setSize(c.getInt(c.getColumnIndexOrThrow("file_size")));
        app.setAppVersion(c.getString(c.getColumnIndexOrThrow("app_version")));
        app.setVersion(c.getInt(c.getColumnIndexOrThrow("version")));
        c.close();

        return app;
    }

    /**
     * Looks up the status by pid. The fallback of 5 is the same value as the error status, so an
     * empty pid or a missing row reads the same as a failed download.
     */
    public int getDownloadStatus(String pid) {
        String selection = "pid=?";
        int downloadStatus = 5;
        if(TextUtils.isEmpty(pid))
            return downloadStatus;
        String[] projection = {"download_status"};
        
        Cursor c = mContentResolver.query(MotoAppStore.Apps.CONTENT_URI, projection, selection, new String[] {pid}, null);
        
        if (c == null) {
            Log.e(TAG, "Invalid app table cursor: " + c);
            return downloadStatus;
        } 
        if (c.getCount() == 0) {
            c.close();
            return downloadStatus;            
        }
        
        c.moveToFirst();
        downloadStatus = c.getInt(c.getColumnIndexOrThrow("download_status"));
        c.close();
        return downloadStatus;
    }

    /**
     * Only 0 is short-circuited here. An id of -1 still reaches the query, and unless some row has
     * that _id, no row matches and 5 is returned.
     */
    public int getDownloadStatus(int dbId) {
        
        int downloadStatus = 5;
        if(dbId == 0)
            return downloadStatus;
        
        // The id is concatenated unquoted, for example _id=12 for dbId 12.
        String selection = "_id=" + dbId;
        String[] projection = {"download_status"};
        
        Cursor c = mContentResolver.query(MotoAppStore.Apps.CONTENT_URI, projection, selection, null, null);
        
        if (c == null) {
            Log.e(TAG, "Invalid app table cursor: " + c);
            return downloadStatus;
        } 
        if (c.getCount() == 0) {
            c.close();
            return downloadStatus;            
        }
        
        c.moveToFirst();
        downloadStatus = c.getInt(c.getColumnIndexOrThrow("download_status"));
        c.close();
        
        return downloadStatus;
    }

    /**
     * Same fallback of 5 as the pid and id overloads, but the row is found by package_name.
     */
    public int getDownloadStatusByPackageName(String packageName) {
        int downloadStatus = 5;
        if(TextUtils.isEmpty(packageName)) {
            return downloadStatus;
        }
        String selection = "package_name=?";
        String[] projection = {"download_status"};
        
        Cursor c = mContentResolver.query(MotoAppStore.Apps.CONTENT_URI, projection, selection, new String[] {packageName}, null);
        
        if (c == null) {
            Log.e(TAG, "Invalid app table cursor: " + c);
            return downloadStatus;
        } 
        if (c.getCount() == 0) {
            c.close();
            return downloadStatus;            
        }
        
        c.moveToFirst();
        downloadStatus = c.getInt(c.getColumnIndexOrThrow("download_status"));
        c.close();
        return downloadStatus;
    }

    /**
     * Reads the integer version column, not the app_version string. It returns INVALID_VERSION
     * when nothing is found.
     */
    public int getCurrAppVersion(String pid) {
        String selection = "pid=?";
        int version = INVALID_VERSION;
        if(TextUtils.isEmpty(pid))
            return version;
        String[] projection = {"version"};
        
        Cursor c = mContentResolver.query(MotoAppStore.Apps.CONTENT_URI, projection, selection, new String[] {pid}, null);
        
        if (c == null) {
            Log.e(TAG, "Invalid app table cursor: " + c);
            return version;
        } 
        if (c.getCount() == 0) {
            c.close();
            return version;            
        }
        
        c.moveToFirst();
        version = c.getInt(c.getColumnIndexOrThrow("version"));
        c.close();
        return version;
    }

    /**
     * Reverse lookup from row _id to pid. It returns null for a negative id, a null cursor or no
     * row.
     */
    public String getInstallingAppPid(int appDbId) {
        String pid = null;
        if (appDbId < 0 ) {
            return pid;
        }
        
        String selection = "_id=" + appDbId;
        String[] projection = {"pid"};
        Cursor c = mContentResolver.query(MotoAppStore.Apps.CONTENT_URI, projection, selection, null, null);
        
        if (c == null) {
            Log.e(TAG, "Invalid app table cursor: " + c);
            return pid;
        } 
        if (c.getCount() == 0) {
            c.close();
            return pid;            
        }
        
        c.moveToFirst();
        pid = c.getString(c.getColumnIndexOrThrow("pid"));
        c.close();
        return pid;
    }

    /**
     * Finds the _id of the first row with this pid, or -1. Its body matches getInstallingAppDBid
     * line for line.
     */
    public int getInstallingAppDbId(String pid) {
        String selection = "pid=?";
        int appDbId = -1;
        if(TextUtils.isEmpty(pid))
            return appDbId;
        String[] projection = {"_id"};
        Cursor c = mContentResolver.query(MotoAppStore.Apps.CONTENT_URI, projection, selection, new String[] {pid}, null);
        
        if (c == null) {
            Log.e(TAG, "Invalid app table cursor: " + c);
            return appDbId;
        } 
        if (c.getCount() == 0) {
            c.close();
            return appDbId;            
        }
        
        c.moveToFirst();
        appDbId = c.getInt(c.getColumnIndexOrThrow("_id"));
        c.close();
        return appDbId;
    }
    
    /**
     * Returns null when the pid is empty or no row matches. It returns an empty string when the
     * row exists but updateAppDownloadId has not yet been called on it.
     */
    public String getAppDownloadId(String pid) {
        String selection = "pid=?";
        String downloadId = null;
        if(TextUtils.isEmpty(pid))
            return downloadId;
        String[] projection = {"app_download_id"};
        Cursor c = mContentResolver.query(MotoAppStore.Apps.CONTENT_URI, projection, selection, new String[] {pid}, null);
        
        if (c == null) {
            Log.e(TAG, "Invalid app table cursor: " + c);
            return downloadId;
        } 
        if (c.getCount() == 0) {
            c.close();
            return downloadId;            
        }
        
        c.moveToFirst();
        downloadId = c.getString(c.getColumnIndexOrThrow("app_download_id"));
        c.close();
        return downloadId;
    }

    /**
     * Same pid-to-_id lookup as getInstallingAppDbId, with the same -1 fallback.
     */
    public int getInstallingAppDBid(String appId) {
        int dbId = -1;
        if(TextUtils.isEmpty(appId))
            return dbId;
        String selection = "pid=?";
        String[] projection = {"_id"};
        
        Cursor c = mContentResolver.query(MotoAppStore.Apps.CONTENT_URI, projection, selection, new String[] {appId}, null);
        
        if (c == null) {
            Log.e(TAG, "Invalid app table cursor: " + c);
            return dbId;
        } 
        if (c.getCount() == 0) {
            c.close();
            return dbId;            
        }
        
        c.moveToFirst();
        dbId = c.getInt(c.getColumnIndexOrThrow("_id"));
        c.close();
        return dbId;
    }

    /**
     * Only the row count matters, so any number of matching rows from one upward returns true.
     */
    public boolean isAppStored(String appId) {
        boolean ret = false;
        if (TextUtils.isEmpty(appId)) {
            return ret;
        }
        
        String selection = "pid=?";
        String[] projection = {"_id"};

        Cursor c = mContentResolver.query(MotoAppStore.Apps.CONTENT_URI, projection, selection, new String[] {appId}, null);
        
        if (c == null) {
            Log.e(TAG, "Invalid app table cursor: " + c);
            return ret;
        } 
        if (c.getCount() == 0) {
            c.close();
            return ret;            
        }

        // The row data is never read; the cursor is closed once its count is known.
        c.close();
        return true;
    }

    /**
     * Looks up the package name by pid. It returns null for an empty pid or no match, and also
     * when the column itself holds null, because saveOneApp does not set package_name on insert.
     */
    public String getInstallingAppPackageName(String appId) {
        String packageName = null;
        if(TextUtils.isEmpty(appId))
            return packageName;
        String selection = "pid=?";
        String[] projection = {"package_name"};
        
        Cursor c = mContentResolver.query(MotoAppStore.Apps.CONTENT_URI, projection, selection, new String[] {appId}, null);
        
        if (c == null) {
            Log.e(TAG, "Invalid app table cursor: " + c);
            return packageName;
        } 
        if (c.getCount() == 0) {
            c.close();
            return packageName;            
        }
        
        c.moveToFirst();
        packageName = c.getString(c.getColumnIndexOrThrow("package_name"));
        c.close();
        return packageName;
    }

    /**
     * Same lookup as the pid overload but keyed by _id; negative ids return null without a query.
     */
    public String getInstallingAppPackageName(int appDbId) {
        String packageName = null;
        if (appDbId < 0 ) {
            return packageName;
        }
        String selection = "_id=" + appDbId;
        String[] projection = {"package_name"};
        
        Cursor c = mContentResolver.query(MotoAppStore.Apps.CONTENT_URI, projection, selection, null, null);

        if (c == null) {
            Log.e(TAG, "Invalid app table cursor: " + c);
            return packageName;
        } 
        
        if (c.getCount() == 0) {
            c.close();
            return packageName;            
        }
        
        c.moveToFirst();
        packageName = c.getString(c.getColumnIndexOrThrow("package_name"));
        c.close();
        return packageName;
    }

    /**
     * Returns the local_path saved by the complete or destroy setters, or null when the id is
     * negative, no row matches or the path was never written.
     */
    public String getInstallingAppLocalPath(int appDbId) {
        String localPath= null;
        if (appDbId < 0 ) {
            return localPath;
        }        
        String selection = "_id=" + appDbId;
        String[] projection = {"local_path"};
        
        Cursor c = mContentResolver.query(MotoAppStore.Apps.CONTENT_URI, projection, selection, null, null);
        
        if (c == null) {
            Log.e(TAG, "Invalid app table cursor: " + c);
            return localPath;
        } 
        if (c.getCount() == 0) {
            c.close();
            return localPath;            
        }
        
        c.moveToFirst();
        localPath = c.getString(c.getColumnIndexOrThrow("local_path"));
        c.close();
        return localPath;
    }

    /**
     * The pid-keyed twin of the _id overload, with the same null results.
     */
    public String getInstallingAppLocalPath(String pid) {
        String localPath= null;
        if(TextUtils.isEmpty(pid))
            return localPath; 
        String selection = "pid=?";
        String[] projection = {"local_path"};
        
        Cursor c = mContentResolver.query(MotoAppStore.Apps.CONTENT_URI, projection, selection, new String[] {pid}, null);
        
        if (c == null) {
            Log.e(TAG, "Invalid app table cursor: " + c);
            return localPath;
        } 
        
        if (c.getCount() == 0) {
            c.close();
            return localPath;            
        }
        
        c.moveToFirst();
        localPath = c.getString(c.getColumnIndexOrThrow("local_path"));
        c.close();
        return localPath;
    }

    /**
     * Returns true only when exactly one row was removed. A count of 0 gives false, and so does
     * any count above one.
     */
    public boolean deleteApp(int appDbId) {
        boolean ret = false;
        if (appDbId < 0) {
            return ret;
        }
        String selection = "_id=" + appDbId;
        int count = mContentResolver.delete(MotoAppStore.Apps.CONTENT_URI, selection, null);
        if (count == 1)
            ret = true;
        return ret;
    }
    
    /**
     * Every row sharing the pid is deleted, but the method reports true only when that number is
     * exactly one.
     */
    public boolean deleteApp(String appId) {
        boolean ret = false;
        if (TextUtils.isEmpty(appId)) {
            return ret;
        }
        String selection = "pid=?";
        int count = mContentResolver.delete(MotoAppStore.Apps.CONTENT_URI, selection, new String[] {appId});
        
        if (count == 1) {
            ret = true;
        }
        
        return ret;
    }

    /**
     * Returns a cursor that is still open, positioned before the first row, with the four named
     * columns; the caller must close it. When the table is empty the cursor is closed here and
     * null is returned.
     */
    public Cursor getStoredPackageInfo() {
        String[] projection = {"pid", "package_name", "download_status", "local_path"};
        
        Cursor c = mContentResolver.query(MotoAppStore.Apps.CONTENT_URI, projection, null, null, null);

        if (c == null) {
            Log.e(TAG, "Invalid app table cursor: " + c);
            return null;
        } 
        if (c.getCount() == 0) {
            c.close();
            return null;            
        }

        return c;          
    }

    /**
     * Fetches full rows for a list of pids in a single query by joining one placeholder per pid
     * with OR. It returns null for a null or empty list, a null cursor or no matches. Pids with no
     * row are simply missing from the result.
     */
    public ArrayList<App> getWholeAppByPid(List<String> appIds) {
        App app = null;
        ArrayList<App> downloadAppList;
        if (appIds == null || appIds.size() == 0) {
            return null;
        }
        else {
            downloadAppList = new ArrayList<App>();
        }
        
        String selection = "";
        ArrayList<String> selectionArgs = new ArrayList<String>();
        
        // For the list ["a", "b"] this builds "pid=? OR pid=? OR " and the argument array {"a",
        // "b"}, one argument per placeholder in the same order.
        for (String currPid : appIds) {
            selection = selection + "pid=? OR ";
            selectionArgs.add(currPid);
        }
        // Cuts the string at the last "OR", leaving "pid=? OR pid=? " with a harmless trailing
        // space. The empty-list check above ensures at least one "OR" exists, so lastIndexOf never
        // returns -1.
        selection = selection.substring(0, selection.lastIndexOf("OR"));
        
        // Rows come back in the provider's order, not the order of the input list. A pid listed
        // twice still matches its row only once.
        Cursor c = mContentResolver.query(MotoAppStore.Apps.CONTENT_URI, null, selection,
                selectionArgs.toArray(new String[selectionArgs.size()]), null);

        if (c == null) {
            Log.e(TAG, "Invalid app table cursor: " + c);
            return null;
        } 
        
        if (c.getCount() == 0) {
            c.close();
            return null;            
        }
        
        c.moveToFirst();
        do {
            app = new App();
            app.setDbPid(c.getInt(c.getColumnIndexOrThrow("_id")));
            app.setPid(c.getString(c.getColumnIndexOrThrow("pid")));
            app.setName(c.getString(c.getColumnIndexOrThrow("name")));
            app.setFileName(c.getString(c.getColumnIndexOrThrow("file_name")));
            app.setLogoUrl(c.getString(c.getColumnIndexOrThrow("logo_url")));
            app.setRate(c.getInt(c.getColumnIndexOrThrow("rate")));
            app.setPrice(c.getString(c.getColumnIndexOrThrow("price")));
            app.setSlogan(c.getString(c.getColumnIndexOrThrow("slogan")));
            app.setPath(c.getString(c.getColumnIndexOrThrow("local_path")));
            app.setPackageName(c.getString(c.getColumnIndexOrThrow("package_name")));
            app.setDownloadedStatus(c.getInt(c.getColumnIndexOrThrow("download_status")));
            app.setDownloadedSize(c.getInt(c.getColumnIndexOrThrow("downloaded_size")));
            app.setSize(c.getInt(c.getColumnIndexOrThrow("file_size")));
            app.setAppVersion(c.getString(c.getColumnIndexOrThrow("app_version")));
            app.setVersion(c.getInt(c.getColumnIndexOrThrow("version")));
            downloadAppList.add(app);
        } while(c.moveToNext());
        c.close();
        
        return downloadAppList;
    }

    /**
     * The _id version of getWholeAppByPid. Here the ids are written straight into the SQL text
     * instead of being bound as arguments.
     */
    public ArrayList<App> getWholeAppByDbId(List<Integer> appDbIds) {
        App app = null;
        ArrayList<App> downloadAppList;
        if (appDbIds == null || appDbIds.size() == 0) {
            return null;
        }
        else {
            downloadAppList = new ArrayList<App>();
        }
        
        String selection = "";
        
        for (Integer currDbPid : appDbIds) {
            selection = selection + "_id=" + currDbPid + " OR ";
        }
        // For ids [3, 8] the loop builds "_id=3 OR _id=8 OR ", and this trim leaves "_id=3 OR
        // _id=8 ".
        selection = selection.substring(0, selection.lastIndexOf("OR"));
        
        Cursor c = mContentResolver.query(MotoAppStore.Apps.CONTENT_URI, null, selection, null, null);

        if (c == null) {
            Log.e(TAG, "Invalid app table cursor: " + c);
            return null;
        } 
        if (c.getCount() == 0) {
            c.close();
            return null;            
        }
        
        c.moveToFirst();
        do {
            app = new App();
            app.setDbPid(c.getInt(c.getColumnIndexOrThrow("_id")));
            app.setPid(c.getString(c.getColumnIndexOrThrow("pid")));
            app.setName(c.getString(c.getColumnIndexOrThrow("name")));
            app.setFileName(c.getString(c.getColumnIndexOrThrow("file_name")));
            app.setLogoUrl(c.getString(c.getColumnIndexOrThrow("logo_url")));
            app.setRate(c.getInt(c.getColumnIndexOrThrow("rate")));
            app.setPrice(c.getString(c.getColumnIndexOrThrow("price")));
            app.setSlogan(c.getString(c.getColumnIndexOrThrow("slogan")));
            app.setPath(c.getString(c.getColumnIndexOrThrow("local_path")));
            app.setPackageName(c.getString(c.getColumnIndexOrThrow("package_name")));
            app.setDownloadedStatus(c.getInt(c.getColumnIndexOrThrow("download_status")));
            app.setDownloadedSize(c.getInt(c.getColumnIndexOrThrow("downloaded_size")));
            app.setSize(c.getInt(c.getColumnIndexOrThrow("file_size")));
            app.setAppVersion(c.getString(c.getColumnIndexOrThrow("app_version")));
            app.setVersion(c.getInt(c.getColumnIndexOrThrow("version")));
            downloadAppList.add(app);
        } while(c.moveToNext());
        c.close();
        
        return downloadAppList;
    }

    /**
     * Returns the rows whose status is 3 and, as a side effect, deletes every other row, including
     * installed rows with status 6. It returns null when the table is empty or the query fails. It
     * returns an empty list when rows exist but none has status 3.
     */
    public ArrayList<App> getDownloadedApp() {
        App app = null;
        ArrayList<App> downloadAppList = new ArrayList<App>();
        // Collects the rows to remove so they can be deleted after the cursor is closed, instead
        // of while it is still being walked.
        ArrayList<App> errorList = new ArrayList<App>();
        Cursor c = mContentResolver.query(MotoAppStore.Apps.CONTENT_URI, null, null, null, null);
        
        if (c == null) {
            Log.e(TAG, "Invalid app table cursor: " + c);
            return null;
        } 
        if (c.getCount() == 0) {
            c.close();
            return null;            
        }
        
        c.moveToFirst();
        do {
            app = new App();
            app.setDbPid(c.getInt(c.getColumnIndexOrThrow("_id")));
            app.setPid(c.getString(c.getColumnIndexOrThrow("pid")));
            app.setName(c.getString(c.getColumnIndexOrThrow("name")));
            app.setFileName(c.getString(c.getColumnIndexOrThrow("file_name")));
            app.setLogoUrl(c.getString(c.getColumnIndexOrThrow("logo_url")));
            app.setRate(c.getInt(c.getColumnIndexOrThrow("rate")));
            app.setPrice(c.getString(c.getColumnIndexOrThrow("price")));
            app.setSlogan(c.getString(c.getColumnIndexOrThrow("slogan")));
            
            app.setPath(c.getString(c.getColumnIndexOrThrow("local_path")));
            app.setPackageName(c.getString(c.getColumnIndexOrThrow("package_name")));
            int downloadStatus = c.getInt(c.getColumnIndexOrThrow("download_status"));
            app.setDownloadedStatus(downloadStatus);
            app.setDownloadedSize(c.getInt(c.getColumnIndexOrThrow("downloaded_size")));
            app.setSize(c.getInt(c.getColumnIndexOrThrow("file_size")));
            app.setAppVersion(c.getString(c.getColumnIndexOrThrow("app_version")));
            app.setVersion(c.getInt(c.getColumnIndexOrThrow("version")));

            // keep finished downloads, every other record gets deleted below
            if (3 == downloadStatus) {
                downloadAppList.add(app);
            }
            else {
                errorList.add(app);
            }
        } while(c.moveToNext());
        c.close();

        // Deletes one row per provider call through deleteApp(int), and the success results are
        // ignored.
        for (App currErrorApp : errorList) {
            deleteApp(currErrorApp.getDbPid());
        }
        
        return downloadAppList;
    }

    /**
     * Deletes every row whose status is neither 3 nor 6. Of each row only the _id is kept, so each
     * App here just carries the id into the delete loop below.
     */
    public void removeDeletedApp() {
        App app = null;
        ArrayList<App> deletedAppList = new ArrayList<App>();
        Cursor c = mContentResolver.query(MotoAppStore.Apps.CONTENT_URI, null, null, null, null);
        
        if (c == null) {
            Log.e(TAG, "Invalid app table cursor: " + c);
            return;
        }
        
        if (c.getCount() == 0) {
            c.close();
            return;
        }
        
        c.moveToFirst();
        do {
            app = new App();
            app.setDbPid(c.getInt(c.getColumnIndexOrThrow("_id")));
            int downloadStatus = c.getInt(c.getColumnIndexOrThrow("download_status"));
            // only finished (3) and installed (6) records are kept
            if (3 != downloadStatus && 
                    6 != downloadStatus) {
                deletedAppList.add(app);
            }
        } while(c.moveToNext());
        c.close();

        // The deletes run only after the cursor is closed, so none of them happens while the query
        // result is still being read.
        for (App currApp : deletedAppList) {
            deleteApp(currApp.getDbPid());
        }
    }

    /**
     * Like getStoredPackageInfo but without package_name. The caller receives an open cursor and
     * must close it, and null means there are no rows or the query failed.
     */
    public Cursor getCurrentStoredApp() {
        String[] projection = {"pid", "download_status", "local_path"};
        
        Cursor c = mContentResolver.query(MotoAppStore.Apps.CONTENT_URI, projection, null, null, null);
        
        if (c == null) {
            Log.e(TAG, "Invalid app table cursor: " + c);
            return null;
        } 
        if (c.getCount() == 0) {
            c.close();
            return null;            
        }
        
        return c;
    }

    /**
     * Adds the app only when it has no row yet, meaning its dbPid is -1, and it has a non-empty
     * file name. An app that already has a row id gets that id back without any provider call.
     */
    public int createNewDownloadApp(App app) {
        try {
            if (app.getDbPid() == -1 ) {
                if (app.getFileName() != null && !app.getFileName().equals("")) {
                    // For an App with dbPid -1 and fileName "x.apk", this returns saveOneApp's
                    // result: the new row's id, or the id of an existing row with the same pid.
                    return saveOneApp(app);
                } else {
                    Log.e(TAG, "Create an invalid app!");
                    return -1;                    
                }
            }
        } catch (Exception e) {
            // Any exception is printed and the method falls through to return the App's own id.
            // saveOneApp does not set that id, so on this branch it is still -1.
            e.printStackTrace();            
        } 
        return app.getDbPid();
    }

    /**
     * Insert-if-absent keyed by pid. If a row with the pid exists, its _id is returned and none of
     * its columns are updated from the App.
     */
    public int saveOneApp (App app) {
        int appId = -1;
        ContentValues values = new ContentValues(); 
        if ( app.getPid() == null ) {
            Log.e(TAG, "Invaild app !" + app.getPid());
            return appId;
        }
        String selection = "pid=?";
        Cursor c = mContentResolver.query(MotoAppStore.Apps.CONTENT_URI, null, selection, new String[] {app.getPid()}, null);
        
        if (c == null) {
            Log.e(TAG, "Invalid app table cursor: " + c);
            return appId;
        } 
        // Only an absent pid leads to an insert. The full App row is built just for this case.
        if (c.getCount() == 0) {
            values = createAppsContentValuesByApp(app);
            Uri uri = mContentResolver.insert(MotoAppStore.Apps.CONTENT_URI, values);
            // The insert returns the new row's URI, and its last path segment is parsed as the id:
            // a URI ending in "/15" gives 15.
            appId = Integer.parseInt(uri.getLastPathSegment());
            values.clear();
        } else {
            c.moveToFirst();
            appId = c.getInt(c.getColumnIndexOrThrow("_id"));
        }
        c.close();
        return appId;
    }

    /**
     * Builds the insert row. _id is left out, so the provider assigns it. local_path and
     * package_name are not set here; the complete and destroy setters write them later.
     */
    private ContentValues createAppsContentValuesByApp(App app) {
        ContentValues values = new ContentValues();
        values.put("pid", app.getPid());
        values.put("name", app.getName());
        values.put("file_name", app.getFileName());
        values.put("logo_url", app.getLogoUrl());
        values.put("rate", app.getRate());
        values.put("price", app.getPrice());
        values.put("slogan", app.getSlogan());
        values.put("download_status", app.getDownloadedStatus());
        // Both sizes are stored as long values.
        values.put("downloaded_size", Long.valueOf(app.getDownloadedSize()));
        values.put("file_size", Long.valueOf(app.getSize()));
        values.put("app_version", app.getAppVersion());
        values.put("version", app.getVersion());
        // Starts the download id as an empty string, which getAppDownloadId returns until
        // updateAppDownloadId replaces it.
        values.put("app_download_id", "");
        return values;
    }

    /**
     * Returns the sub-categories stored under one load name, filling only the id, icon URL and
     * icon path of each. It returns null for an empty load name, a null cursor or no rows, never
     * an empty list.
     */
    public ArrayList<SubCate> getDesiredSubCate(String loadType) {
        if (TextUtils.isEmpty(loadType)) {
            return null;
        }
        ArrayList<SubCate> subCates = new ArrayList<SubCate>();
        String selection = "load_name=?";
        String[] projection = {"scid", "icon_url", "icon_path"};
        
        Cursor c = mContentResolver.query(MotoAppStore.SubCategory.CONTENT_URI, projection, selection, new String[] {loadType}, null);
        
        if (c == null) {
            Log.e(TAG, "Invalid app table cursor: " + c);
            return null;
        } 
        if (c.getCount() == 0) {
            c.close();
            return null;            
        }
        
        c.moveToFirst();
        do {
            SubCate sc = new SubCate();
            sc.setCateInternal(c.getString(c.getColumnIndexOrThrow("scid")));
            sc.setCateIconUrl(c.getString(c.getColumnIndexOrThrow("icon_url")));
            sc.setCateIconFilePath(c.getString(c.getColumnIndexOrThrow("icon_path")));
            subCates.add(sc);
        } while(c.moveToNext());
        c.close();
        
        return subCates;
    }

    /**
     * Insert-if-absent keyed by scid alone. If the scid already exists under another load name,
     * that row's _id is returned and its load_name is left unchanged.
     */
    public int createNewSubCate(SubCate sc, String loadType) {
        int subCateDbId = -1;
        ContentValues values = new ContentValues(); 
        
        String sCid = sc.getCateInternal();
        if ( TextUtils.isEmpty(sCid) ) {
            Log.e(TAG, "Invaild subcate !");
            return subCateDbId;
        }
        String selection = "scid=?";
        Cursor c = mContentResolver.query(MotoAppStore.SubCategory.CONTENT_URI, null, selection, new String[] {sCid}, null);
        
        if (c == null) {
            Log.e(TAG, "Invalid sub cate table cursor: " + c);
            return subCateDbId;
        } 
        if (c.getCount() == 0) {
            values = createSubCateContentValues(sc, loadType);
            Uri uri = mContentResolver.insert(MotoAppStore.SubCategory.CONTENT_URI, values);
            // The new row id comes from the last path segment of the inserted URI, the same way as
            // in saveOneApp.
            subCateDbId = Integer.parseInt(uri.getLastPathSegment());
            values.clear();
        } else {
            c.moveToFirst();
            subCateDbId = c.getInt(c.getColumnIndexOrThrow("_id"));
        }
        c.close();
        return subCateDbId;
    }

    /**
     * load_name links the row to the load type that getDesiredSubCate filters on.
     */
    private ContentValues createSubCateContentValues(SubCate sc, String loadType) {
        ContentValues values = new ContentValues();
        values.put("scid", sc.getCateInternal());
        values.put("icon_url", sc.getCateIconUrl());
        values.put("icon_path", sc.getCateIconFilePath());
        values.put("load_name", loadType);
        return values;
    }
}
