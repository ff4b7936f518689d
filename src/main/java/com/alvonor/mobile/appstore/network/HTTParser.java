package com.alvonor.mobile.appstore.network;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alvonor.mobile.appstore.App;
import com.alvonor.mobile.appstore.Author;
import com.alvonor.mobile.appstore.Comment;
import com.alvonor.mobile.appstore.ConstantValues;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.SubCate;
import com.alvonor.mobile.appstore.User;
import com.alvonor.mobile.appstore.provider.AppContentProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nonpublic class. This is package internal code whose static methods
 * communicate over HTTP with the app store server and parse its JSON
 * responses.
 */
class HTTParser {
    
    private static final String TAG = "HTTParser";
    
    private static final String ERRNO_SESSION_EXPIRED = "e04";
    private static boolean isLoggingIn = false;
    
    /**
     * Verify the existence of current sid, it might be expired or not.
     * If the sid is no longer valid, issue a new sid and assign a new uid
     * according to imsi, IMEI and its current time other parameters.
     * @param ctx Context instance to retrieve and take the user information 
     * if the current parameters are valid.
     * @return Return true if the originals are valid or it has been re-issued 
     * successfully. Otherwise, return false.
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JSONException
     */
    protected synchronized static boolean checkUserLogin(Context ctx)
            throws ClientProtocolException, IOException, JSONException {
        
        while (isLoggingIn) {
            SystemClock.sleep(2000);
        }
        boolean isTimeout = false;
        long sidAssignTime = GeneralUtil.user.getSidAssignTime();
        
        long currLoginTime = System.currentTimeMillis();
        if (sidAssignTime == 0
                || (currLoginTime - sidAssignTime) >= 3480000L) {
            isTimeout = true;
        }
        
        if (isTimeout) {
            isLoggingIn = true;
            HashMap<String, Object> userMap = null;
            
            try {
                userMap = getUserLogin(ctx);
            } catch (Exception e) {
                e.printStackTrace();
            }
            isLoggingIn = false;
            if (userMap == null) {
                return false;
            }else if(userMap.get("errno") != null){
                return false;
            }else{
                return true;
            }
        }else{
            return true;
        }
    }
    
    /**
     * Retrive the user information from the server and store it locally.
     * Refer to Proto 1.
     * @param ctx  Context instance used to get the IMSI, IMEI and SIM
     * information. 
     * @return Return the user information and other server parameters in a 
     * HashMap if the request was successful. Otherwise, return error message.
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JSONException
     */
    protected synchronized static HashMap<String, Object> getUserLogin(Context ctx)
            throws ClientProtocolException, IOException, JSONException {
        Bundle protoOneParams = getProtoOneParams(ctx);
        JSONObject jsonResp = HTTPUtil.getHttpPostJSON(
                "http://appstore.example/v3/member.php", protoOneParams);
        
        if (jsonResp == null) {
            return null;
        }
        
        HashMap<String, Object> resp = new HashMap<String, Object>();
        // Get the protocol number and put it into hash map.
        resp.put("proto", jsonResp.getInt("proto"));
        
        // Check whether the request success. if success store the parameter new.
        boolean reqStatus = jsonResp.getBoolean("reqsuccess");
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            HTTParser.storeErrorMsg(resp, jsonResp, ctx);
        } else {
            User user = GeneralUtil.user;
            user.setUid(Uri.decode(jsonResp.getString("uid")));
            user.setStatus(jsonResp.getBoolean("status"));
            user.setSid(Uri.decode(jsonResp.getString("sid")));
            // check the picks cacahe update status
            int newPicksCache = jsonResp.getInt("picks");
            GeneralUtil.updatePicksCache(ctx, newPicksCache);
            
            // check the eula cache update status
            int newEulaCache = jsonResp.getInt("eula");
            GeneralUtil.updateEulaCache(ctx, newEulaCache);
            
            long currLoginTime = System.currentTimeMillis();
            resp.put("user", user);
            
            // If sid is time out,both need to refresh uid and sid.
            boolean isTimeout = false;
            long sidAssignTime = GeneralUtil.user.getSidAssignTime();
            if (sidAssignTime != 0) {
                if ((currLoginTime - sidAssignTime) >= 3480000L) {
                    isTimeout = true;
                }
            } else {
                isTimeout = true;
            }
            user.setSidAssignTime(currLoginTime);
            
            // In this situation,update uid and sid both. 
            if (jsonResp.getBoolean("new") || isTimeout) {
                GeneralUtil.setUser(ctx, user);
            }
        }
        
        return resp;
    }// End of getUserLogin method
    
    /**
     * Get the version information from the server and notify user with 
     * upgrading.
     * Refer to Proto 2.
     * @param ctx  Context instance used to get the IMSI, IMEI and SIM
     * information. 
     * @return Return the version information and other server parameters in a 
     * HashMap if the request was successful. Otherwise, return error message.
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JSONException
     */
    protected static HashMap<String, Object> getSelfVerUpgrade(Context ctx)
            throws ClientProtocolException, IOException, JSONException {
        if (!HTTParser.checkUserLogin(ctx)) {
            return null;
        }
        
        Bundle protoTwoParams = getProtoTwoParams(ctx);
        JSONObject jsonResp = HTTPUtil.getHttpPostJSON(
                "http://appstore.example/version.php", protoTwoParams);
        if (jsonResp == null) {
            return null;
        }
        HashMap<String, Object> resp = new HashMap<String, Object>();
        
        // get protocol number and put it into map
        resp.put("proto", jsonResp.getInt("proto"));
        boolean reqStatus = jsonResp.getBoolean("reqsuccess");
        resp.put("reqsuccess", reqStatus);
        
        if (reqStatus) {
            App app = new App();
            // for this situation, pid value is fixed.
            app.setPid("0");
            String name = ctx.getResources().getString(R.string.app_name);
            app.setName(name);
            app.setFileName(Uri.decode(jsonResp.getString("filename")));
            app.setAppVersion(Uri.decode(jsonResp.getString("appver")));
            app.setVersion(new Integer(Uri.decode(jsonResp.getString("version"))));
            app.setSize(new Long(Uri.decode(jsonResp.getString("size"))));
            resp.put("client_app", app);
        } else {
            HTTParser.storeErrorMsg(resp, jsonResp, ctx);
        }
        
        return resp;
    }// End of getSelfVerUpgrade method
    
    protected static int getAppStatus(Cursor storedAppCursor, final String pidNetwork) {
        int status = -1;
        if (storedAppCursor != null && storedAppCursor.moveToFirst()) {
            do {
                String pidLocal = storedAppCursor.getString(storedAppCursor
                        .getColumnIndexOrThrow("pid"));
                if (pidLocal.equalsIgnoreCase(pidNetwork)) {
                    int appCurrStatus = storedAppCursor.getInt(storedAppCursor
                            .getColumnIndexOrThrow("download_status"));
                    // map the stored download status to the app status
                    switch (appCurrStatus) {
                        case 3:
                            String localPath = storedAppCursor.getString(storedAppCursor.
                                    getColumnIndex("local_path"));
                            File file = new File(localPath);
                            if (file.exists()) {
                                status = 4;
                            }
                            break;
                        case 6:
                            status = 1;
                            break;
                        case 1:
                            status = 0;
                            break;
                        default:
                            break;
                    }
                }
            } while (storedAppCursor.moveToNext());
        }
        return status;
    }
    
    /**
     * Get the app list information from the server and store it locally.
     * Refer to Proto 3.
     * @param ctx  Context instance used to get the IMSI, IMEI and SIM
     * information. 
     * @param loadCat1  Required.always be "allAppCat" or "subAppCat".when load 
     * "allAppCat",load all type app; when load "subAppCat",just as below once
     *  parameter has be assigned
     * @param loadCat2  Optional.always be "none","games","single","network",
     * usually used when parameter loadCat1 has been assigned "subAppCat".
     * @param paging  Required.
     * @param numPerPage Optional.the num of app in each page,if paging is "yes",
     * the numPerPage param must be assigned.
     * @param  sortType  Required. always be "hot","practical","favorite",
     * "uptime"
     * @return Return the app list in a HashMap if the request was successful. 
     * Otherwise, return error message.
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JSONException
     */
    protected static HashMap<String, Object> getAppList(Context ctx,
            final String loadCat1, final String loadCat2, final String paging,
            final String numPerPage, final String sortType)
            throws ClientProtocolException, IOException, JSONException {
        return HTTParser.getAppList(ctx, loadCat1, loadCat2, paging, numPerPage, null, sortType);
    }
    
    protected static HashMap<String, Object> getSearchList(Context ctx,
            final String paging, final String numPerPage,final String pageNo, 
            final String sortType,final String appname)
            throws ClientProtocolException, IOException, JSONException {
        if (!HTTParser.checkUserLogin(ctx)) {
            return null;
        }
        
        Bundle protoSeventeenParams = getProtoSeventeenParams(ctx, paging, numPerPage, pageNo, sortType, appname);
        JSONObject jsonResp = HTTPUtil.getHttpPostJSON(
                "http://appstore.example/appsearch.php", protoSeventeenParams);
        if (jsonResp == null) {
            return null;
        }
        
        HashMap<String, Object> resp = new HashMap<String, Object>();
        
        // Get the protocol number and put it into hash map.
        resp.put("proto", jsonResp.getInt("proto"));
        
        // Check whether the request success. if success store the parameter new.
        boolean reqStatus = jsonResp.getBoolean("reqsuccess");
        resp.put("reqsuccess", reqStatus);
        
        if (!reqStatus) {
            HTTParser.storeErrorMsg(resp, jsonResp, ctx);
            
        } else {
            // this situation,means  paning is not "no" ,can store the totalPage
            if (!paging.equalsIgnoreCase("no")) {
                resp.put("total_page", jsonResp.getInt("totalpage"));
            }
            
            // the other parameters
            resp.put("page_no", jsonResp.getInt("pageno"));
            resp.put("sort", Uri.decode(jsonResp.getString("sort")));
            JSONArray appArray = jsonResp.getJSONArray("list");
            int appArrayLength = appArray.length();
            ArrayList<App> appList = new ArrayList<App>();
            if (appArrayLength != 0) {
                Cursor storedAppCursor = AppContentProvider.getInstance(ctx)
                        .getCurrentStoredApp();
                for (int i = 0; i < appArrayLength; i++) {
                    JSONObject jo = appArray.getJSONObject(i);
                    App app = new App();
                    String pidNetwork = Uri.decode(jo.getString("appid"));
                    app.setPid(pidNetwork);
                    app.setLogoUrl(Uri.decode(jo.getString("logo_url")));
                    app.setName(Uri.decode(jo.getString("appname")));
                    app.setPackageName(Uri.decode(jo.getString("packagename")));
                    Author author = new Author();
                    author.setName(Uri.decode(jo.getString("authorname")));
                    app.setAuthor(author);
                    app.setRate(jo.getInt("rate"));
                    app.setPrice(Uri.decode(jo.getString("price")));
                    app.setVersion(new Integer(Uri.decode(jo.getString("version"))));
                    app.setAppVersion(Uri.decode(jo.getString("appver")));
                    app.setSlogan(Uri.decode(jo.getString("slogan")));
                    // if payed,the status is paid.
                    String appStatus = Uri.decode(jo.getString("appstat")).trim();
                    
                    int status = getAppStatus(storedAppCursor, pidNetwork);
                    if (status != -1) {
                        app.setStatus(status);
                    }
                    if (status != 1 && status != 0 && status != 4) {
                        if (appStatus.equalsIgnoreCase("payed")) {
                            app.setIsPaid(true);
                            app.setStatus(2);
                        } else {
                            app.setIsError(true);
                            app.setStatus(3);
                        }
                    }
                    appList.add(app);
                    
                } // end of for
                resp.put("app_list", appList);
                if (storedAppCursor != null) {
                    storedAppCursor.close();
                }
            } else {
                resp.put("app_list", appList);
            }
            
        }
        
        return resp;
    }// End of getSearchList method
    
    
    protected static HashMap<String, Object> getAppMarket(Context ctx,
            final String packagename)
            throws ClientProtocolException, IOException, JSONException {
        if (!HTTParser.checkUserLogin(ctx)) {
            return null;
        }
        
        Bundle protoEighteenParams = getProtoEighteenParams(ctx, packagename);
        JSONObject jsonResp = HTTPUtil.getHttpPostJSON(
                "http://appstore.example/appmarketproto.php", protoEighteenParams);
        if (jsonResp == null) {
            return null;
        }
        HashMap<String, Object> resp = new HashMap<String, Object>();
        
        // Get the protocol number and put it into hash map.
        resp.put("proto", jsonResp.getInt("proto"));
        
        // Check whether the request success.
        boolean reqStatus = jsonResp.getBoolean("reqsuccess");
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            HTTParser.storeErrorMsg(resp, jsonResp, ctx);
            return resp;
        } else {
            String appId = jsonResp.getString("appid");
            resp.put("appid", appId);
            return resp;
        }
    }// End of getAppMarket method
    
    protected static HashMap<String, Object> getAppList(Context ctx,
            final String loadCat1, final String loadCat2, final String paging,
            final String numPerPage, final String pageNo, final String sortType)
            throws ClientProtocolException, IOException, JSONException {
        if (!HTTParser.checkUserLogin(ctx)) {
            return null;
        }
        
        File picksCache;
        if (sortType.equals(ConstantValues.SORT_TYPE[3])) {
            picksCache = new File("/data/data/com.alvonor.mobile.appstore/datacache/pick_free_cache");
        } else if (sortType.equals(ConstantValues.SORT_TYPE[2])) {
            picksCache = new File("/data/data/com.alvonor.mobile.appstore/datacache/pick_paid_cache");
        } else {
            picksCache = new File("/data/data/com.alvonor.mobile.appstore/datacache/pick_upload_cache");
        }
        
        JSONObject jsonResp = null;
        JSONArray appArray = null;
        boolean bReadCache = false;
        // The cache holds the first page (asked for as page 0 or 1, or with no page).
        boolean firstPage = pageNo == null || Integer.parseInt(pageNo) <= 1;
        if (loadCat1.equals(ConstantValues.LOAD_TYPE[0]) && firstPage
                && !GeneralUtil.isPicksCacheUpdatable
                && picksCache.exists()
                && picksCache.length() > 0) {
            jsonResp = HTTPUtil.getJsonObject(picksCache);
            if (jsonResp != null) {
                appArray = jsonResp.getJSONArray("list");
                if (appArray != null && appArray.length() > 0) {
                    bReadCache = true;
                }
            }
        }
        
        if (!bReadCache) {
            Bundle protoThreeParams = getProtoThreeParams(ctx, loadCat1,
                    loadCat2, paging, numPerPage, pageNo, sortType);
            jsonResp = HTTPUtil.getHttpPostJSON(
                    "http://appstore.example/v3/applist.php", protoThreeParams);
            if (jsonResp == null) {
                return null;
            }
            // if all app types,write in the cache.
            if (loadCat1.equals(ConstantValues.LOAD_TYPE[0]) && firstPage) {
                HTTPUtil.saveJsonToFile(jsonResp, picksCache);
            }
            appArray = jsonResp.getJSONArray("list");
        }
        
        HashMap<String, Object> resp = new HashMap<String, Object>();
        // Get the protocol number and put it into hash map.
        resp.put("proto", jsonResp.getInt("proto"));
        
        // Check whether the request success. if success store the parameter new.
        boolean reqStatus = jsonResp.getBoolean("reqsuccess");
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            HTTParser.storeErrorMsg(resp, jsonResp, ctx);
            return resp;
        } else {
            // this situation,means  paning is not "no" ,can store the totalPage
            if (!paging.equalsIgnoreCase("no")) {
                resp.put("total_page", jsonResp.getInt("totalpage"));
            }
            
            // the other parameters
            resp.put("page_no", jsonResp.getInt("pageno"));
            resp.put("sort", Uri.decode(jsonResp.getString("sort")));
            
            // the App instance list.
            ArrayList<App> appList = new ArrayList<App>();
            int appArrayLength = appArray.length();
            if (appArray != null && appArrayLength != 0) {
                Cursor storedAppCursor = AppContentProvider.getInstance(ctx)
                        .getCurrentStoredApp();
                for (int i = 0; i < appArrayLength; i++) {
                    JSONObject jo = appArray.getJSONObject(i);
                    App app = new App();
                    String pidNetwork = Uri.decode(jo.getString("appid"));
                    app.setPid(pidNetwork);
                    app.setLogoUrl(Uri.decode(jo.getString("logo_url")));
                    app.setName(Uri.decode(jo.getString("appname")));
                    app.setPackageName(Uri.decode(jo.getString("packagename")));
                    
                    Author author = new Author();
                    author.setName(Uri.decode(jo.getString("authorname")));
                    app.setAuthor(author);
                    app.setRate(jo.getInt("rate"));
                    app.setPrice(Uri.decode(jo.getString("price")));
                    app.setVersion(new Integer(Uri.decode(jo.getString("version"))));
                    app.setAppVersion(Uri.decode(jo.getString("appver")));
                    app.setSlogan(Uri.decode(jo.getString("slogan")));
                    
                    // if payed,the status is paid.
                    String appStatus = Uri.decode(jo.getString("appstat")).trim();
                    
                    int status = getAppStatus(storedAppCursor, pidNetwork);
                    if (status != -1) {
                        app.setStatus(status);
                    }
                    if (status != 1 && status != 0 && status != 4) {
                        if (appStatus.equalsIgnoreCase("payed")) {
                            app.setIsPaid(true);
                            app.setStatus(2);
                        } else {
                            app.setIsError(true);
                            app.setStatus(3);
                        }
                    }
                    appList.add(app);
                } // end of for
                resp.put("app_list", appList);
                if (storedAppCursor != null) {
                    storedAppCursor.close();
                }
                
            } else {
                resp.put("app_list", appList);
            }
        }
        
        return resp;
    }// End of getAppList method
    
    /**
     * Get the apps of the store that are newer than the installed packages.
     * Refer to Proto 21.
     * @param installedPackages one "packageName,versionName,versionCode|"
     * entry per installed package.
     * @return Return the app list in a HashMap if the request was successful. 
     * Otherwise, return error message.
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JSONException
     */
    protected static HashMap<String, Object> getAppManage(Context ctx,
            final String loadCat1, final String loadCat2, final String paging,
            final String numPerPage, final String pageNo, final String installedPackages)
            throws ClientProtocolException, IOException, JSONException {
        if (!HTTParser.checkUserLogin(ctx)) {
            return null;
        }
        
        Bundle protoTwentyOneParams = getProtoTwentyOneParams(ctx, loadCat1,
                loadCat2, paging, numPerPage, pageNo, installedPackages);
        JSONObject jsonResp = HTTPUtil.getHttpPostJSON(
                "http://appstore.example/v3/appmanage.php", protoTwentyOneParams);
        if (jsonResp == null) {
            return null;
        }
        
        HashMap<String, Object> resp = new HashMap<String, Object>();
        resp.put("proto", jsonResp.getInt("proto"));
        boolean reqStatus = jsonResp.getBoolean("reqsuccess");
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            HTTParser.storeErrorMsg(resp, jsonResp, ctx);
            return resp;
        }
        if (!paging.equalsIgnoreCase("no")) {
            resp.put("total_page", jsonResp.getInt("totalpage"));
        }
        resp.put("page_no", jsonResp.getInt("pageno"));
        
        JSONArray appArray = jsonResp.getJSONArray("list");
        ArrayList<App> appList = new ArrayList<App>();
        Cursor storedAppCursor = AppContentProvider.getInstance(ctx)
                .getCurrentStoredApp();
        for (int i = 0; i < appArray.length(); i++) {
            JSONObject jo = appArray.getJSONObject(i);
            App app = new App();
            String pidNetwork = Uri.decode(jo.getString("appid"));
            app.setPid(pidNetwork);
            app.setLogoUrl(Uri.decode(jo.getString("logo_url")));
            app.setName(Uri.decode(jo.getString("appname")));
            app.setPackageName(Uri.decode(jo.getString("packagename")));
            Author author = new Author();
            author.setName(Uri.decode(jo.getString("authorname")));
            app.setAuthor(author);
            app.setRate(jo.getInt("rate"));
            app.setPrice(Uri.decode(jo.getString("price")));
            app.setVersion(new Integer(Uri.decode(jo.getString("version"))));
            app.setAppVersion(Uri.decode(jo.getString("appver")));
            app.setSlogan(Uri.decode(jo.getString("slogan")));
            app.setDownloadTimes(jo.getInt("downloads"));
            
            // if payed,the status is paid.
            String appStatus = Uri.decode(jo.getString("appstat")).trim();
            int status = getAppStatus(storedAppCursor, pidNetwork);
            if (status != -1) {
                app.setStatus(status);
            }
            if (status != 1 && status != 0 && status != 4) {
                if (appStatus.equalsIgnoreCase("payed")) {
                    app.setIsPaid(true);
                    app.setStatus(2);
                } else {
                    app.setIsError(true);
                    app.setStatus(3);
                }
            }
            appList.add(app);
        }
        resp.put("app_list", appList);
        if (storedAppCursor != null) {
            storedAppCursor.close();
        }
        return resp;
    }// End of getAppManage method
    
    protected static HashMap<String, Object> getAppMotoPicks(Context ctx,
            final String loadCat1, final String loadCat2, final String paging,
            final String numPerPage, final String pageNo, final String sortType)
            throws ClientProtocolException, IOException, JSONException {
        if (!HTTParser.checkUserLogin(ctx)) {
            return null;
        }
        
        File picksCache;
        if (sortType.equals(ConstantValues.SORT_TYPE[1])) {
            picksCache = new File("/data/data/com.alvonor.mobile.appstore/datacache/pick_down_cache");
        } else {
            picksCache = new File("/data/data/com.alvonor.mobile.appstore/datacache/pick_time_cache");
        }
        
        JSONObject jsonResp = null;
        JSONArray appArray = null;
        boolean bReadCache = false;
        // The cache holds the first page (asked for as page 0 or 1).
        boolean firstPage = Integer.parseInt(pageNo) <= 1;
        if (loadCat1.equals(ConstantValues.LOAD_TYPE[0]) && firstPage
                && !GeneralUtil.isPicksCacheUpdatable
                && picksCache.exists()
                && picksCache.length() > 0) {
            jsonResp = HTTPUtil.getJsonObject(picksCache);
            if (jsonResp != null) {
                appArray = jsonResp.getJSONArray("list");
                if (appArray != null && appArray.length() > 0) {
                    bReadCache = true;
                }
            }
        }
        
        if (!bReadCache) {
            Bundle protoNineteenParams = getProtoNineteenParams(ctx, loadCat1,
                    loadCat2, paging, numPerPage, pageNo, sortType);
            jsonResp = HTTPUtil.getHttpPostJSON(
                    "http://appstore.example/v3/motopicks.php", protoNineteenParams);
            if (jsonResp == null) {
                return null;
            }
            // if all app types,write in the cache.
            if (loadCat1.equals(ConstantValues.LOAD_TYPE[0]) && firstPage) {
                HTTPUtil.saveJsonToFile(jsonResp, picksCache);
            }
            appArray = jsonResp.getJSONArray("list");
        }
        
        HashMap<String, Object> resp = new HashMap<String, Object>();
        // Get the protocol number and put it into hash map.
        resp.put("proto", jsonResp.getInt("proto"));
        
        // Check whether the request success. if success store the parameter new.
        boolean reqStatus = jsonResp.getBoolean("reqsuccess");
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            HTTParser.storeErrorMsg(resp, jsonResp, ctx);
            return resp;
        } else {
            // this situation,means  paning is not "no" ,can store the totalPage
            if (!paging.equalsIgnoreCase("no")) {
                resp.put("total_page", jsonResp.getInt("totalpage"));
            }
            
            // the other parameters
            resp.put("page_no", jsonResp.getInt("pageno"));
            resp.put("sort", Uri.decode(jsonResp.getString("sort")));
            
            // the App instance list.
            ArrayList<App> appList = new ArrayList<App>();
            int appArrayLength = appArray.length();
            if (appArray != null && appArrayLength != 0) {
                Cursor storedAppCursor = AppContentProvider.getInstance(ctx)
                        .getCurrentStoredApp();
                for (int i = 0; i < appArrayLength; i++) {
                    JSONObject jo = appArray.getJSONObject(i);
                    App app = new App();
                    String pidNetwork = Uri.decode(jo.getString("appid"));
                    app.setPid(pidNetwork);
                    app.setLogoUrl(Uri.decode(jo.getString("logo_url")));
                    app.setName(Uri.decode(jo.getString("appname")));
                    app.setPackageName(Uri.decode(jo.getString("packagename")));
                    
                    Author author = new Author();
                    author.setName(Uri.decode(jo.getString("authorname")));
                    app.setAuthor(author);
                    app.setRate(jo.getInt("rate"));
                    app.setPrice(Uri.decode(jo.getString("price")));
                    app.setVersion(new Integer(Uri.decode(jo.getString("version"))));
                    app.setAppVersion(Uri.decode(jo.getString("appver")));
                    app.setSlogan(Uri.decode(jo.getString("slogan")));
                    
                    // if payed,the status is paid.
                    String appStatus = Uri.decode(jo.getString("appstat")).trim();
                    
                    int status = getAppStatus(storedAppCursor, pidNetwork);
                    if (status != -1) {
                        app.setStatus(status);
                    }
                    if (status != 1 && status != 0 && status != 4) {
                        if (appStatus.equalsIgnoreCase("payed")) {
                            app.setIsPaid(true);
                            app.setStatus(2);
                        } else {
                            app.setIsError(true);
                            app.setStatus(3);
                        }
                    }
                    appList.add(app);
                } // end of for
                resp.put("app_list", appList);
                if (storedAppCursor != null) {
                    storedAppCursor.close();
                }
                
            } else {
                resp.put("app_list", appList);
            }
        }
        
        return resp;
    }// End of getAppMotoPicks method
    
    /**
     * Get the app detail information from the server and store it locally.
     * Refer to Proto 5.
     * @param ctx  Context instance used to get user log in information.
     * @param pid the pid of the app Required.
     * @return Return the app detail information in a HashMap if the request 
     * was successful. Otherwise, return error message.
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JSONException
     */
    protected static HashMap<String, Object> getAppDetailInfo(Context ctx,
            final String pid) throws ClientProtocolException, IOException,
            JSONException {
        if (!HTTParser.checkUserLogin(ctx)) {
            return null;
        }
        
        Bundle protoFiveParams = getProtoFiveParams(ctx, pid);
        JSONObject jsonResp;
        try {
            jsonResp = HTTPUtil.getHttpPostJSON(
                    "http://appstore.example/appinfo.php", protoFiveParams);
            if (jsonResp == null) {
                return null;
            }
        } catch (SocketException e) {
            return null;
        }
        HashMap<String, Object> resp = new HashMap<String, Object>();
        
        // Get the protocol number and put it into hash map.
        resp.put("proto", jsonResp.getInt("proto"));
        
        // Check whether the request success. If success store the parameter new.
        boolean reqStatus = jsonResp.getBoolean("reqsuccess");
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            HTTParser.storeErrorMsg(resp, jsonResp, ctx);
            return resp;
        } else {
            App app = new App();
            app.setPid(pid);
            app.setDownloadTimes(jsonResp.getInt("downloads"));
            app.setRate(jsonResp.getInt("rating"));
            Author author = new Author();
            JSONObject authorInfo = jsonResp.getJSONObject("author");
            if (authorInfo != null) {
                author.setAid(Uri.decode(authorInfo.getString("author_id")));
                author.setName(Uri.decode(authorInfo.getString("author_name")));
                author.setUrl(Uri.decode(authorInfo.getString("author_url")));
                author.setEmail(Uri.decode(authorInfo.getString("author_email")));
                author.setPhone(Uri.decode(authorInfo.getString("author_phone")));
            }
            app.setAuthor(author);
            
            app.setSize(jsonResp.getInt("size"));
            app.setVersion(new Integer(Uri.decode(jsonResp.getString("version"))));
            app.setAppVersion(Uri.decode(jsonResp.getString("appver")));
            app.setFileName(Uri.decode(jsonResp.getString("filename")));
            app.setName(Uri.decode(jsonResp.getString("appname")));
            app.setLogoUrl(Uri.decode(jsonResp.getString("logo_url")));
            app.setLongDesc(jsonResp.getString("appdesc"));
            app.setSlogan(Uri.decode(jsonResp.getString("slogan")));
            app.setPrice(Uri.decode(jsonResp.getString("price")));
            app.setHit(jsonResp.getInt("hit"));
            
            // App comment instance.
            JSONArray appComments = jsonResp.getJSONArray("comment");
            if (appComments != null) {
                ArrayList<Comment> commentList = new ArrayList<Comment>();
                int commentArrayLength = appComments.length();
                for (int i = 0; i < commentArrayLength; i++) {
                    JSONObject currComment = appComments.getJSONObject(i);
                    Comment comment;
                    comment = new Comment();
                    comment.setPid(pid);
                    comment.setUid(Uri.decode(currComment.getString("uid")));
                    comment.setName(Uri.decode(currComment.getString("comment_name")));
                    comment.setTime(Uri.decode(currComment.getString("comment_time")));
                    comment.setRate(Uri.decode(currComment.getString("comment_rate")));
                    comment.setContent(currComment.getString("comment_content"));
                    commentList.add(comment);
                }
                app.setComment(commentList);
            }
            
            resp.put("app_detail", app);
            // This parameter not belong to app detail,add it to map.  
            resp.put("app_eula", Uri.decode(jsonResp.getString("appeula")));
        }
        
        return resp;
    }// End of getAppDetailInfo method
    
    /**
     * Get the comment list information from the server.
     * Refer to Proto 6.
     * @param ctx   Context instance used to get user log in information.
     * @param pid  the pid of the app,Required.
     * @param numPerPage  the amount of comment information in a single page.
     * optional.if paging is yes, numPerPage must be assigned .
     * @param paging  True is paging, else no.Required.
     * @param sort optional.always be "uptime" or "SCORE".
     * @return Return the comment list in a HashMap if the request was successful
     * . Otherwise, return error message.
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JSONException
     */
    protected static HashMap<String, Object> getAppCommentList(Context ctx,
            final String pid, final String numPerPage, final String paging,
            final String sort)
            throws ClientProtocolException, IOException, JSONException {
        return HTTParser.getAppCommentList(ctx, pid, numPerPage, paging, null, sort);
    }
    
    protected static HashMap<String, Object> getAppCommentList(Context ctx,
            final String pid, final String numPerPage, final String paging,
            final String pageNo, final String sort)
            throws ClientProtocolException, IOException, JSONException {
        if (!HTTParser.checkUserLogin(ctx)) {
            return null;
        }
        Bundle protoSixParams = getProtoSixParams(ctx, pid, numPerPage, paging,
                pageNo, sort);
        JSONObject jsonResp = HTTPUtil.getHttpPostJSON(
                "http://appstore.example/appcmt.php", protoSixParams);
        if (jsonResp == null) {
            return null;
        }
        HashMap<String, Object> resp = new HashMap<String, Object>();
        
        // Get the protocol number and put it into hash map.
        resp.put("proto", jsonResp.getInt("proto"));
        
        // Check whether the request success. if success store the parameter new.
        boolean reqStatus = jsonResp.getBoolean("reqsuccess");
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            HTTParser.storeErrorMsg(resp, jsonResp, ctx);
            return resp;
        } else {
            // this situation,means  paning is not "no" ,can store the totalPage
            if (!paging.equalsIgnoreCase("no")) {
                resp.put("total_page", jsonResp.getInt("totalpage"));
            }
            
            // the other parameters
            resp.put("page_no", jsonResp.getInt("pageno"));
            
            // App comment instance.
            JSONArray appComments = jsonResp.getJSONArray("comment");
            if (appComments == null) {
                return resp;
            }
            int commentArrayLength = appComments.length();
            Comment comment;
            if (commentArrayLength != 0) {
                ArrayList<Comment> commentList = new ArrayList<Comment>();
                for (int i = 0; i < commentArrayLength; i++) {
                    JSONObject currComment = appComments.getJSONObject(i);
                    comment = new Comment();
                    comment.setPid(pid);
                    comment.setUid(Uri.decode(currComment.getString("uid")));
                    comment.setName(Uri.decode(currComment.getString("comment_name")));
                    comment.setTime(Uri.decode(currComment.getString("comment_time")));
                    comment.setRate(Uri.decode(currComment.getString("comment_rate")));
                    comment.setContent(currComment.getString("comment_content"));
                    commentList.add(comment);
                }
                resp.put("comment_list", commentList);
            }
            
            return resp;
        }
    }// End of getAppCommentList method
    
    /**
     * Get the author information from the server.
     * Refer to Proto 7.
     * @param ctx  Context instance used to get user log in information.
     * @param pid  the pid of the app ,Required.
     * @return Return the author information in a HashMap if the request was 
     * successful. Otherwise, return error message.
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JSONException
     */
    protected static HashMap<String, Object> getAuthorInfo(Context ctx,
            final String pid) throws ClientProtocolException, IOException,
            JSONException {
        if (!HTTParser.checkUserLogin(ctx)) {
            return null;
        }
        Bundle protoSevenParams = getProtoSevenParams(ctx, pid);
        JSONObject jsonResp = HTTPUtil.getHttpPostJSON(
                "http://appstore.example/authorinfo.php", protoSevenParams);
        if (jsonResp == null) {
            return null;
        }
        HashMap<String, Object> resp = new HashMap<String, Object>();
        
        // Get the protocol number and put it into hash map.
        resp.put("proto", jsonResp.getInt("proto"));
        
        // Check whether the request success. if success store the parameter new.
        boolean reqStatus = jsonResp.getBoolean("reqsuccess");
        resp.put("reqsuccess", reqStatus);
        if (reqStatus) {
            Author author = new Author();
            author.setAid(Uri.decode(jsonResp.getString("author_id")));
            author.setName(Uri.decode(jsonResp.getString("author_name")));
            author.setUrl(Uri.decode(jsonResp.getString("author_url")));
            author.setEmail(Uri.decode(jsonResp.getString("author_email")));
            author.setPhone(Uri.decode(jsonResp.getString("author_phone")));
            resp.put("author", author);
        } else {
            HTTParser.storeErrorMsg(resp, jsonResp, ctx);
        }
        
        return resp;
    }// End of getAuthorInfo method
    
    /**
     * Post the client rating information to the server.
     * Refer to Proto 8.
     * @param ctx  Context instance used to get user log in information.
     * @param pid  the pid of the rating app,Required.
     * @param rate  the rating value of the app,Required.
     * @return Return status explanation of the backend.if the request was 
     * successful.Otherwise ,return error message.
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JSONException
     */
    protected static HashMap<String, Object> postRating(Context ctx,
            final String pid, float rate) throws ClientProtocolException,
            IOException, JSONException {
        if (!HTTParser.checkUserLogin(ctx)) {
            return null;
        }
        Bundle protoEightParams = getProtoEightParams(ctx, pid, rate);
        JSONObject jsonResp = HTTPUtil.getHttpPostJSON(
                "http://appstore.example/submitrating.php", protoEightParams);
        if (jsonResp == null) {
            return null;
        }
        HashMap<String, Object> resp = new HashMap<String, Object>();
        
        // Get the protocol number and put it into hash map.
        resp.put("proto", jsonResp.getInt("proto"));
        
        // Check whether the request success. if success store the parameter new.
        boolean reqStatus = jsonResp.getBoolean("reqsuccess");
        resp.put("reqsuccess", reqStatus);
        if (reqStatus) {
            resp.put("status", Uri.decode(jsonResp.getString("status")));
        } else {
            HTTParser.storeErrorMsg(resp, jsonResp, ctx);
        }
        
        return resp;
    }// End of postRating method
    
    /**
     * Get an app download path and certain related information from server.
     * Refer to Proto 9.
     * @param ctx  Context instance used to get user log in information.
     * @param pid  the pid  of the app ,required.
     * @return Return the app download path if the request was successful.
     * Otherwise return error message.
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JSONException
     */
    protected static HashMap<String, Object> getDownloadPath(Context ctx,
            final String pid) throws ClientProtocolException, IOException,
            JSONException {
        return HTTParser.getDownloadPath(ctx, pid, null);
    }
    
    protected static HashMap<String, Object> getDownloadPath(Context ctx,
            final String pid, final String range)
            throws ClientProtocolException, IOException,
            JSONException {
        if (!HTTParser.checkUserLogin(ctx)) {
            return null;
        }
        Bundle protoNineParams = getProtoNineParams(ctx, pid, range);
        JSONObject jsonResp = HTTPUtil.getHttpPostJSON(
                "http://appstore.example/download_v2.php", protoNineParams);
        if (jsonResp == null) {
            return null;
        }
        HashMap<String, Object> resp = new HashMap<String, Object>();
        
        // Get the protocol number and put it into hash map.
        resp.put("proto", jsonResp.getInt("proto"));
        
        // Check whether the request success. if success store the parameter new.
        boolean reqStatus = jsonResp.getBoolean("reqsuccess");
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            HTTParser.storeErrorMsg(resp, jsonResp, ctx);
            return resp;
        }
        
        resp.put("appId", Uri.decode(jsonResp.getString("appid")));
        
        String eulaValue = Uri.decode(jsonResp.getString("eulastat"));
        resp.put("download_eula_status", eulaValue);
        
        
        if (Uri.decode(jsonResp.getString("payed"))
                .equalsIgnoreCase("true")) {
            resp.put("paid", true);
            resp.put("download_version", Uri
                    .decode(jsonResp.getString("version")));
            resp.put("download_path", Uri
                    .decode(jsonResp.getString("location")));
            resp.put("download_id", Uri
                    .decode(jsonResp.getString("downloadid")));
        } else {
            resp.put("paid", false);
            ConstantValues.paywayValue = Uri.decode(jsonResp
                    .getString("payway"));
            if (ConstantValues.paywayValue.equals("SMS")) {
            	ConstantValues.forcevalidate = 
            			Uri.decode(jsonResp.getString("forcevalidate"));
            	
            	ConstantValues.spcode = 
            			Uri.decode(jsonResp.getString("spcode"));
            	
            	ConstantValues.spcontent = 
            			Uri.decode(jsonResp.getString("spcontent"));
            	
            	ConstantValues.sendtime = 
            			Uri.decode(jsonResp.getString("sendtime"));
                resp.put("payway", ConstantValues.paywayValue);
                resp.put("smshint", Uri
                        .decode(jsonResp.getString("smshint")));
                resp.put("spcode", Uri
                        .decode(jsonResp.getString("spcode")));
                resp.put("spcontent", Uri
                        .decode(jsonResp.getString("spcontent")));
                resp.put("sendtime", Uri
                        .decode(jsonResp.getString("sendtime")));
                resp.put("forcevalidate", Uri
                        .decode(jsonResp.getString("forcevalidate")));
                resp.put("pay_url", Uri
                        .decode(jsonResp.getString("popupurl")));
            } else {
                resp.put("payway", ConstantValues.paywayValue);
                resp.put("pay_url", Uri.decode(jsonResp
                        .getString("popupurl")));
            }
        }
        return resp;
    }// End of getDownloadPath method
    
    protected static HashMap<String, Object> getSMSDownloadPath(Context ctx,
            final String pid) throws ClientProtocolException, IOException,
            JSONException {
        return HTTParser.getSMSDownloadPath(ctx, pid, null);
    }
    
    protected static HashMap<String, Object> getSMSDownloadPath(Context ctx,
            final String pid,final String range)
            throws ClientProtocolException, IOException, JSONException {
        if (!HTTParser.checkUserLogin(ctx)) {
            return null;
        }
        Bundle protoTwentyParams = getProtoTwentyParams(ctx, pid, range);
        JSONObject jsonResp = HTTPUtil.getHttpPostJSON(
                "http://appstore.example/smsdownload.php", protoTwentyParams);
        if (jsonResp == null) {
            return null;
        }
        HashMap<String, Object> resp = new HashMap<String, Object>();
        
        // Get the protocol number and put it into hash map.
        resp.put("proto", jsonResp.getInt("proto"));
        
        // Check whether the request success. if success store the parameter new.
        boolean reqStatus = jsonResp.getBoolean("reqsuccess");
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            HTTParser.storeErrorMsg(resp, jsonResp, ctx);
            return resp;
        }
        
        resp.put("appId", Uri.decode(jsonResp.getString("appid")));
        
        String eulaValue = Uri.decode(jsonResp.getString("eulastat"));
        resp.put("download_eula_status", eulaValue);
        
        if (Uri.decode(jsonResp.getString("payed"))
                .equalsIgnoreCase("true")) {
            resp.put("paid", true);
            resp.put("download_version", Uri
                    .decode(jsonResp.getString("version")));
            resp.put("download_path", Uri
                    .decode(jsonResp.getString("location")));
            resp.put("download_id", Uri
                    .decode(jsonResp.getString("downloadid")));
        } else {
            resp.put("paid", false);
            if (ConstantValues.paywayValue.equals("SMS")) {
                resp.put("payway", ConstantValues.paywayValue);
                resp.put("smshint", Uri
                        .decode(jsonResp.getString("smshint")));
                resp.put("spcode", Uri
                        .decode(jsonResp.getString("spcode")));
                resp.put("spcontent", Uri
                        .decode(jsonResp.getString("spcontent")));
                resp.put("sendtime", Uri
                        .decode(jsonResp.getString("sendtime")));
                resp.put("forcevalidate", Uri
                        .decode(jsonResp.getString("forcevalidate")));
            } else {
                resp.put("pay_url", Uri.decode(jsonResp
                        .getString("popupurl")));
            }
        }
        return resp;
    }// End of getSMSDownloadPath method
    
    /**
     * Get subclass category from the server. 
     * Refer to Proto 10.
     * @param ctx  Context instance used to get user log in information.
     * @param load  when load "allAppCat",load all type app; when load 
     * "subAppCat", load a sub category.
     * @return Return the category list if the request was successful. 
     * Otherwise return error message.
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JSONException
     */
    protected static HashMap<String, Object> getSubCategory(Context ctx,
            final String load) throws ClientProtocolException, IOException,
            JSONException {
        if (!HTTParser.checkUserLogin(ctx)) {
            return null;
        }
        Bundle protoTenParams = getProtoTenParams(ctx, load);
        JSONObject jsonResp = HTTPUtil.getHttpPostJSON(
                "http://appstore.example/appcate.php", protoTenParams);
        if (jsonResp == null) {
            return null;
        }
        HashMap<String, Object> resp = new HashMap<String, Object>();
        
        // Get  the protocol number and put it into hash map.
        resp.put("proto", jsonResp.getInt("proto"));
        
        // Check the request whether success. if success store the parameter new.
        boolean reqStatus = jsonResp.getBoolean("reqsuccess");
        resp.put("reqsuccess", reqStatus);
        
        if (!reqStatus) {
            HTTParser.storeErrorMsg(resp, jsonResp, ctx);
            return resp;
        } else {
            String subCate = Uri.decode(jsonResp.getString("cates"));
            resp.put("sub_cates", subCate);
            if (!subCate.equalsIgnoreCase("yes")) {
                return resp;
            }
            
            JSONArray appSubCate = jsonResp.getJSONArray("list");
            if (appSubCate == null) {
                return resp;
            }
            int appSubCateLength = appSubCate.length();
            if (appSubCateLength != 0) {
                SubCate subCategory;
                ArrayList<SubCate> subCateList = new ArrayList<SubCate>();
                for (int i = 0; i < appSubCateLength; i++) {
                    JSONObject jo = appSubCate.getJSONObject(i);
                    subCategory = new SubCate();
                    subCategory.setCateInternal(Uri.decode(jo.getString("cateinternal")));
                    subCategory.setCateName(Uri.decode(jo.getString("catename")));
                    subCategory.setCateIconUrl(Uri.decode(jo.getString("cateicon")));
                    subCateList.add(subCategory);
                }
                resp.put("sub_cates_list", subCateList);
            }
            return resp;
        }
    }// End of getSubCategory method
    
    /**
     * Post a success response after client download details to the server.
     * Refer to Proto 11.
     * @param ctx  Context instance used to get user log in information.
     * @param pid  the pid of the app ,required.
     * @param downloadId  the unique download record on server.required.
     * @param status  the download status.
     * @return Return the protocol number and request status, or null if the
     * request failed.
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JSONException
     */
    protected static HashMap<String, Object> postDownloadSuccess(Context ctx,
            final String pid, final String downloadId, final String status)
            throws ClientProtocolException, IOException, JSONException {
        if (!HTTParser.checkUserLogin(ctx)) {
            return null;
        }
        Bundle protoElevenParams = getProtoElevenParams(ctx, pid, downloadId,
                status);
        JSONObject jsonResp = HTTPUtil.getHttpPostJSON(
                "http://appstore.example/downloadsuccess.php", protoElevenParams);
        if (jsonResp == null) {
            return null;
        }
        HashMap<String, Object> resp = new HashMap<String, Object>();
        
        // Get the protocol number and put it into hash map.
        resp.put("proto", jsonResp.getInt("proto"));
        
        // Check whether the request success. if success store the parameter new.
        boolean reqStatus = jsonResp.getBoolean("reqsuccess");
        resp.put("reqsuccess", reqStatus);
        
        return resp;
    }// End of postDownloadSuccess method
    
    /**
     * Get the comments information and rating information from the server.
     * Refer to Proto 12.
     * @param ctx  Context instance used to get user log in information.
     * @param pid  the pid of the app ,Required.
     * @return Return user's rating and comment for the app if the request was
     * successful. Otherwise return error message.
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JSONException
     */
    protected static HashMap<String, Object> getMyReview(Context ctx,
            final String pid) throws ClientProtocolException, IOException,
            JSONException {
        if (!HTTParser.checkUserLogin(ctx)) {
            return null;
        }
        Bundle protoTwelveParams = getProtoTwelveParams(ctx, pid);
        JSONObject jsonResp = HTTPUtil.getHttpPostJSON(
                "http://appstore.example/myrating.php", protoTwelveParams);
        if (jsonResp == null) {
            return null;
        }
        HashMap<String, Object> resp = new HashMap<String, Object>();
        
        // Get the protocol number and put it into hash map.
        resp.put("proto", jsonResp.getInt("proto"));
        
        // Check whether the request success.if success store the parameter new.
        boolean reqStatus = jsonResp.getBoolean("reqsuccess");
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            HTTParser.storeErrorMsg(resp, jsonResp, ctx);
            return resp;
        } else {
            Comment myComment = new Comment();
            myComment.setPid(pid);
            String rating = Uri.decode(jsonResp.getString("rating"));
            resp.put("rating", rating);
            String commented = Uri.decode(jsonResp.getString("comment"));
            resp.put("comment", commented);
            if (rating.equals("true")) {
                myComment.setRate(Uri.decode(jsonResp.getString("rating_result")));
            }
            
            if (commented.equals("true")) {
                JSONObject jo = jsonResp.getJSONObject("comment_result");
                if (jo != null) {
                    myComment.setTime(Uri.decode(jo.getString("comment_time")));
                    myComment.setContent(jo.getString("comment_content"));
                }
            }
            
            resp.put("review", myComment);
            return resp;
        }
    }// End of getMyReview method
    
    /**
     * Post a comment and rating information to the server .
     * Refer to Proto 13.
     * @param ctx  Context instance used to get user log in information.
     * @param pid  the pid of the app ,Required.
     * @param myComment  the comment value of the app, Required.
     * @return Return status explanation of the backend if the request was
     * successful. Otherwise, return error message.
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JSONException
     */
    protected static HashMap<String, Object> postComment(Context ctx,
            final String pid, final String myComment)
            throws ClientProtocolException, IOException, JSONException {
        if (!HTTParser.checkUserLogin(ctx)) {
            return null;
        }
        Bundle protoThirteenParams = getProtoThirteenParams(ctx, pid, myComment);
        JSONObject jsonResp = HTTPUtil.getHttpPostJSON(
                "http://appstore.example/submitcomment.php", protoThirteenParams);
        if (jsonResp == null) {
            return null;
        }
        HashMap<String, Object> resp = new HashMap<String, Object>();
        
        // Get the protocol number and put it into hash map.
        resp.put("proto", jsonResp.getInt("proto"));
        
        // Check whether the request success.if success store the parameter new.
        boolean reqStatus = jsonResp.getBoolean("reqsuccess");
        resp.put("reqsuccess", reqStatus);
        if (reqStatus) {
            resp.put("status", Uri.decode(jsonResp.getString("status")));
        } else {
            HTTParser.storeErrorMsg(resp, jsonResp, ctx);
        }
        
        return resp;
    }// End of postComment method
    
    /**
     * Get information from the server about apps that are bought by the client.
     * Refer to Proto 14.
     * @param ctx  Context instance used to get user log in information.
     * @return Return the apps information bought by the client if the request 
     * was successful. Otherwise return error message.
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JSONException
     */
    protected static HashMap<String, Object> getMyLocker(Context ctx)
            throws ClientProtocolException, IOException, JSONException {
        if (!HTTParser.checkUserLogin(ctx)) {
            return null;
        }

        Bundle protoFourteenParams = getProtoFourteenParams(ctx);
        JSONObject jsonResp = HTTPUtil.getHttpPostJSON(
                "http://appstore.example/mylocker.php", protoFourteenParams);
        if (jsonResp == null) {
            return null;
        }
        HashMap<String, Object> resp = new HashMap<String, Object>();
        
        // Get the protocol number and put it into hash map.
        resp.put("proto", jsonResp.getInt("proto"));
        
        // Check whether the request success.if success store the parameter new.
        boolean reqStatus = jsonResp.getBoolean("reqsuccess");
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            HTTParser.storeErrorMsg(resp, jsonResp, ctx);
            return resp;
        } else {
            int count = jsonResp.getInt("count");
            resp.put("count", count);
            if(count == 0) {
                return resp;
            }
            JSONArray apps = jsonResp.getJSONArray("list");
            if (apps == null) {
                return resp;
            }
            
            int appListLength = apps.length();
            ArrayList<App> appList;
            if (appListLength != 0) {
                appList = new ArrayList<App>();
                Cursor storedAppCursor = AppContentProvider.getInstance(ctx)
                        .getCurrentStoredApp();
                for (int i = 0; i < appListLength; i++) {
                    JSONObject jo = apps.getJSONObject(i);
                    App app = new App();
                    String pidNetwork = Uri.decode(jo.getString("appid"));
                    app.setPid(pidNetwork);
                    app.setLogoUrl(Uri.decode(jo.getString("logo_url")));
                    app.setName(Uri.decode(jo.getString("appname")));
                    app.setPackageName(Uri.decode(jo.getString("packagename")));
                    
                    Author author = new Author();
                    author.setName(Uri.decode(jo.getString("authorname")));
                    app.setAuthor(author);
                    app.setRate(jo.getInt("rate"));
                    app.setPrice(Uri.decode(jo.getString("price")));
                    app.setVersion(new Integer(Uri.decode(jo.getString("version"))));
                    app.setAppVersion(Uri.decode(jo.getString("appver")));
                    app.setSlogan(Uri.decode(jo.getString("slogan")));
                    
                    // if payed,the status is paid.
                    String appStatus = Uri.decode(jo.getString("appstat")).trim();
                    
                    int status = getAppStatus(storedAppCursor, pidNetwork);
                    if (status != -1) {
                        app.setStatus(status);
                    }
                    if (status != 1 && status != 0 && status != 4) {
                        if (appStatus.equalsIgnoreCase("payed")) {
                            app.setIsPaid(true);
                            app.setStatus(2);
                        } else {
                            app.setIsError(true);
                            app.setStatus(3);
                        }
                    }
                    appList.add(app);
                    
                } // end of for
                resp.put("app_list", appList);
                if (storedAppCursor != null) {
                    storedAppCursor.close();
                }
                
            } else {
                return resp;
            }
        }
        
        return resp;
    }// End of getMyLocker method
    
    protected static HashMap<String, Object> getPermission(Context ctx,
            final String pid) throws ClientProtocolException, IOException,
            JSONException {
        if (!HTTParser.checkUserLogin(ctx)) {
            return null;
        }
        
        Bundle protoFifteenParams = getProtoFifteenParams(ctx, pid);
        JSONObject jsonResp = HTTPUtil.getHttpPostJSON(
                "http://appstore.example/apppermission.php", protoFifteenParams);
        if (jsonResp == null) {
            return null;
        }
        HashMap<String, Object> resp = new HashMap<String, Object>();
        
        // Get the protocol number and put it into hash map.
        resp.put("proto", jsonResp.getInt("proto"));
        
        // Check whether the request success.if success store the parameter new.
        boolean reqStatus = jsonResp.getBoolean("reqsuccess");
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            HTTParser.storeErrorMsg(resp, jsonResp, ctx);
            return resp;
        } else {
            // package name
            resp.put("package_name",
                    Uri.decode(jsonResp.getString("package_name")));
            // permission list
            JSONArray perms = jsonResp.getJSONArray("userpmissions");
            if (perms == null) {
                return resp;
            }
            
            int permListLength = perms.length();
            if (permListLength != 0) {
                ArrayList<String> permList = new ArrayList<String>();
                for (int i = 0; i < permListLength; i++) {
                    String currentPerm = Uri.decode(perms.getString(i));
                    permList.add(currentPerm);
                }
                resp.put("perm_list", permList);
            }
        }
        
        return resp;
    }// End of getPermission method
    
    protected static HashMap<String, Object> getSystemEula(Context ctx) 
            throws ClientProtocolException, IOException, JSONException {
        JSONObject jsonResp;
        File eulaCache = new File("/data/data/com.alvonor.mobile.appstore/datacache/eula_cache");
        if (!GeneralUtil.isEulaCacheUpdatable
                && eulaCache.exists()
                && eulaCache.length() > 0) {
            jsonResp = HTTPUtil.getJsonObject(eulaCache);
        } else {
            if (!HTTParser.checkUserLogin(ctx)) {
                return null;
            }
            Bundle protoSixteenParams = getProtoSixteenParams(ctx);
            jsonResp = HTTPUtil.getHttpPostJSON(
                    "http://appstore.example/v3/eula.php", 
                    protoSixteenParams);
            if (jsonResp == null) {
                return null;
            }
            HTTPUtil.saveJsonToFile(jsonResp, eulaCache);
        }
    
        
        HashMap<String, Object> resp = new HashMap<String, Object>();
        // get the protocol
        resp.put("proto", jsonResp.getInt("proto"));

        // get the req state and store it.
        boolean reqStatus = jsonResp.getBoolean("reqsuccess");
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            HTTParser.storeErrorMsg(resp, jsonResp, ctx);
        } else {
            // get the intro text.
            GeneralUtil.systemEula = Uri.decode(jsonResp.getString("eula"));
        }
        
        return resp;
    }// End of getSystemEula method
    
    protected static HashMap<String, Object> updatePayPalStatus(final Context ctx,
            final String pid, final String transactionID)
            throws ClientProtocolException, IOException, JSONException {
        if (!HTTParser.checkUserLogin(ctx)) {
            return null;
        }
        
        Bundle params = new Bundle();
        params.putString("status", "success");
        params.putString("pid", pid);
        params.putString("uid",
                GeneralUtil.getUser(ctx).getUid());
        params.putString("sid", GeneralUtil
                .getUser(ctx).getSid());
        if (!transactionID.equals("")) {
            params.putString("transactionID", transactionID);
        }
        JSONObject jsonResp = HTTPUtil.getHttpPostJSON(
                "http://appstore.example/callback_paypal.php", params);
        
        if (jsonResp == null) {
            return null;
        }

        HashMap<String, Object> resp = new HashMap<String, Object>();

        // get the req state and store it.
        boolean reqStatus = jsonResp.getBoolean("reqsuccess");
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            return resp;
        } else {
            return resp;
        }
    }// End of updatePayPalStatus method
    
    protected static HashMap<String, Object> getAppRank(Context ctx,
            final String paging, final String numPerPage, final String pageNo,
            final String sortType, final String payType)
            throws ClientProtocolException, IOException, JSONException {
        if (!HTTParser.checkUserLogin(ctx)) {
            return null;
        }
        
        JSONObject jsonResp = null;
        JSONArray appArray = null;
        boolean bReadCache = false;

        if (jsonResp != null) {
            appArray = jsonResp.getJSONArray("list");
            if (appArray != null && appArray.length() > 0) {
                bReadCache = true;
            }
        }
        
        if (!bReadCache) {
            Bundle protoThirtyParams = getProtoThirtyParams(ctx, paging,
                    numPerPage, pageNo, sortType, payType);
            jsonResp = HTTPUtil.getHttpPostJSON(
                    "http://appstore.example/v3/apprank.php",
                    protoThirtyParams);
            if (jsonResp == null) {
                return null;
            }
            
            appArray = jsonResp.getJSONArray("list");
        }
        
        HashMap<String, Object> resp = new HashMap<String, Object>();
        // Get the protocol number and put it into hash map.
        resp.put("proto", jsonResp.getInt("proto"));
        
        // Check whether the request success. if success store the parameter new.
        boolean reqStatus = jsonResp.getBoolean("reqsuccess");
        resp.put("reqsuccess", reqStatus);
        if (!reqStatus) {
            HTTParser.storeErrorMsg(resp, jsonResp, ctx);
            return resp;
        } else {
            // this situation,means  paning is not "no" ,can store the totalPage
            if (!paging.equalsIgnoreCase("no")) {
                resp.put("total_page", jsonResp.getInt("totalpage"));
            }
            
            // the other parameters
            resp.put("page_no", jsonResp.getInt("pageno"));
            resp.put("sort", Uri.decode(jsonResp.getString("sort")));
            
            // the App instance list.
            ArrayList<App> appList = new ArrayList<App>();
            int appArrayLength = appArray.length();
            if (appArray != null && appArrayLength != 0) {
                Cursor storedAppCursor = AppContentProvider.getInstance(ctx)
                        .getCurrentStoredApp();
                for (int i = 0; i < appArrayLength; i++) {
                    JSONObject jo = appArray.getJSONObject(i);
                    App app = new App();
                    String pidNetwork = Uri.decode(jo.getString("appid"));
                    app.setPid(pidNetwork);
                    app.setLogoUrl(Uri.decode(jo.getString("logo_url")));
                    app.setName(Uri.decode(jo.getString("appname")));
                    app.setPackageName(Uri.decode(jo.getString("packagename")));
                    
                    Author author = new Author();
                    author.setName(Uri.decode(jo.getString("authorname")));
                    app.setAuthor(author);
                    app.setRate(jo.getInt("rate"));
                    app.setPrice(Uri.decode(jo.getString("price")));
                    app.setVersion(new Integer(Uri.decode(jo.getString("version"))));
                    app.setAppVersion(Uri.decode(jo.getString("appver")));
                    app.setSlogan(Uri.decode(jo.getString("slogan")));
                    
                    // if payed,the status is paid.
                    String appStatus = Uri.decode(jo.getString("appstat")).trim();
                    
                    int status = getAppStatus(storedAppCursor, pidNetwork);
                    if (status != -1) {
                        app.setStatus(status);
                    }
                    if (status != 1 && status != 0 && status != 4) {
                        if (appStatus.equalsIgnoreCase("payed")) {
                            app.setIsPaid(true);
                            app.setStatus(2);
                        } else {
                            app.setIsError(true);
                            app.setStatus(3);
                        }
                    }
                    appList.add(app);
                } // end of for
                resp.put("app_list", appList);
                if (storedAppCursor != null) {
                    storedAppCursor.close();
                }
                
            } else {
                resp.put("app_list", appList);
            }
        }
        return resp;
    }//End of getAppRank method

	/**
	 * Encapsulate the protocol parameters for Proto 1.
	 * Check
	 * <a href="ConstantValues.html#PROTO1_KEY">ConstantValues.PROTO1_KEY</a>
	 * for details. This method calls various <code>GetterSetter<code> methods 
	 * in the <code>GeneralUtil<code> to retrieve entries for the parameters 
	 * and put them to the bundle.
	 * 
	 * @param ctx  Context instance used to get the IMSI, IMEI and SIM
	 * information. 
	 * @return Return a Bundle instance with all protocol parameter values 
	 * for Prot 1.
	 */
	private static Bundle getProtoOneParams(final Context ctx) {
		Bundle params = new Bundle();
		params.putString(ConstantValues.PROTO1_KEY[0], ConstantValues.PROTONUM[0]);
		params.putString(ConstantValues.PROTO1_KEY[1], GeneralUtil.getIMSI(ctx));
		params.putString(ConstantValues.PROTO1_KEY[2], GeneralUtil.getIMEI(ctx));
		params.putString(ConstantValues.PROTO1_KEY[3], 
				new StringBuilder().append(GeneralUtil.clientVersion).toString());
		params.putString(ConstantValues.PROTO1_KEY[4], GeneralUtil.getPN());
		params.putString(ConstantValues.PROTO1_KEY[5], 
				GeneralUtil.getScreenSize(ctx));
		params.putString(ConstantValues.PROTO1_KEY[6], 
				new StringBuilder().append(GeneralUtil.getVersionCode(ctx)).toString());
		
		return params;
		
	}// End of getProtoOneParams method
	
	/**
	 * Encapsulate the protocol parameters for Proto 2.
	 * Check
	 * <a href="ConstantValues.html#PROTO2_KEY">ConstantValues.PROTO2_KEY</a>
	 * for details. This method calls various <code>GetterSetter<code> methods 
	 * in the <code>GeneralUtil<code> to retrieve entries for the parameters 
	 * and put them to the bundle.
	 * 
	 * @param ctx  Context instance used to get the user log in information.
	 * @return Return a Bundle instance with all protocol parameter values 
	 * for Prot 2.
	 */
	private static Bundle getProtoTwoParams(Context ctx) throws ClientProtocolException, 
			IOException, JSONException {
		Bundle params = new Bundle();
		params.putString(ConstantValues.PROTO2_KEY[0], ConstantValues.PROTONUM[1]);
		params.putString(ConstantValues.PROTO2_KEY[1], GeneralUtil.getUser(ctx).getUid());
		params.putString(ConstantValues.PROTO2_KEY[2], 
				new StringBuilder().append(GeneralUtil.clientVersion).toString());
		params.putString(ConstantValues.PROTO2_KEY[3], GeneralUtil.getUser(ctx).getSid());
		params.putString(ConstantValues.PROTO2_KEY[4], GeneralUtil.getPN());
		params.putString(ConstantValues.PROTO2_KEY[5], 
				GeneralUtil.getScreenSize(ctx));
		params.putString(ConstantValues.PROTO2_KEY[6], 
				new StringBuilder().append(GeneralUtil.getVersionCode(ctx)).toString());
		
		return params;
		
	}// End of getProtoTwoParams method
	
	/**
	 * Encapsulate the protocol parameters for Proto 3.
	 * Check
	 * <a href="ConstantValues.html#PROTO3_KEY">ConstantValues.PROTO3_KEY</a>
	 * for details. This method calls various <code>GetterSetter<code> methods 
	 * in the <code>GeneralUtil<code> to retrieve entries for the parameters 
	 * and put them to the bundle.
	 * 
	 * @param ctx Context instance used to get the IMSI, IMEI and SIM
	 * information. 
	 * @param loadCat1  always be "allAppCat" or "subAppCat".if "allAppCat",retrieve
	 * all type,if "subAppCat", loadCat2 must be assigned.
	 * @param loadCat2 the subclass type,optional.
	 * @param paging  Required.mean is paging,paging is "no" means no paging.
	 * @param numPerPage optional.the num of app in each page,required when paging 
	 * is not "no".
	 * @return Return a Bundle instance with all protocol parameter values for 
	 * Prot 3.
	 */
	private static Bundle getProtoThreeParams(Context ctx, final String loadCat1, 
			final String loadCat2, final String paging, final String numPerPage, 
			final String pageNo, final String sortType) throws ClientProtocolException, IOException,
			JSONException {
		Bundle params = new Bundle();
		params.putString(ConstantValues.PROTO3_KEY[0], ConstantValues.PROTONUM[2]);
		params.putString(ConstantValues.PROTO3_KEY[1], GeneralUtil.getUser(ctx).getUid());
		if (loadCat2.equals("")) {
			params.putString(ConstantValues.PROTO3_KEY[2], loadCat1);
		} else {
			params.putString(ConstantValues.PROTO3_KEY[2], new StringBuilder().
					append(loadCat1).append("|").append(loadCat2).toString());
		}
		params.putString(ConstantValues.PROTO3_KEY[3], paging);
		params.putString(ConstantValues.PROTO3_KEY[4], numPerPage);
		if (pageNo != null) {
			params.putString(ConstantValues.PROTO3_KEY[5], pageNo);
		}
		params.putString(ConstantValues.PROTO3_KEY[6], sortType);
		params.putString(ConstantValues.PROTO3_KEY[7], GeneralUtil.getUser(ctx).getSid());
		params.putString(ConstantValues.PROTO3_KEY[8], GeneralUtil.getPN());
		params.putString(ConstantValues.PROTO3_KEY[9], 
				GeneralUtil.getScreenSize(ctx));
		params.putString(ConstantValues.PROTO3_KEY[10], 
				new StringBuilder().append(GeneralUtil.getVersionCode(ctx)).toString());
		
		return params;
		
	}// End of getProtoThreeParams method
	
	/**
	 * Encapsulate the protocol parameters for Proto 5.
	 * Check
	 * <a href="ConstantValues.html#PROTO5_KEY">ConstantValues.PROTO5_KEY</a> 
	 * for details. This method calls various <code>GetterSetter<code> methods 
	 * in the <code>GeneralUtil<code> to retrieve entries for the parameters 
	 * and put them to the bundle.
	 * 
	 * @param ctx  Context instance used to get user log in information.
	 * @param pid  the pid of the app ,required.
	 * @return Return a Bundle instance with all protocol parameter values 
	 * for Prot 5.
	 */
	private static Bundle getProtoFiveParams(Context ctx, final String pid) 
			throws ClientProtocolException, IOException, JSONException {
		Bundle params = new Bundle();
		params.putString(ConstantValues.PROTO5_KEY[0], ConstantValues.PROTONUM[4]);
		params.putString(ConstantValues.PROTO5_KEY[1], GeneralUtil.getUser(ctx).getUid());
		params.putString(ConstantValues.PROTO5_KEY[2], pid);
		params.putString(ConstantValues.PROTO5_KEY[3], GeneralUtil.getUser(ctx).getSid());
		params.putString(ConstantValues.PROTO5_KEY[4], GeneralUtil.getPN());
		params.putString(ConstantValues.PROTO5_KEY[5], 
				GeneralUtil.getScreenSize(ctx));
		params.putString(ConstantValues.PROTO5_KEY[6], 
				new StringBuilder().append(GeneralUtil.getVersionCode(ctx)).toString());
		
		return params;
		
	}// End of getProtoFiveParams method
	
	/**
	 * Encapsulate the protocol parameters for Proto 6.
	 * Check
	 * <a href="ConstantValues.html#PROTO6_KEY">ConstantValues.PROTO6_KEY</a> 
	 * for details. This method calls various <code>GetterSetter<code> methods 
	 * in the <code>GeneralUtil<code> to retrieve entries for the parameters 
	 * and put them to the bundle.
	 * 
	 * @param ctx  Context instance used to get user log in information. 
	 * @param pid the pid of the app,required.
	 * @param numPerPage the amount of comment information in a single page ,
	 * required if paging is "yes".
	 * @param paging True is paging, else no,required.
	 * @param pageNo  the page number, required when paging is yes.
	 * @param sort the sort type.always be "uptime" or "score".
	 * @return Return a Bundle instance with all protocol parameter values for Prot 6.
	 */
	private static Bundle getProtoSixParams(Context ctx, final String pid,
			final String numPerPage, final String paging, final String pageNo,
			final String sort) throws ClientProtocolException, IOException,
			JSONException {
		Bundle params = new Bundle();
		params.putString(ConstantValues.PROTO6_KEY[0], ConstantValues.PROTONUM[5]);
		params.putString(ConstantValues.PROTO6_KEY[1], GeneralUtil.getUser(ctx).getUid());
		params.putString(ConstantValues.PROTO6_KEY[2], pid);
		params.putString(ConstantValues.PROTO6_KEY[3], numPerPage);
		params.putString(ConstantValues.PROTO6_KEY[4], paging);
		if (pageNo != null) {
			params.putString(ConstantValues.PROTO6_KEY[5], pageNo);
		}
		params.putString(ConstantValues.PROTO6_KEY[6], sort);
		params.putString(ConstantValues.PROTO6_KEY[7], GeneralUtil.getUser(ctx).getSid());
		params.putString(ConstantValues.PROTO6_KEY[8], 
				new StringBuilder().append(GeneralUtil.getVersionCode(ctx)).toString());
		
		return params;
		
	}// End of getProtoSixParams method
	
	/**
	 * Encapsulate the protocol parameters for Proto 7.
	 * Check
	 * <a href="ConstantValues.html#PROTO7_KEY">ConstantValues.PROTO7_KEY</a> 
	 * for details. This method calls various <code>GetterSetter<code> methods 
	 * in the <code>GeneralUtil<code> to retrieve entries for the parameters 
	 * and put them to the bundle.
	 * 
	 * @param ctx  Context instance used to get user log in information.
	 * @param pid  the pid of the app ,required.
	 * @return Return a Bundle instance with all protocol parameter values 
	 * for Prot 7.
	 */
	private static Bundle getProtoSevenParams(Context ctx, final String pid) 
			throws ClientProtocolException, IOException, JSONException {
		Bundle params = new Bundle();
		params.putString(ConstantValues.PROTO7_KEY[0], ConstantValues.PROTONUM[6]);
		params.putString(ConstantValues.PROTO7_KEY[1], GeneralUtil.getUser(ctx).getUid());
		params.putString(ConstantValues.PROTO7_KEY[2], pid);
		params.putString(ConstantValues.PROTO7_KEY[3], GeneralUtil.getUser(ctx).getSid());
		params.putString(ConstantValues.PROTO7_KEY[4], 
				new StringBuilder().append(GeneralUtil.getVersionCode(ctx)).toString());
		
		return params;
		
	}// End of getProtoSevenParams method
	
	/**
	 * Encapsulate the protocol parameters for Proto 8.
	 * Check
	 * <a href="ConstantValues.html#PROTO8_KEY">ConstantValues.PROTO8_KEY</a> 
	 * for details. This method calls various <code>GetterSetter<code> methods 
	 * in the <code>GeneralUtil<code> to retrieve entries for the parameters 
	 * and put them to the bundle.
	 * 
	 * @param ctx  Context instance used to get user log in information. 
	 * @param pid  the pid of the app,required.
	 * @param rate the rating value of the app,required.
	 * @return Return a Bundle instance with all protocol parameter values 
	 * for Prot 8.
	 */
	private static Bundle getProtoEightParams(Context ctx, final String pid, 
			float rate) throws ClientProtocolException, IOException, JSONException {
		Bundle params = new Bundle();
		params.putString(ConstantValues.PROTO8_KEY[0], ConstantValues.PROTONUM[7]);
		params.putString(ConstantValues.PROTO8_KEY[1], GeneralUtil.getUser(ctx).getUid());
		params.putString(ConstantValues.PROTO8_KEY[2], pid);
		params.putString(ConstantValues.PROTO8_KEY[3], new StringBuilder().append(rate).toString());
		params.putString(ConstantValues.PROTO8_KEY[4], GeneralUtil.getUser(ctx).getSid());
		params.putString(ConstantValues.PROTO8_KEY[5], 
				new StringBuilder().append(GeneralUtil.getVersionCode(ctx)).toString());
		
		return params;
		
	}// End of getProtoEightParams method
	
	/**
	 * Encapsulate the protocol parameters for Proto 9.
	 * Check
	 * <a href="ConstantValues.html#PROTO9_KEY">ConstantValues.PROTO9_KEY</a> 
	 * for details. This method calls various <code>GetterSetter<code> methods 
	 * in the <code>GeneralUtil<code> to retrieve entries for the parameters 
	 * and put them to the bundle.
	 * 
	 * @param ctx  Context instance used to get user log in information. 
	 * @param pid  the pid  of the app,required.
	 * @param range bytes=offset-length,offset is uploaded data size,
	 * length is the new data size or file size if no uploaded data.
	 * @return Return a Bundle instance with all protocol parameter values 
	 * for Prot 9.
	 */
	private static Bundle getProtoNineParams(Context ctx, final String pid, 
			final String range) throws ClientProtocolException, IOException, JSONException {
		Bundle params = new Bundle();
		params.putString(ConstantValues.PROTO9_KEY[0], ConstantValues.PROTONUM[8]);
		params.putString(ConstantValues.PROTO9_KEY[1], GeneralUtil.getUser(ctx).getUid());
		params.putString(ConstantValues.PROTO9_KEY[2], pid);
		params.putString(ConstantValues.PROTO9_KEY[3], GeneralUtil.getIMEI(ctx));
		if (range != null) {
			params.putString(ConstantValues.PROTO9_KEY[4], range);
		}
		params.putString(ConstantValues.PROTO9_KEY[5], GeneralUtil.getUser(ctx).getSid());
		params.putString(ConstantValues.PROTO9_KEY[6], GeneralUtil.getPN());
		params.putString(ConstantValues.PROTO9_KEY[7], 
				GeneralUtil.getScreenSize(ctx));
		params.putString(ConstantValues.PROTO9_KEY[8], 
				new StringBuilder().append(GeneralUtil.getVersionCode(ctx)).toString());
		
		return params;
		
	}// End of getProtoNineParams method
	
	/**
	 * Encapsulate the protocol parameters for Proto 10.
	 * Check
	 * <a href="ConstantValues.html#PROTO10_KEY">ConstantValues.PROTO10_KEY</a> 
	 * for details. This method calls various <code>GetterSetter<code> methods 
	 * in the <code>GeneralUtil<code> to retrieve entries for the parameters 
	 * and put them to the bundle.
	 * 
	 * @param ctx  Context instance used to get user log in information. 
	 * @param load when load "allAppCat",load all type app; when "subAppCat",
	 * load a sub category.
	 * @return Return a Bundle instance with all protocol parameter values 
	 * for Prot 10.
	 */
	private static Bundle getProtoTenParams(Context ctx, final String load) 
			throws ClientProtocolException, IOException, JSONException {
		Bundle params = new Bundle();
		params.putString(ConstantValues.PROTO10_KEY[0], ConstantValues.PROTONUM[9]);
		params.putString(ConstantValues.PROTO10_KEY[1], GeneralUtil.getUser(ctx).getUid());
		params.putString(ConstantValues.PROTO10_KEY[2], load);
		params.putString(ConstantValues.PROTO10_KEY[3], GeneralUtil.getUser(ctx).getSid());
		params.putString(ConstantValues.PROTO10_KEY[4], GeneralUtil.getPN());
		params.putString(ConstantValues.PROTO10_KEY[5], 
				GeneralUtil.getScreenSize(ctx));
		params.putString(ConstantValues.PROTO10_KEY[6], 
				new StringBuilder().append(GeneralUtil.getVersionCode(ctx)).toString());
		
		return params;
		
	}// End of getProtoTenParams method
	
	/**
	 * Encapsulate the protocol parameters for Proto 11.
	 * Check
	 * <a href="ConstantValues.html#PROTO11_KEY">ConstantValues.PROTO11_KEY</a> 
	 * for details. This method calls various <code>GetterSetter<code> methods 
	 * in the <code>GeneralUtil<code> to retrieve entries for the parameters 
	 * and put them to the bundle.
	 * 
	 * @param ctx  Context instance used to get user log in information. 
	 * @param pid  the pid of the app,required.
	 * @param downloadId  the unique download record on server,required.
	 * @param status  the download status.
	 * @return Return a Bundle instance with all protocol parameter values 
	 * for Prot 11.
	 */
	private static Bundle getProtoElevenParams(Context ctx,  final String pid, 
			final String downloadId, final String status) 
			throws ClientProtocolException, IOException, JSONException {
		Bundle params = new Bundle();
		params.putString(ConstantValues.PROTO11_KEY[0], ConstantValues.PROTONUM[10]);
		params.putString(ConstantValues.PROTO11_KEY[1], GeneralUtil.getUser(ctx).getUid());
		params.putString(ConstantValues.PROTO11_KEY[2], pid);
		params.putString(ConstantValues.PROTO11_KEY[3], GeneralUtil.getIMEI(ctx));
		params.putString(ConstantValues.PROTO11_KEY[4], downloadId);
		params.putString(ConstantValues.PROTO11_KEY[5], GeneralUtil.getUser(ctx).getSid());
		params.putString(ConstantValues.PROTO11_KEY[6], GeneralUtil.getPN());
		params.putString(ConstantValues.PROTO11_KEY[7], 
				GeneralUtil.getScreenSize(ctx));
		params.putString(ConstantValues.PROTO11_KEY[8], status);
		params.putString(ConstantValues.PROTO11_KEY[9], 
				new StringBuilder().append(GeneralUtil.getVersionCode(ctx)).toString());
		
		return params;
		
	}// End of getProtoElevenParams method
	
	/**
	 * Encapsulate the protocol parameters for Proto 12.
	 * Check
	 * <a href="ConstantValues.html#PROTO12_KEY">ConstantValues.PROTO12_KEY</a> 
	 * for details. This method calls various <code>GetterSetter<code> methods 
	 * in the <code>GeneralUtil<code> to retrieve entries for the parameters 
	 * and put them to the bundle.
	 * 
	 * @param ctx  Context instance used to get user log in information.
	 * @param pid  the pid of the app,required.
	 * @return Return a Bundle instance with all protocol parameter values 
	 * for Prot 12.
	 */
	private static Bundle getProtoTwelveParams(Context ctx,  final String pid) 
			throws ClientProtocolException, IOException, JSONException {
		Bundle params = new Bundle();
		params.putString(ConstantValues.PROTO12_KEY[0], ConstantValues.PROTONUM[11]);
		params.putString(ConstantValues.PROTO12_KEY[1], GeneralUtil.getUser(ctx).getUid());
		params.putString(ConstantValues.PROTO12_KEY[2], pid);
		params.putString(ConstantValues.PROTO12_KEY[3], GeneralUtil.getIMEI(ctx));
		params.putString(ConstantValues.PROTO12_KEY[4], GeneralUtil.getUser(ctx).getSid());
		params.putString(ConstantValues.PROTO12_KEY[5], GeneralUtil.getPN());
		params.putString(ConstantValues.PROTO12_KEY[6], 
				GeneralUtil.getScreenSize(ctx));
		params.putString(ConstantValues.PROTO12_KEY[7], 
				new StringBuilder().append(GeneralUtil.getVersionCode(ctx)).toString());
		
		return params;
		
	}// End of getProtoTwelveParams method
	
	/**
	 * Encapsulate the protocol parameters for Proto 13.
	 * Check
	 * <a href="ConstantValues.html#PROTO13_KEY">ConstantValues.PROTO13_KEY</a> 
	 * for details. This method calls various <code>GetterSetter<code> methods 
	 * in the <code>GeneralUtil<code> to retrieve entries for the parameters 
	 * and put them to the bundle.
	 * 
	 * @param ctx  Context instance used to get user log in information. 
	 * @param pid  the pid of the app ,required.
	 * @param myComment  the comment value of the app.
	 * @return Return a Bundle instance with all protocol parameter values 
	 * for Prot 13.
	 */
	private static Bundle getProtoThirteenParams(Context ctx,  final String pid, 
			final String myComment) throws ClientProtocolException, IOException, 
			JSONException {
		Bundle params = new Bundle();
		params.putString(ConstantValues.PROTO13_KEY[0], ConstantValues.PROTONUM[12]);
		params.putString(ConstantValues.PROTO13_KEY[1], GeneralUtil.getUser(ctx).getUid());
		params.putString(ConstantValues.PROTO13_KEY[2], pid);
		params.putString(ConstantValues.PROTO13_KEY[3], GeneralUtil.getIMEI(ctx));
		params.putString(ConstantValues.PROTO13_KEY[4], GeneralUtil.getUser(ctx).getSid());
		params.putString(ConstantValues.PROTO13_KEY[5], GeneralUtil.getPN());
		params.putString(ConstantValues.PROTO13_KEY[6], 
				GeneralUtil.getScreenSize(ctx));
		params.putString(ConstantValues.PROTO13_KEY[7], myComment);
		params.putString(ConstantValues.PROTO13_KEY[8], 
				new StringBuilder().append(GeneralUtil.getVersionCode(ctx)).toString());
		
		return params;
		
	}// End of getProtoThirteenParams method
	
	/**
	 * Encapsulate the protocol parameters for Proto 14.
	 * Check
	 * <a href="ConstantValues.html#PROTO14_KEY">ConstantValues.PROTO14_KEY</a> 
	 * for details. This method calls various <code>GetterSetter<code> methods 
	 * in the <code>GeneralUtil<code> to retrieve entries for the parameters 
	 * and put them to the bundle.
	 * 
	 * @param ctx  Context instance used to get user log in information.
	 * @return Return a Bundle instance with all protocol parameter values 
	 * for Prot 14.
	 */
	private static Bundle getProtoFourteenParams(Context ctx) 
			throws ClientProtocolException, IOException, JSONException {
		Bundle params = new Bundle();
		params.putString(ConstantValues.PROTO14_KEY[0], ConstantValues.PROTONUM[13]);
		params.putString(ConstantValues.PROTO14_KEY[1], GeneralUtil.getUser(ctx).getUid());
		params.putString(ConstantValues.PROTO14_KEY[2], GeneralUtil.getIMEI(ctx));
		params.putString(ConstantValues.PROTO14_KEY[3], GeneralUtil.getUser(ctx).getSid());
		params.putString(ConstantValues.PROTO14_KEY[4], GeneralUtil.getPN());
		params.putString(ConstantValues.PROTO14_KEY[5], 
				GeneralUtil.getScreenSize(ctx));
		params.putString(ConstantValues.PROTO14_KEY[6], 
				new StringBuilder().append(GeneralUtil.getVersionCode(ctx)).toString());
		
		return params;
		
	}// End of getProtoFourteenParams method
	
	/**
	 * Encapsulate the protocol parameters for Proto 15.
	 * Check
	 * <a href="ConstantValues.html#PROTO15_KEY">ConstantValues.PROTO15_KEY</a> 
	 * for details. This method calls various <code>GetterSetter<code> methods 
	 * in the <code>GeneralUtil<code> to retrieve entries for the parameters 
	 * and put them to the bundle.
	 * 
	 * @param ctx  Context instance used to get user log in information.
	 * @param pid  the pid of the app.
	 * @return Return a Bundle instance with all protocol parameter values 
	 * for Prot 15.
	 */
	private static Bundle getProtoFifteenParams(Context ctx, String pid) 
			throws ClientProtocolException, IOException, JSONException {
		Bundle params = new Bundle();
		params.putString(ConstantValues.PROTO15_KEY[0], ConstantValues.PROTONUM[14]);
		params.putString(ConstantValues.PROTO15_KEY[1], pid);
		params.putString(ConstantValues.PROTO15_KEY[2], GeneralUtil.getUser(ctx).getUid());
		params.putString(ConstantValues.PROTO15_KEY[3], GeneralUtil.getIMEI(ctx));
		params.putString(ConstantValues.PROTO15_KEY[4], GeneralUtil.getUser(ctx).getSid());
		params.putString(ConstantValues.PROTO15_KEY[5], GeneralUtil.getPN());
		params.putString(ConstantValues.PROTO15_KEY[6], 
				GeneralUtil.getScreenSize(ctx));
		params.putString(ConstantValues.PROTO15_KEY[7], 
				new StringBuilder().append(GeneralUtil.getVersionCode(ctx)).toString());
		
		return params;
		
	}// End of getProtoFifteenParams method
	
	/**
	 * Encapsulate the protocol parameters for Proto 16.
	 * Check
	 * <a href="ConstantValues.html#PROTO16_KEY">ConstantValues.PROTO16_KEY</a> 
	 * for details. This method calls various <code>GetterSetter<code> methods 
	 * in the <code>GeneralUtil<code> to retrieve entries for the parameters 
	 * and put them to the bundle.
	 * 
	 * @param ctx  Context instance used to get user log in information.
	 * @return Return a Bundle instance with all protocol parameter values 
	 * for Prot 16.
	 */
	private static Bundle getProtoSixteenParams(Context ctx) 
			throws ClientProtocolException, IOException, JSONException {
		Bundle params = new Bundle();
		params.putString(ConstantValues.PROTO16_KEY[0], ConstantValues.PROTONUM[15]);
		params.putString(ConstantValues.PROTO16_KEY[1], GeneralUtil.getUser(ctx).getUid());
		params.putString(ConstantValues.PROTO16_KEY[2], 
				new StringBuilder().append(GeneralUtil.clientVersion).toString());
		params.putString(ConstantValues.PROTO16_KEY[3], GeneralUtil.getUser(ctx).getSid());
		params.putString(ConstantValues.PROTO16_KEY[4], GeneralUtil.getPN());
		params.putString(ConstantValues.PROTO16_KEY[5], 
				GeneralUtil.getScreenSize(ctx));
		params.putString(ConstantValues.PROTO16_KEY[6], 
				new StringBuilder().append(GeneralUtil.getVersionCode(ctx)).toString());
		
		return params;
		
	}// End of getProtoSixteenParams method
	
	/**
	 * Encapsulate the protocol parameters for Proto 17.
	 * Check
	 * <a href="ConstantValues.html#PROTO17_KEY">ConstantValues.PROTO17_KEY</a> 
	 * for details. This method calls various <code>GetterSetter<code> methods 
	 * in the <code>GeneralUtil<code> to retrieve entries for the parameters 
	 * and put them to the bundle.
	 * 
	 * @param ctx Context instance used to get the IMSI, IMEI and SIM
	 * information. 
	 * @param paging  Required.mean is paging,paging is "no" means no paging.
	 * @param numPerPage optional.the num of app in each page,required when paging 
	 * is not "no".
	 * @param pageNo Optional  
	 * @param sortType
	 * @param appname
	 * @return Return a Bundle instance with all protocol parameter values for 
	 * Prot 17.
	 */
	private static Bundle getProtoSeventeenParams(Context ctx, final String paging,
	        final String numPerPage,
			final String pageNo, final String sortType, final String appname) throws ClientProtocolException, IOException,
			JSONException {
		Bundle params = new Bundle();
		params.putString(ConstantValues.PROTO17_KEY[0], ConstantValues.PROTONUM[3]);
		params.putString(ConstantValues.PROTO17_KEY[1], GeneralUtil.getUser(ctx).getUid());
		params.putString(ConstantValues.PROTO17_KEY[2], paging);
		params.putString(ConstantValues.PROTO17_KEY[3], numPerPage);
		
		if (pageNo != null) {
			params.putString(ConstantValues.PROTO17_KEY[4], pageNo);
		}
		params.putString(ConstantValues.PROTO17_KEY[5], sortType);
		params.putString(ConstantValues.PROTO17_KEY[6], appname);
		
		params.putString(ConstantValues.PROTO17_KEY[7], GeneralUtil.getUser(ctx).getSid());
		
		params.putString(ConstantValues.PROTO17_KEY[8], GeneralUtil.getPN());
		params.putString(ConstantValues.PROTO17_KEY[9], 
				GeneralUtil.getScreenSize(ctx));
		params.putString(ConstantValues.PROTO17_KEY[10], 
				new StringBuilder().append(GeneralUtil.getVersionCode(ctx)).toString());
		
		return params;
		
	}// End of getProtoSeventeenParams method
	
	/**
	 * Encapsulate the protocol parameters for Proto 18.
	 * Check
	 * <a href="ConstantValues.html#PROTO18_KEY">ConstantValues.PROTO18_KEY</a> 
	 * for details. This method calls various <code>GetterSetter<code> methods 
	 * in the <code>GeneralUtil<code> to retrieve entries for the parameters 
	 * and put them to the bundle.
	 * 
	 * @param ctx  Context instance used to get user log in information.
	 * @param packagename  the package name of the app.
	 * @return Return a Bundle instance with all protocol parameter values 
	 * for Prot 18.
	 */
	private static Bundle getProtoEighteenParams(Context ctx, final String packagename) 
			throws ClientProtocolException, IOException, JSONException {
		Bundle params = new Bundle();
		params.putString(ConstantValues.PROTO18_KEY[0], ConstantValues.PROTONUM[16]);
		params.putString(ConstantValues.PROTO18_KEY[1], packagename);
		params.putString(ConstantValues.PROTO18_KEY[2], 
				new StringBuilder().append(GeneralUtil.getVersionCode(ctx)).toString());
		
		return params;
		
	}// End of getProtoEighteenParams method
	
	
	/**
	 * Encapsulate the protocol parameters for Proto 30.
	 * Check
	 * <a href="ConstantValues.html#PROTO30_KEY">ConstantValues.PROTO30_KEY</a> 
	 * for details. This method calls various <code>GetterSetter<code> methods 
	 * in the <code>GeneralUtil<code> to retrieve entries for the parameters 
	 * and put them to the bundle.
	 * 
	 * @param ctx  Context instance used to get user log in information.
	 * @return Return a Bundle instance with all protocol parameter values 
	 * for Prot 30.
	 */	
	private static Bundle getProtoThirtyParams(Context ctx, final String paging,
	        final String numPerPage,
			final String pageNo, final String sortType, final String paytype) throws ClientProtocolException, IOException,
			JSONException {
		Bundle params = new Bundle();
		params.putString(ConstantValues.PROTO30_KEY[0], ConstantValues.PROTONUM[18]);
		params.putString(ConstantValues.PROTO30_KEY[1], GeneralUtil.getUser(ctx).getUid());
		params.putString(ConstantValues.PROTO30_KEY[2], paging);
		params.putString(ConstantValues.PROTO30_KEY[3], numPerPage);
		
		if (pageNo != null) {
			params.putString(ConstantValues.PROTO30_KEY[4], pageNo);
		}
		params.putString(ConstantValues.PROTO30_KEY[5], sortType);
		params.putString(ConstantValues.PROTO30_KEY[6], GeneralUtil.getUser(ctx).getSid());
		params.putString(ConstantValues.PROTO30_KEY[7], paytype);
		params.putString(ConstantValues.PROTO30_KEY[8], GeneralUtil.getPN());
		params.putString(ConstantValues.PROTO30_KEY[9], 
				GeneralUtil.getScreenSize(ctx));
		params.putString(ConstantValues.PROTO30_KEY[10], 
				new StringBuilder().append(GeneralUtil.getVersionCode(ctx)).toString());
		
		return params;
		
	}// End of getProtoThirtyParams method
	
	/**
	 * Encapsulate the protocol parameters for Proto 19.
	 * Check
	 * <a href="ConstantValues.html#PROTO3_KEY">ConstantValues.PROTO3_KEY</a> 
	 * for details. This method calls various <code>GetterSetter<code> methods 
	 * in the <code>GeneralUtil<code> to retrieve entries for the parameters 
	 * and put them to the bundle.
	 * 
	 * @param ctx Context instance used to get the IMSI, IMEI and SIM
	 * information. 
	 * @param loadCat1  always be "allAppCat" or "subAppCat".if "allAppCat",retrieve
	 * all type,if "subAppCat", loadCat2 must be assigned.
	 * @param loadCat2 the subclass type,optional.
	 * @param paging  Required.mean is paging,paging is "no" means no paging.
	 * @param numPerPage optional.the num of app in each page,required when paging 
	 * is not "no".
	 * @return Return a Bundle instance with all protocol parameter values for 
	 * Prot 19.
	 */
	private static Bundle getProtoNineteenParams(Context ctx, final String loadCat1, 
			final String loadCat2, final String paging, final String numPerPage, 
			final String pageNo, final String sortType) throws ClientProtocolException, IOException,
			JSONException {
		Bundle params = new Bundle();
		params.putString(ConstantValues.PROTO3_KEY[0], ConstantValues.PROTONUM[19]);
		params.putString(ConstantValues.PROTO3_KEY[1], GeneralUtil.getUser(ctx).getUid());
		if (loadCat2.equals("")) {
			params.putString(ConstantValues.PROTO3_KEY[2], loadCat1);
		} else {
			params.putString(ConstantValues.PROTO3_KEY[2], new StringBuilder().
					append(loadCat1).append("|").append(loadCat2).toString());
		}
		params.putString(ConstantValues.PROTO3_KEY[3], paging);
		params.putString(ConstantValues.PROTO3_KEY[4], numPerPage);
		if (pageNo != null) {
			params.putString(ConstantValues.PROTO3_KEY[5], pageNo);
		}
		params.putString(ConstantValues.PROTO3_KEY[6], sortType);
		params.putString(ConstantValues.PROTO3_KEY[7], GeneralUtil.getUser(ctx).getSid());
		params.putString(ConstantValues.PROTO3_KEY[8], GeneralUtil.getPN());
		params.putString(ConstantValues.PROTO3_KEY[9], 
				GeneralUtil.getScreenSize(ctx));
		params.putString(ConstantValues.PROTO3_KEY[10], 
				new StringBuilder().append(GeneralUtil.getVersionCode(ctx)).toString());
		
		return params;
		
	}// End of getProtoNineteenParams method
	
	/**
	 * Encapsulate the protocol parameters for Proto 20.
	 * Check
	 * <a href="ConstantValues.html#PROTO20_KEY">ConstantValues.PROTO20_KEY</a> 
	 * for details. This method calls various <code>GetterSetter<code> methods 
	 * in the <code>GeneralUtil<code> to retrieve entries for the parameters 
	 * and put them to the bundle.
	 * 
	 * @param ctx  Context instance used to get user log in information. 
	 * @return Return a Bundle instance with all protocol parameter values 
	 * for Prot 20.
	 */
	private static Bundle getProtoTwentyParams(Context ctx, final String pid, 
			final String range) throws ClientProtocolException, IOException, JSONException {
		Bundle params = new Bundle();
		params.putString(ConstantValues.PROTO20_KEY[0], ConstantValues.PROTONUM[17]);
		params.putString(ConstantValues.PROTO20_KEY[1], GeneralUtil.getUser(ctx).getUid());
		params.putString(ConstantValues.PROTO20_KEY[2], pid);
		params.putString(ConstantValues.PROTO20_KEY[3], GeneralUtil.getIMEI(ctx));
		if (range != null) {
			params.putString(ConstantValues.PROTO20_KEY[4], range);
		}
		params.putString(ConstantValues.PROTO20_KEY[5], GeneralUtil.getUser(ctx).getSid());
		params.putString(ConstantValues.PROTO20_KEY[6], GeneralUtil.getPN());
		params.putString(ConstantValues.PROTO20_KEY[7], 
				GeneralUtil.getScreenSize(ctx));
		params.putString(ConstantValues.PROTO20_KEY[8], ConstantValues.forcevalidate);
		params.putString(ConstantValues.PROTO20_KEY[9], ConstantValues.spcode);
		params.putString(ConstantValues.PROTO20_KEY[10], ConstantValues.spcontent);
		params.putString(ConstantValues.PROTO20_KEY[11], ConstantValues.sendtime);
		params.putString(ConstantValues.PROTO20_KEY[13],
		        new StringBuilder().append(GeneralUtil.getVersionCode(ctx)).toString());
		
		return params;
	}// End of getProtoTwentyParams method
	
	/**
	 * Encapsulate the protocol parameters for Proto 21.
	 * Check
	 * <a href="ConstantValues.html#PROTO21_KEY">ConstantValues.PROTO21_KEY</a> 
	 * for details. loadCat1 and loadCat2 may be null or empty.
	 * 
	 * @param installedPackages one "packageName,versionName,versionCode|"
	 * entry per installed package.
	 * @return Return a Bundle instance with all protocol parameter values 
	 * for Prot 21.
	 */
	private static Bundle getProtoTwentyOneParams(Context ctx, final String loadCat1, 
			final String loadCat2, final String paging, final String numPerPage, 
			final String pageNo, final String installedPackages) throws ClientProtocolException,
			IOException, JSONException {
		Bundle params = new Bundle();
		params.putString(ConstantValues.PROTO21_KEY[0], ConstantValues.PROTONUM[20]);
		params.putString(ConstantValues.PROTO21_KEY[1], GeneralUtil.getUser(ctx).getUid());
		if (!TextUtils.isEmpty(loadCat1)) {
			params.putString(ConstantValues.PROTO21_KEY[2], TextUtils.isEmpty(loadCat2)
					? loadCat1 : loadCat1 + "|" + loadCat2);
		}
		params.putString(ConstantValues.PROTO21_KEY[3], paging);
		params.putString(ConstantValues.PROTO21_KEY[4], numPerPage);
		if (pageNo != null) {
			params.putString(ConstantValues.PROTO21_KEY[5], pageNo);
		}
		params.putString(ConstantValues.PROTO21_KEY[6], installedPackages);
		params.putString(ConstantValues.PROTO21_KEY[7], GeneralUtil.getUser(ctx).getSid());
		params.putString(ConstantValues.PROTO21_KEY[8], GeneralUtil.getPN());
		params.putString(ConstantValues.PROTO21_KEY[9], 
				GeneralUtil.getScreenSize(ctx));
		params.putString(ConstantValues.PROTO21_KEY[10], 
				new StringBuilder().append(GeneralUtil.getVersionCode(ctx)).toString());
		
		return params;
	}// End of getProtoTwentyOneParams method
	
	/**
	 * Store the error message in the HashMap, then invoke Proto 1 to
	 * re-login up to five times if the server reports that the session id
	 * is invalid ("e04"); a login's own error is not retried from within it.
	 * 
	 * @param map
	 *            HashMap instance to store error message.
	 * @param jsonObject
	 *            JSONObject instance holding the error message.
	 * @throws JSONException
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private static void storeErrorMsg(HashMap<String, Object> map,
			JSONObject jsonObject, Context ctx) throws JSONException,
			ClientProtocolException, IOException {
		String errNo = Uri.decode(jsonObject.getString("errno"));
		String errMsg = Uri.decode(jsonObject.getString("errmsg"));
		map.put("errno", errNo);
		map.put("errmsg", errMsg);

		int retry = 5;
		// Not from within getUserLogin (it holds the class lock): its own e04
		// would log in again without end.
		while (retry > 0 && errNo.equalsIgnoreCase(ERRNO_SESSION_EXPIRED)
				&& !Thread.holdsLock(HTTParser.class)) {
			HashMap<String, Object> login = getUserLogin(ctx);
			if (login != null && (Boolean) login.get("reqsuccess")) {
				break;
			}
			retry--;
		}
	}// End of storeErrorMsg method

	/**
	 * Download the picture from server and return it as Bitmap object.
	 * 
	 * @param picUrl
	 *            the image url.
	 * @return Bitmap object if everything is ok,otherwise, null.
	 * @throws IOException
	 */
	protected static Bitmap getPicInBitmap(final String picUrl)
			throws IOException {
		Bitmap realPic;
		if (TextUtils.isEmpty(picUrl)) {
			realPic = null;
		} else {
			InputStream is = HTTPUtil.getInputStream(picUrl);
			if (is != null) {
				realPic = BitmapFactory.decodeStream(is);
				is.close();
			} else {
				realPic = null;
			}
		}
		return realPic;

	}// End of getPicInBitmap method

	/**
	 * Get the logo of app from the server.
	 * 
	 * @param picUrl
	 *            the logo url.
	 * @return Return logo as a byte array if the request was successful.
	 *         Otherwise, return null.
	 * @throws IOException
	 */
	protected static byte[] getPicInByte(final String picUrl)
			throws IOException {
		byte[] showdata = null;
		if (!TextUtils.isEmpty(picUrl)) {
			// get the http response.
			HttpResponse response = HTTPUtil.getHttpGetResponse(picUrl);
			// check response.
			if (response != null
					&& response.getStatusLine().getStatusCode() == 200) {
				InputStream is = HTTPUtil.getInputStream(response);
				if (is != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[10 * 1024];
					int readLength = 0;
					try {
						while ((readLength = is.read(buf)) != -1) {
							out.write(buf, 0, readLength);
						}
					} finally {
						is.close();
					}
					showdata = out.toByteArray();
				}
			}
		}

		return showdata;

	}// End of getPicInByte method

	protected static Bitmap getPicBitmap(final String picUrl) throws IOException {
		Bitmap bmp = null;
		if (!TextUtils.isEmpty(picUrl)) {
			HttpURLConnection conn = HTTPUtil.getHttpConn(picUrl, null);
			if (conn.getResponseCode() != 200) {
				// notify system close the request.
				conn.disconnect();
				return bmp;
			} else {
				// get the response.
				InputStream is = conn.getInputStream();
				if (is != null) {
					bmp = BitmapFactory.decodeStream(is);
					is.close();
				} else {
					// notify system close the request.
					conn.disconnect();
					return bmp;
				}

				// notify system close the request.
				conn.disconnect();
			}
		}

		return bmp;
	}
    
}// End of HTTParser class
