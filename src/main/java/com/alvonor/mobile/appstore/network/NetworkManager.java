package com.alvonor.mobile.appstore.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only facade over HTTParser and HTTPUtil. It holds no state and adds no checks. Every
 * method passes its arguments on unchanged and lets checked exceptions propagate, so null or empty
 * input, threading and error behaviour all come from the delegate. Callers must handle or declare
 * the exceptions listed on each method.
 */
public final class NetworkManager {

	/**
	 * Connect to server to get whether the customer has logged in or not.
	 * 
	 * @param context
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 * @throws ClientProtocolException
	 */
	public static HashMap<String, Object> getUserLogin(Context context)
			throws ClientProtocolException, IOException, JSONException {
		return HTTParser.getUserLogin(context);
	}

	/**
	 * Get self version upgrade information.
	 * 
	 * @param context
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 * @throws ClientProtocolException
	 */
	public static HashMap<String, Object> getSelfVerUpgrade(Context context)
			throws ClientProtocolException, IOException, JSONException {
		return HTTParser.getSelfVerUpgrade(context);
	}

	/**
	 * This method will connect to server to get application list.
	 * 
	 * @param context
	 * @param category1
	 *            The id of category type 1.
	 * @param category2
	 *            The id of category type 2.
	 * @param paging
	 * @param numPerPage
	 * @param sortType
	 *            The sort type.
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 * @throws ClientProtocolException
	 */
	public static HashMap<String, Object> getAppList(Context context,
			String category1, String category2, String paging,
			String numPerPage, String sortType)
			throws ClientProtocolException, IOException, JSONException {
		// Overload without pageNo; the seven-argument form below adds it. Paging values are
		// strings, and no numeric range is checked here.
		return HTTParser.getAppList(context, category1, category2, paging,
				numPerPage, sortType);
	}

	/**
	 * This method will connect to server to get application list.
	 * 
	 * @param context
	 * @param category1
	 *            The id of category type 1.
	 * @param category2
	 *            The id of category type 2.
	 * @param paging
	 * @param numPerPage
	 * @param pageNo
	 *            The page No you want to get.
	 * @param sortType
	 *            The sort type.
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 * @throws ClientProtocolException
	 */

	public static HashMap<String, Object> getAppList(Context context,
			String category1, String category2, String paging,
			String numPerPage, String pageNo, String sortType)
			throws ClientProtocolException, IOException, JSONException {
		// pageNo sits between numPerPage and sortType. All arguments are Strings, so a swapped
		// order compiles silently.
		return HTTParser.getAppList(context, category1, category2, paging,
				numPerPage, pageNo, sortType);
	}

	/**
	 * This method will connect to server to get the applications that are newer
	 * than the installed packages.
	 * 
	 * @param context
	 * @param category1
	 *            The id of category type 1, may be null.
	 * @param category2
	 *            The id of category type 2, may be null.
	 * @param paging
	 * @param numPerPage
	 * @param pageNo
	 * @param installedPackages
	 *            One "packageName,versionName,versionCode|" entry per package.
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 * @throws ClientProtocolException
	 */
	public static HashMap<String, Object> getAppManage(Context context,
			String category1, String category2, String paging,
			String numPerPage, String pageNo, String installedPackages)
			throws ClientProtocolException, IOException, JSONException {
		return HTTParser.getAppManage(context, category1, category2, paging,
				numPerPage, pageNo, installedPackages);
	}

	/**
	 * This method will connect to server to get application detail information.
	 * 
	 * @param context
	 * @param pid
	 *            The id of application.
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 * @throws ClientProtocolException
	 */
	public static HashMap<String, Object> getAppDetailInfo(Context context,
			String pid) throws ClientProtocolException, IOException,
			JSONException {
		return HTTParser.getAppDetailInfo(context, pid);
	}

	/**
	 * This method will connect to server to get application comment list.
	 * 
	 * @param context
	 * @param pid
	 *            The id of application.
	 * @param numPerPage
	 * @param paging
	 * @param sort
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 * @throws ClientProtocolException
	 */
	public static HashMap<String, Object> getAppCommentList(Context context,
			String pid, String numPerPage, String paging, String sort)
			throws ClientProtocolException, IOException, JSONException {
		// Argument order here is pid, numPerPage, paging, which is the reverse of getAppList
		// (paging before numPerPage). Every argument is a String, so mixing up the two orders
		// still compiles without any warning.
		return HTTParser.getAppCommentList(context, pid, numPerPage, paging,
				sort);
	}

	/**
	 * Same call as the overload above with pageNo added between paging and sort. The
	 * numPerPage-before-paging order still holds.
	 */
	public static HashMap<String, Object> getAppCommentList(Context context,
			String pid, String numPerPage, String paging, String pageNo,
			String sort) throws ClientProtocolException, IOException,
			JSONException {
		return HTTParser.getAppCommentList(context, pid, numPerPage, paging,
				pageNo, sort);
	}

	/**
	 * This method will connect to server to get author's information.
	 * 
	 * @param context
	 * @param pid
	 *            The id of application.
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 * @throws ClientProtocolException
	 */
	public static HashMap<String, Object> getAuthorInfo(Context context,
			String pid) throws ClientProtocolException, IOException,
			JSONException {
		return HTTParser.getAuthorInfo(context, pid);
	}

	/**
	 * Post the user's rating of an application.
	 * 
	 * @param context
	 * @param pid
	 *            The id of application.
	 * @param rate
	 *            The rating value.
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 * @throws ClientProtocolException
	 */
	public static HashMap<String, Object> postRating(Context context,
			String pid, float rate) throws ClientProtocolException,
			IOException, JSONException {
		// The rating is forwarded as a float; no range is enforced here.
		return HTTParser.postRating(context, pid, rate);
	}

	/**
	 * @description To get application market information
	 * @param context
	 *            - ApplicationContext
	 * @param packageName
	 *            - package name
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 * @throws ClientProtocolException
	 */
	public static HashMap<String, Object> getAppMarket(Context context,
			String packageName) throws ClientProtocolException, IOException,
			JSONException {
		return HTTParser.getAppMarket(context, packageName);
	}

	// ***************************************************************************
	// Download interfaces.
	// ***************************************************************************

	/**
	 * This method will connect to server to get the file path and file size of
	 * specified application.
	 * 
	 * @param context
	 * @param pid
	 *            The id of application.
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 * @throws ClientProtocolException
	 */
	public static HashMap<String, Object> getDownloadPath(Context context,
			String pid) throws ClientProtocolException, IOException,
			JSONException {
		return HTTParser.getDownloadPath(context, pid);
	}

	/**
	 * This method will connect to server to get sub-category.
	 * 
	 * @param context
	 * @param load
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 * @throws ClientProtocolException
	 */
	public static HashMap<String, Object> getSubCategory(Context context,
			String load) throws ClientProtocolException, IOException,
			JSONException {
		return HTTParser.getSubCategory(context, load);
	}

	/**
	 * This method will connect to server to get the file path and file size of
	 * specified application.
	 * 
	 * @param context
	 *            The ApplicationContext.
	 * @param pid
	 *            The id of application.
	 * @param range
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 * @throws ClientProtocolException
	 */
	public static HashMap<String, Object> getDownloadPath(Context context,
			String pid, String range) throws ClientProtocolException,
			IOException, JSONException {
		// Variant that also hands a range string to the delegate; the two-argument form above
		// takes none. The range value is not parsed or checked here.
		return HTTParser.getDownloadPath(context, pid, range);
	}

	// ***************************************************************************
	// Common interfaces.
	// ***************************************************************************

	/**
	 * This method is used to post download success record to server.
	 * 
	 * @param context
	 * @param pid
	 * @param downloadId
	 * @param status
	 */
	public static HashMap<String, Object> postDownloadSuccess(Context context,
			String pid, String downloadId, String status)
			throws ClientProtocolException, IOException, JSONException {
		// status and downloadId are forwarded as given; their allowed values are not checked here.
		return HTTParser.postDownloadSuccess(context, pid, downloadId, status);
	}

	/**
	 * To get my review 
	 * @param context: ApplicationContext
	 * @param pid: App PID
	 * @return HashMap<String, Object>
	 */
    public static HashMap<String, Object> getMyReview(Context context,
            String pid) throws ClientProtocolException, IOException,
            JSONException {
        return HTTParser.getMyReview(context, pid);
    }

	/**
	 * To post my review 
	 * @param context:
	 *            ApplicationContext
	 * @param pid:
	 *            App PID
	 * @param comment:
	 *            The endUser's comment
	 * @return HashMap<String, Object>
	 */
    public static HashMap<String, Object> postComment(Context context,
            String pid, String comment) throws ClientProtocolException,
            IOException, JSONException {
        return HTTParser.postComment(context, pid, comment);
    }
    
	/**
	 * To get my locker 
	 * @param context: ApplicationContext
	 * @return HashMap<String, Object>
	 */
    public static HashMap<String, Object> getMyLocker(Context context)
            throws ClientProtocolException, IOException, JSONException {
        return HTTParser.getMyLocker(context);
    }
	/**
	 * To get permission 
	 * @param context: ApplicationContext
	 * @return HashMap<String, Object>
	 */
    public static HashMap<String, Object> getPermission(Context context,
            String pid) throws ClientProtocolException, IOException,
            JSONException {
        return HTTParser.getPermission(context, pid);
    }
    
	/**
	 * To get System Eula
	 * @param context: ApplicationContext
	 * @return HashMap<String,Object>
	 */
	public static HashMap<String, Object> getSystemEula(Context context)
			throws ClientProtocolException, IOException, JSONException {
		return HTTParser.getSystemEula(context);
	}

	/**
	 * update paypal download status or payment fail
	 * 
	 * @param context: ApplicationContext
	 * @param PID
	 * @param transactionID
	 * @return HashMap<String,Object>
	 */
	public static HashMap<String, Object> updatePayPalStatus(Context context,
			String PID, String transactionID) throws ClientProtocolException,
			IOException, JSONException {
		// transactionID is forwarded unchanged, and an empty or null value is not rejected here.
		return HTTParser.updatePayPalStatus(context, PID, transactionID);
	}
	
	/**
	 * getSearchList
	 * 
	 * @param context: ApplicationContext
	 * @param paging
	 * @param numPerPage
	 * @param pageNo
	 * @param sort
	 * @param appname
	 * @return HashMap<String,Object>
	 */
	public static HashMap<String, Object> getSearchList(Context context,
			String paging, String numPerPage, String pageNo, String sort,
			String appname) throws ClientProtocolException, IOException,
			JSONException {
		// Takes paging, numPerPage, pageNo in the same order as getAppList, not the order of
		// getAppCommentList.
		return HTTParser.getSearchList(context, paging, numPerPage, pageNo,
				sort, appname);
	}

	/**
	 * AppRank
	 * 
	 * @param context: ApplicationContext
	 * @param paging
	 * @param numPerPage
	 * @param pageNo
	 * @param sort
	 * @param payType
	 * @return HashMap<String,Object>
	 */
	public static HashMap<String, Object> getAppRank(Context context,
			String paging, String numPerPage, String pageNo, String sort,
			String payType) throws ClientProtocolException, IOException,
			JSONException {
		// Same paging argument order as getSearchList. payType is forwarded as given.
		return HTTParser.getAppRank(context, paging, numPerPage, pageNo, sort,
				payType);
	}
    /*
     *  get app MOTO's picks
     *  
     *  @param context: ApplicationContext
     *  @param category1
     *  @param category2
     *  @param paging
     *  @param numPerPage
     *  @param pageNo
     *  @param sortType
     *  @return HashMap<String, Object>  
     *  
     */
    public static HashMap<String, Object> getAppMotoPicks(Context context,
            String category1, String category2, String paging, String numPerPage,
            String pageNo, String sortType)throws ClientProtocolException,
            IOException, JSONException{
        // Same argument order as the seven-argument getAppList.
        return HTTParser.getAppMotoPicks(context, category1, category2, paging, numPerPage, pageNo,sortType);
    }
    /*
     *  get app SMS download path.
     *  
     *  @param context: ApplicationContext
     *  @param PID
     *  @return HashMap<String, Object>  
     *  
     */
    public static HashMap<String, Object> getSMSDownloadPath(Context context, String PID)
            throws ClientProtocolException, IOException, JSONException{
        return HTTParser.getSMSDownloadPath(context, PID);
    }
    
    
	/*
	 * The following are networking method families.
	 */
	public static File downloadToFile(String url, String filePath)
			throws IOException {
		return HTTPUtil.downloadToFile(url, filePath);
	}

	/**
	 * Same call as getHttpGetResponse in HTTPUtil, exposed under a shorter name.
	 */
	public static HttpResponse connect(String targetURL)
			throws ClientProtocolException, IOException {
		return HTTPUtil.getHttpGetResponse(targetURL);
	}

	public static List<NameValuePair> getPostRequestParams(Bundle param) {
		return HTTPUtil.getPostRequestParams(param);
	}

	public static String convertStreamToString(InputStream inputStream)
			throws IOException {
		return HTTPUtil.convertStreamToString(inputStream);
	}

	public static JSONObject getJsonObject(HttpResponse response)
			throws IOException, JSONException {
		return HTTPUtil.getJsonObject(response);
	}

	/**
	 * isGBK is only passed through; how it affects decoding is decided by HTTPUtil.
	 */
	public static JSONObject getJsonObject(HttpResponse response,
			boolean isGBK) throws IOException, JSONException {
		return HTTPUtil.getJsonObject(response, isGBK);
	}

	public static JSONArray getJsonArray(HttpResponse response)
			throws IllegalStateException, IOException, JSONException {
		return HTTPUtil.getJsonArray(response);
	}
	
	public static HttpResponse getHttpPostResponse(String url,
            List<NameValuePair> nameValuePairs) throws ClientProtocolException,
            IOException {
        return HTTPUtil.getHttpPostResponse(url, nameValuePairs);
    }
	
	/**
	 * The returned stream goes straight to the caller, and nothing here closes it.
	 */
	public static InputStream getHttpPostInputStream(String url,
            List<NameValuePair> nameValuePairs) throws MalformedURLException,
            IOException {
        return HTTPUtil.getHttpPostInputStream(url, nameValuePairs);
    }

	/**
	 * As with the POST variant, closing the returned stream is left to the caller.
	 */
	public static InputStream getHttpGetInputStream(String targetURL)
            throws MalformedURLException, IOException {
        return HTTPUtil.getHttpGetInputStream(targetURL);
    }
	
	public static InputStream getInputStream(String targetURL)
	        throws IOException {
	    return HTTPUtil.getInputStream(targetURL);
	
	}
    
    /**
     * Unlike the URL overload above, this one declares JSONException as well as
     * IllegalStateException.
     */
    public static InputStream getInputStream(HttpResponse response) throws IllegalStateException, IOException, JSONException {
        return HTTPUtil.getInputStream(response);
    }


	/*
	 * The following are parsing method family.
	 */
	public static Bitmap getPicInBitmap(String picUrl) throws IOException {
		return HTTParser.getPicInBitmap(picUrl);
	}
	
    /**
     * Picture helpers differ only in the HTTParser method they call and the type they return.
     */
    public static Bitmap getPicBitmap(String picUrl) throws IOException {
        return HTTParser.getPicBitmap(picUrl);
    }

    public static byte[] getPicInByte(String picUrl) throws IOException {
        return HTTParser.getPicInByte(picUrl);
    }

	/*
	 * The following are common method family.
	 */
	public static NetworkInfo[] getNetworkInfo(Context context) {
		return HTTPUtil.getNetworkInfo(context);
	}

	/**
	 * getCMWAP and setCMWAP are static calls with no Context, so whatever setCMWAP stores is not
	 * scoped to any caller here.
	 */
	public static String getCMWAP(){
		return HTTPUtil.getCMWAP();
	}
	public static void setCMWAP(String cmwap){
		HTTPUtil.setCMWAP(cmwap);
	}
}
