package com.alvonor.mobile.appstore.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static HTTP helpers under HTTParser and NetworkManager: form posts with JSON
 * answers, GET requests, streams, files and the JSON cache files. While the
 * CMWAP flag is set, connections go through the access point's proxy.
 */
public class HTTPUtil {

	private static final String TAG = "HTTPUtil";

	public static final String STORE_HOST = "^http://appstore(\\.vendor|\\.provider)?\\.example";

	/** Non-null while the device connects through CMWAP. */
	private static String mCMWAP = null;

	/**
	 * Point a URL of the store (the code names it http://appstore.example and,
	 * for some pages and icons, http://appstore.vendor.example and
	 * http://appstore.provider.example) at the host given by the system
	 * property appstore.host (for example 127.0.0.1:8089); unset, the URL stays.
	 */
	public static String toStoreHost(String url) {
		String host = System.getProperty("appstore.host");
		if (host != null && url != null) {
			return url.replaceFirst(STORE_HOST, "http://" + host);
		}
		return url;
	}

	/**
	 * Post the params as form fields (UTF-8) and parse the JSON answer.
	 * @return the answer, or null when the status is not 200.
	 */
	public static JSONObject getHttpPostJSON(String url, Bundle params)
			throws IOException, JSONException {
		HttpURLConnection conn = getHttpConn(url, params);
		JSONObject json = null;
		if (conn.getResponseCode() == 200) {
			json = new JSONObject(convertStreamToString(conn.getInputStream()));
		}
		conn.disconnect();
		return json;
	}

	/**
	 * Open a connection to the url; POST the params as form fields, or GET
	 * when they are null.
	 */
	public static HttpURLConnection getHttpConn(String url, Bundle params)
			throws IOException {
		URL u = new URL(toStoreHost(url));
		HttpURLConnection conn = (HttpURLConnection) (mCMWAP == null ? u.openConnection()
				: u.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(android.net.Proxy.getDefaultHost(),
						android.net.Proxy.getDefaultPort()))));
		if (params != null) {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(URLEncodedUtils.format(getPostRequestParams(params), "UTF-8").getBytes("UTF-8"));
			out.close();
		}
		return conn;
	}

	public static List<NameValuePair> getPostRequestParams(Bundle params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (String key : params.keySet()) {
			pairs.add(new BasicNameValuePair(key, params.getString(key)));
		}
		return pairs;
	}

	/** @return the body of a GET of the url, or null when the status is not 200. */
	public static InputStream getInputStream(String url) throws IOException {
		HttpURLConnection conn = getHttpConn(url, null);
		return conn.getResponseCode() == 200 ? conn.getInputStream() : null;
	}

	public static InputStream getHttpGetInputStream(String url)
			throws MalformedURLException, IOException {
		return getInputStream(url);
	}

	public static InputStream getHttpPostInputStream(String url,
			List<NameValuePair> nameValuePairs) throws MalformedURLException, IOException {
		return getInputStream(getHttpPostResponse(url, nameValuePairs));
	}

	public static InputStream getInputStream(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		return entity == null ? null : entity.getContent();
	}

	public static HttpResponse getHttpGetResponse(String url)
			throws ClientProtocolException, IOException {
		return execute(new HttpGet(toStoreHost(url)));
	}

	public static HttpResponse getHttpPostResponse(String url,
			List<NameValuePair> nameValuePairs) throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost(toStoreHost(url));
		post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		return execute(post);
	}

	/**
	 * Send the request with a client for http only: the client's default https
	 * set-up fails on the platform's own org.apache.http.conn.ssl classes.
	 */
	private static HttpResponse execute(HttpUriRequest request)
			throws ClientProtocolException, IOException {
		HttpParams params = new BasicHttpParams();
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		DefaultHttpClient client = new DefaultHttpClient(
				new SingleClientConnManager(params, registry), params);
		if (mCMWAP != null) {
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(
					android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()));
		}
		return client.execute(request);
	}

	public static JSONObject getJsonObject(HttpResponse response)
			throws IOException, JSONException {
		return getJsonObject(response, false);
	}

	/** Decode the answer as GBK when isGBK is true, as UTF-8 otherwise. */
	public static JSONObject getJsonObject(HttpResponse response, boolean isGBK)
			throws IOException, JSONException {
		return new JSONObject(new String(EntityUtils.toByteArray(response.getEntity()),
				isGBK ? "GBK" : "UTF-8"));
	}

	public static JSONArray getJsonArray(HttpResponse response)
			throws IOException, JSONException {
		return new JSONArray(convertStreamToString(getInputStream(response)));
	}

	/** Read the stream to its end as UTF-8 text and close it. */
	public static String convertStreamToString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toString("UTF-8");
	}

	/** Read a JSON cache file. */
	public static JSONObject getJsonObject(File file) throws IOException, JSONException {
		return new JSONObject(convertStreamToString(new FileInputStream(file)));
	}

	/** Write a JSON cache file, creating its folder. */
	public static void saveJsonToFile(JSONObject json, File file) {
		try {
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(json.toString().getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "saveJsonToFile()", e);
		}
	}

	/**
	 * Download the url to filePath, creating its folders.
	 * @return the file, or null when nothing was saved.
	 */
	public static File downloadToFile(String url, String filePath) throws IOException {
		InputStream in = getInputStream(url);
		if (in == null) {
			return null;
		}
		File file = new File(filePath);
		file.getParentFile().mkdirs();
		copy(in, new FileOutputStream(file));
		return file.length() > 0 ? file : null;
	}

	/** Copy in to out and close both. */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8 * 1024];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		in.close();
		out.close();
	}

	public static NetworkInfo[] getNetworkInfo(Context context) {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getAllNetworkInfo();
	}

	public static String getCMWAP() {
		return mCMWAP;
	}

	public static void setCMWAP(String cmwap) {
		mCMWAP = cmwap;
	}
}
