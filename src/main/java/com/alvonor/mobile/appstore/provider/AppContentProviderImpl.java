/*
 * Exposes a local SQLite database with two tables, app records and sub-category records, through a
 * content provider. A static UriMatcher maps each incoming URI to one of four codes (a whole
 * table, or a single row by numeric id). Every query, insert, update and delete switches on that
 * code to pick the table and, for row URIs, to add an _id condition. Queries register the request
 * URI as their notification URI, and writes call notifyChange through the resolver captured in
 * onCreate, so open cursors learn of changes. The helper creates both tables on first open and
 * drops and rebuilds them when the version changes.
 */
package com.alvonor.mobile.appstore.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class AppContentProviderImpl extends ContentProvider {
    private static final String TAG = "AppContentProviderImpl";
    private static final String DATABASE_NAME = "motoappstore.db";
    /**
     * Raising this value makes onUpgrade drop and recreate both tables, discarding every stored
     * row.
     */
    private static final int DATABASE_VERSION = 13;
    private static final String APPS_TABLE_NAME = "apps";
    private static final String SUBCATE_TABLE_NAME = "subcate";

    /**
     * Identity maps from column name to itself; set as the query builder's projection map, they
     * limit queries to the listed columns and supply the full column list when the projection is
     * null.
     */
    private static HashMap<String, String> sAppsProjMap;
    private static HashMap<String, String> sSubCateProjMap;

    /**
     * Match codes returned by mUriMatcher; APP_ID and SUBCATE_ID are single-row URIs whose second
     * path segment is the _id.
     */
    private static final int APPS = 1;
    private static final int APP_ID = 2;
    private static final int SUBCATE = 3;
    private static final int SUBCATE_ID = 4;

    /**
     * Filled once in the static block below, before any provider method can run.
     */
    private static final UriMatcher mUriMatcher;
    private DatabaseHelper mOpen;
    /**
     * Captured in onCreate so that queries and writes notify through the same resolver.
     */
    private ContentResolver mResolver;

    static {
        // With NO_MATCH, any URI not added below matches nothing, which sends it to each switch's
        // default branch.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(MotoAppStore.AUTHORITY, "apps", APPS);
        // The # wildcard matches only a numeric segment, so apps/5 maps to APP_ID while apps/abc
        // matches nothing.
        mUriMatcher.addURI(MotoAppStore.AUTHORITY, "apps/#", APP_ID);
        mUriMatcher.addURI(MotoAppStore.AUTHORITY, "subcate", SUBCATE);
        mUriMatcher.addURI(MotoAppStore.AUTHORITY, "subcate/#", SUBCATE_ID);

        sAppsProjMap = new HashMap<String, String>();
        sSubCateProjMap = new HashMap<String, String>();

        // Each column created in onCreate is listed here; a query naming a column missing from
        // this map is rejected by the query builder.
        sAppsProjMap.put(MotoAppStore.Apps._ID, MotoAppStore.Apps._ID);
        sAppsProjMap.put(MotoAppStore.Apps.PID, MotoAppStore.Apps.PID);
        sAppsProjMap.put(MotoAppStore.Apps.NAME, MotoAppStore.Apps.NAME);
        sAppsProjMap.put(MotoAppStore.Apps.FILE_NAME, MotoAppStore.Apps.FILE_NAME);
        sAppsProjMap.put(MotoAppStore.Apps.LOGO_URL, MotoAppStore.Apps.LOGO_URL);
        sAppsProjMap.put(MotoAppStore.Apps.RATE, MotoAppStore.Apps.RATE);
        sAppsProjMap.put(MotoAppStore.Apps.PRICE, MotoAppStore.Apps.PRICE);
        sAppsProjMap.put(MotoAppStore.Apps.SLOGAN, MotoAppStore.Apps.SLOGAN);
        sAppsProjMap.put(MotoAppStore.Apps.LOCAL_PATH, MotoAppStore.Apps.LOCAL_PATH);
        sAppsProjMap.put(MotoAppStore.Apps.PACKAGE_NAME, MotoAppStore.Apps.PACKAGE_NAME);
        sAppsProjMap.put(MotoAppStore.Apps.DOWNLOAD_STATUS, MotoAppStore.Apps.DOWNLOAD_STATUS);
        sAppsProjMap.put(MotoAppStore.Apps.DOWNLOADED_SIZE, MotoAppStore.Apps.DOWNLOADED_SIZE);
        sAppsProjMap.put(MotoAppStore.Apps.FILE_SIZE, MotoAppStore.Apps.FILE_SIZE);
        sAppsProjMap.put(MotoAppStore.Apps.APP_VERSION, MotoAppStore.Apps.APP_VERSION);
        sAppsProjMap.put(MotoAppStore.Apps.VERSION, MotoAppStore.Apps.VERSION);
        sAppsProjMap.put(MotoAppStore.Apps.APP_DOWNLOAD_ID, MotoAppStore.Apps.APP_DOWNLOAD_ID);
        
        sSubCateProjMap.put(MotoAppStore.SubCategory._ID, MotoAppStore.SubCategory._ID);
        sSubCateProjMap.put(MotoAppStore.SubCategory.SCID, MotoAppStore.SubCategory.SCID);
        sSubCateProjMap.put(MotoAppStore.SubCategory.SUB_CATE_ICON_URL,
                MotoAppStore.SubCategory.SUB_CATE_ICON_URL);
        sSubCateProjMap.put(MotoAppStore.SubCategory.SUB_CATE_ICON_LOCAL_PATH,
                MotoAppStore.SubCategory.SUB_CATE_ICON_LOCAL_PATH);
        sSubCateProjMap.put(MotoAppStore.SubCategory.LOAD_NAME, MotoAppStore.SubCategory.LOAD_NAME);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is INTEGER PRIMARY KEY, so SQLite assigns it when an insert omits it; rate,
            // download status, the two sizes and version are INTEGER, and the rest are TEXT.
            db.execSQL("CREATE TABLE " + APPS_TABLE_NAME + " ("
                    + MotoAppStore.Apps._ID + " INTEGER PRIMARY KEY," + MotoAppStore.Apps.PID
                    + " TEXT," + MotoAppStore.Apps.NAME + " TEXT," + MotoAppStore.Apps.FILE_NAME
                    + " TEXT," + MotoAppStore.Apps.LOGO_URL + " TEXT," + MotoAppStore.Apps.RATE
                    + " INTEGER," + MotoAppStore.Apps.PRICE + " TEXT," + MotoAppStore.Apps.SLOGAN
                    + " TEXT," + MotoAppStore.Apps.LOCAL_PATH + " TEXT,"
                    + MotoAppStore.Apps.PACKAGE_NAME + " TEXT,"
                    + MotoAppStore.Apps.DOWNLOAD_STATUS + " INTEGER,"
                    + MotoAppStore.Apps.DOWNLOADED_SIZE + " INTEGER,"
                    + MotoAppStore.Apps.FILE_SIZE + " INTEGER,"
                    + MotoAppStore.Apps.APP_VERSION + " TEXT,"
                    + MotoAppStore.Apps.VERSION + " INTEGER,"
                    + MotoAppStore.Apps.APP_DOWNLOAD_ID + " TEXT" + ");");
            db.execSQL("CREATE TABLE " + SUBCATE_TABLE_NAME + " ("
                    + MotoAppStore.SubCategory._ID + " INTEGER PRIMARY KEY,"
                    + MotoAppStore.SubCategory.SCID + " TEXT,"
                    + MotoAppStore.SubCategory.SUB_CATE_ICON_URL + " TEXT,"
                    + MotoAppStore.SubCategory.SUB_CATE_ICON_LOCAL_PATH + " TEXT,"
                    + MotoAppStore.SubCategory.LOAD_NAME + " TEXT" + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops both tables whatever oldVersion and newVersion are, so every upgrade loses all
            // cached rows, and then recreates the current schema.
            db.execSQL("DROP TABLE IF EXISTS " + APPS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + SUBCATE_TABLE_NAME);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper; the database file is opened or created on the first
        // getReadableDatabase or getWritableDatabase call.
        mOpen = new DatabaseHelper(getContext());
        Context context = getContext();
        mResolver = context.getContentResolver();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String contentType = "";
        // Only the four matched codes yield a MIME type; any other URI throws, so the empty
        // initial value is never returned.
        switch (mUriMatcher.match(uri)) {
            case APPS:
                contentType = MotoAppStore.Apps.CONTENT_TYPE;
                break;

            case APP_ID:
                contentType = MotoAppStore.Apps.CONTENT_ITEM_TYPE;
                break;

            case SUBCATE:
                contentType = MotoAppStore.SubCategory.CONTENT_TYPE;
                break;

            case SUBCATE_ID:
                contentType = MotoAppStore.SubCategory.CONTENT_ITEM_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return contentType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowID = 0;

        String tableName;

        Uri contentUri;

        // Only collection URIs accept inserts; a row URI such as apps/5 falls to default and
        // throws.
        switch (mUriMatcher.match(uri)) {
            case APPS:
                tableName = APPS_TABLE_NAME;
                contentUri = MotoAppStore.Apps.CONTENT_URI;
                break;
            case SUBCATE:
                tableName = SUBCATE_TABLE_NAME;
                contentUri = MotoAppStore.SubCategory.CONTENT_URI;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mOpen.getWritableDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 on error.
        rowID = db.insert(tableName, "", values);
        if (rowID > 0) {
            Uri rowUri = ContentUris.withAppendedId(contentUri, rowID);
            mResolver.notifyChange(rowUri, null);
            return rowUri;
        }
        // A failed insert reaches the caller as SQLException, unlike update and delete, which
        // catch their errors.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = mOpen.getReadableDatabase();

        // Each single-row case has no break and falls through into its collection case, so it adds
        // the _id condition and then shares that case's table, projection map, sort and query
        // code.
        switch (mUriMatcher.match(uri)) {
            case APP_ID:
                qb.appendWhere(MotoAppStore.Apps._ID + "=" + uri.getPathSegments().get(1));
            case APPS:
                qb.setTables(APPS_TABLE_NAME);
                qb.setProjectionMap(sAppsProjMap);
                String defaultSort;
                defaultSort = MotoAppStore.Apps.DEFAULT_SORT_ORDER;

                String orderBy;
                // A null or empty sortOrder falls back to the table's default of _id DESC.
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = defaultSort;
                } else {
                    orderBy = sortOrder;
                }

                Cursor appsCurs = qb.query(db, projection, selection, selectionArgs, null, null,
                        orderBy);
                // Ties the cursor to the request URI so that notifyChange calls for that URI reach
                // it.
                appsCurs.setNotificationUri(mResolver, uri);
                return appsCurs;

            case SUBCATE_ID:
                qb.appendWhere(MotoAppStore.SubCategory._ID + "=" + uri.getPathSegments().get(1));
            case SUBCATE:
                qb.setTables(SUBCATE_TABLE_NAME);
                qb.setProjectionMap(sSubCateProjMap);
                // Reuses defaultSort and orderBy from the APPS case; both are declared in the one
                // switch block and so stay in scope here.
                defaultSort = MotoAppStore.SubCategory.DEFAULT_SORT_ORDER;
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = defaultSort;
                } else {
                    orderBy = sortOrder;
                }

                Cursor subCateCurs = qb.query(db, projection, selection, selectionArgs, null, null,
                        orderBy);
                subCateCurs.setNotificationUri(mResolver, uri);
                return subCateCurs;
            default:
                Log.e(TAG, "Can not find the URI: " + uri.toString());
                // Unlike update and delete, an unknown URI here is thrown to the caller.
                throw new IllegalArgumentException("Can not find the URI: " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpen.getWritableDatabase();
        int count = 0;
        // Every exception inside this try is caught, including the IllegalArgumentException from
        // default, so an unknown URI or a database error returns the current count, normally 0,
        // instead of throwing.
        try {
            switch (mUriMatcher.match(uri)) {
                case APPS:
                    count = db.update(APPS_TABLE_NAME, values, selection, selectionArgs);
                    // Notification is sent whether or not any row changed.
                    mResolver.notifyChange(uri, null);
                    break;

                case APP_ID:
                    String appId = uri.getPathSegments().get(1);
                    // The id condition comes first and the caller's selection is wrapped in
                    // parentheses, so apps/5 with selection pid=? OR name=? becomes _id=5 AND
                    // (pid=? OR name=?), and the OR cannot reach rows other than 5.
                    count = db.update(APPS_TABLE_NAME, values,
                            MotoAppStore.Apps._ID + "=" + appId
                                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')'
                                            : ""), selectionArgs);
                    mResolver.notifyChange(uri, null);
                    break;

                case SUBCATE:
                    count = db.update(SUBCATE_TABLE_NAME, values, selection, selectionArgs);
                    mResolver.notifyChange(uri, null);
                    break;

                case SUBCATE_ID:
                    String subCateId = uri.getPathSegments().get(1);
                    count = db.update(SUBCATE_TABLE_NAME, values, MotoAppStore.SubCategory._ID
                            + "=" + subCateId
                            + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                            selectionArgs);
                    mResolver.notifyChange(uri, null);
                    break;

                default:
                    Log.e(TAG, "Can not find the URI: " + uri.toString());
                    throw new IllegalArgumentException("Can not find the URI: " + uri);
            }
        } catch (SQLiteDiskIOException e) {
            // On a disk I/O error only the memory totals are logged and a garbage collection is
            // requested; the update is not retried and 0 is returned.
            Log.d(TAG, "Total memory is " + Runtime.getRuntime().totalMemory() + ", free memory is " + Runtime.getRuntime().freeMemory());
            System.gc();
        } catch (Exception e) {
            // avoid runtime exceptions.
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpen.getWritableDatabase();
        int count = 0;
        try {
            switch (mUriMatcher.match(uri)) {
                case APPS:
                    count = db.delete(APPS_TABLE_NAME, selection, selectionArgs);
                    break;

                case APP_ID:
                    String appId = uri.getPathSegments().get(1);
                    count = db.delete(APPS_TABLE_NAME, MotoAppStore.Apps._ID + "=" + appId
                            + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                            selectionArgs);
                    break;

                case SUBCATE:
                    count = db.delete(SUBCATE_TABLE_NAME, selection, selectionArgs);
                    break;

                case SUBCATE_ID:
                    String subCateId = uri.getPathSegments().get(1);
                    count = db
                            .delete(SUBCATE_TABLE_NAME, MotoAppStore.SubCategory._ID + "="
                                    + subCateId
                                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')'
                                            : ""), selectionArgs);
                    break;

                default:
                    // This exception is caught below, so deleting through an unknown URI returns 0
                    // with no log and no notification.
                    throw new IllegalArgumentException("/Unknown URI " + uri);
            }
            // Runs once after whichever case matched; an exception from the delete skips it.
            mResolver.notifyChange(uri, null);
        } catch (SQLiteDiskIOException e) {
            Log.d(TAG, "Total memory is " + Runtime.getRuntime().totalMemory() + ", free memory is " + Runtime.getRuntime().freeMemory());
            // Same handling as in update: log memory, request a collection, and return 0.
            System.gc();
        } catch (Exception e) {
            // avoid runtime exceptions.
        }
        // Number of rows deleted, or 0 when the URI was unknown or the delete failed.
        return count;
    }
}
