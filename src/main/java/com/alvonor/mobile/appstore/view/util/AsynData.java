/*
 * Loads one category's sub-categories on a background thread while a cancelable progress dialog is
 * shown. On success it either fills the list view with an "all categories" row plus one row per
 * sub-category, or opens GameThemeGeneralActivity directly when the server reports no
 * sub-categories. On failure it shows a retry dialog, and its positive button starts a new
 * AsynData for the same type. Once the rows exist, the inner AsynPic task fills their icons from
 * the provider's cache or the network, then refreshes the adapter. The outer and inner tasks share
 * loadType, subCateList, icons and appItemAdapter.
 */
package com.alvonor.mobile.appstore.view.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.SubCate;
import com.alvonor.mobile.appstore.activity.GameThemeGeneralActivity;
import com.alvonor.mobile.appstore.network.NetworkManager;
import com.alvonor.mobile.appstore.provider.AppContentProvider;
import com.alvonor.mobile.appstore.view.AlertDialogFactory;
import com.alvonor.mobile.appstore.view.TopMainView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class AsynData extends AsyncTask<String, Object, Object> implements DialogInterface.OnClickListener
{
	private static final String TAG = "AsynData";

	private Activity mActivity;
	private ListView mTopMainContent;
	private ArrayList<Bitmap> icons;
	private ArrayList<CharSequence> text;
	private AppItemAdapter appItemAdapter;
	private ArrayList<SubCate> subCateList;
	private String loadType;
	private ProgressDialog progressDialog;
	private HashMap<String, Object> mCategories;
	private TopMainView mTopMainView;
	private int focusIndex;
    private AppContentProvider mProvider;
    private AlertDialog mAlertDialog;
	
	public AsynData(Activity context, ListView listView)
	{
		mActivity = context;
		mTopMainContent = listView;
		mProvider = AppContentProvider.getInstance(context);
	}
	
	/**
	 * Stores a view and an index. onPostExecute asks that view to focus the index whether the load
	 * succeeded or failed.
	 */
	public void pendingItemToFocus(TopMainView view, int index)
	{
		mTopMainView = view;
		focusIndex = index;
	}
	
	public ProgressDialog getDialog()
	{
		return progressDialog;
	}
	
	/**
	 * Cancelling the dialog cancels the task only while no rows are shown. cancel(false) lets
	 * doInBackground finish, but onCancelled then runs instead of onPostExecute.
	 */
	private void setDialogCancelListener() {
		if (progressDialog != null) {
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if(appItemAdapter == null || appItemAdapter.getCount() == 0) {
						AsynData.this.cancel(false);
					}
				}
			});
		}
	}
	
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(mActivity, "", mActivity.getString(R.string.progress_bar_dialog_mes));
		progressDialog.setCancelable(true);
		setDialogCancelListener();
	};
	
	@Override
	protected Object doInBackground(String... params)
	{
		// params[0] is the category type. It is kept for the intents and provider calls that
		// follow.
		loadType = params[0];

		// Each exception is only logged. mCategories then stays null, which onPostExecute handles
		// as a failure and answers with the retry dialog.
		try {
			mCategories = NetworkManager.getSubCategory( mActivity, loadType );
		} catch (ClientProtocolException e) {
			Log.e( "AsynData.java", "", e );
		} catch (IOException e) {
			Log.e( "AsynData.java", "", e );
		} catch (JSONException e) {
			Log.e( "AsynData.java", "", e );

		}
		return null;
	}
	
	@Override
	protected void onCancelled() {
		if(progressDialog != null && progressDialog.isShowing())
	       progressDialog.dismiss();
	}

	@Override
	protected void onPostExecute(Object result)
	{
		try
		{
			if(progressDialog != null && progressDialog.isShowing() && !mActivity.isFinishing())
		       progressDialog.dismiss();
		        
			// Success needs the reqsuccess entry to be true. The sub_cates flag is then compared
			// with "yes" ignoring case.
			if( mCategories != null && mCategories.get("reqsuccess") != null && (Boolean)mCategories.get("reqsuccess") 
			 ) 
			{
				if("yes".equalsIgnoreCase((String)mCategories.get( "sub_cates" ) ))
				{
					subCateList = (ArrayList<SubCate>) mCategories.get( "sub_cates_list" );
					initialise();
				}
				else
				{
					// With no sub-categories, the whole category opens with an empty loadcat2 and
					// this activity is finished.
					Intent it = new Intent(mActivity, GameThemeGeneralActivity.class);
					it.putExtra("loadcat1", loadType);
					it.putExtra("loadcat2", "");
					mActivity.startActivity(it);
					mActivity.finish();
				}
			}
			else {
				// The alert dialog is built once per task and reused, with this task as its click
				// listener.
				if(mAlertDialog == null) {
					mAlertDialog = AlertDialogFactory.buildAlertDialog(mActivity, this);
				}
				mAlertDialog.show();
			}
			
			if(mTopMainView != null)
			{
				mTopMainView.requestItemFocused(focusIndex);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		catch(OutOfMemoryError ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * icons is still null here, because AsynPic creates it later, so the adapter starts with
	 * text-only rows. For example, 3 sub-categories give 4 labels and 4 rows.
	 */
	private void initialise() {
		text = new ArrayList<CharSequence>();
		int size = subCateList.size();
		text.add(mActivity.getString(R.string.all_categories));
		for (int i = 0; i < size; i++) {
			text.add(subCateList.get(i).getCateName());
		}
		
		appItemAdapter = new AppItemAdapter(mActivity, icons, text);
		
		try	{
			mTopMainContent.setAdapter(appItemAdapter);
		} catch(Exception ex){
		}
		// Position 0 opens the whole category. Position n opens sub-category n - 1 with its
		// internal id and name; for example, position 3 uses subCateList index 2.
		mTopMainContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				if (position == 0)
				{
					Intent it = new Intent(mActivity, GameThemeGeneralActivity.class);
					it.putExtra("loadcat1", loadType);
					it.putExtra("loadcat2", "");
					mActivity.startActivity(it);
				}
				else
				{
				int i = position - 1;
				i = i < 0 ? 0 : i;
				Intent it = new Intent(mActivity, GameThemeGeneralActivity.class);
				it.putExtra("loadcat1", loadType);
				it.putExtra("loadcat2", subCateList.get(i).getCateInternal());
				it.putExtra("cateName", subCateList.get(i).getCateName());
				mActivity.startActivity(it);
				}
			}

		});
		// Icons load after the rows are already shown.
		new AsynPic().execute();
	}

	/**
	 * Downloads to filePath and decodes the file. It also records the file path on sc and stores
	 * sc through the provider under loadType. When downloadToFile returns null, it returns null
	 * and nothing is stored.
	 */
	private Bitmap convertToBitmap(String url, String filePath, SubCate sc) throws IOException
	{
		File fl = NetworkManager.downloadToFile(url,filePath);
		Bitmap bit = null;
		if(fl != null)
		{
			bit = BitmapFactory.decodeFile(fl.getAbsolutePath());
			
			sc.setCateIconFilePath(fl.getAbsolutePath());
			mProvider.createNewSubCate(sc, loadType);
		}
		return bit;
	}
	
	/**
	 * The local name is scId plus the URL's extension. For example, id "12" and "img/a.png" give
	 * ".../scicons/12.png". The decoded bitmap is appended, or null when there is none, also when
	 * the download fails.
	 */
	private ArrayList<Bitmap> downloadIcons(ArrayList<Bitmap> bitmaps, SubCate sc,String scId, String scIconUrl) throws IOException {
		String url = "http://appstore.example/" + scIconUrl;
		Bitmap bitmap = null;
		try {
			bitmap = convertToBitmap(
					url, 
					"/data/data/com.alvonor.mobile.appstore/scicons/" +
					scId + scIconUrl.substring(scIconUrl.lastIndexOf(".")),
					sc
					);
		} finally {
			// The add sits in finally, so the icon list stays one entry a row even when the
			// download throws.
			bitmaps.add(bitmap);
		}
		return bitmaps;
	}
	
	/** Whether the cached rows hold one of the sub-category scId, matched ignoring case. */
	private static boolean isCached(ArrayList<SubCate> subCateDb, String scId) {
		for (SubCate sc : subCateDb) {
			if (sc.getCateInternal().equalsIgnoreCase(scId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the icon list, one entry a row. A cached file is reused when its stored icon URL still
	 * matches and a file path is recorded; otherwise the icon is downloaded again.
	 */
	private class AsynPic extends AsyncTask<Object, Object, Object>
	{

		@Override
		protected Object doInBackground(Object... params)
		{
			// A fresh list is built each run and assigned to the shared field.
			icons = new ArrayList<Bitmap>();
			// Row 0 is "all categories", which has no icon; row n shows subCateList index n - 1.
			icons.add(null);
			ArrayList<SubCate> subCateDb = mProvider.getDesiredSubCate(loadType);
			for (int i = 0, size = subCateList.size(); i < size; i++) {
				String scId = subCateList.get(i).getCateInternal();
				String scIconUrl = subCateList.get(i).getCateIconUrl();
				// With no cached row for this sub-category, its icon is downloaded.
				if (null == subCateDb || !isCached(subCateDb, scId)) {
					try {
						downloadIcons(icons, subCateList.get(i),scId, scIconUrl);
					} catch (IOException e) {
						Log.e( "AsynData.java", "", e );
					}
					continue;
				}
				
				// Finds the cached row for scId. If its icon URL changed or it has no file path,
				// the icon is downloaded with that cached row, so the provider record gets the new
				// path.
				for (SubCate currSc : subCateDb) {
					if (!currSc.getCateInternal().equalsIgnoreCase(
							scId)) {
						continue;
					}

					if (!currSc.getCateIconUrl().equalsIgnoreCase(
							scIconUrl)
							|| TextUtils.isEmpty(currSc
									.getCateIconFilePath())) {
						try {
							downloadIcons(icons, currSc, scId, scIconUrl);
						} catch (IOException e) {
							Log.e( "AsynData.java", "", e );
						}
						break;
					}

					// cached icon is still current, load it from disk; null when it can't be decoded
					icons.add(BitmapFactory.decodeFile(currSc
							.getCateIconFilePath()));
					break;
				}
			}
			// The icon list is swapped in here; the redraw happens in onPostExecute on the UI
			// thread.
			appItemAdapter.setBitmap(icons);
			
			return null;
		}
		
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			appItemAdapter.notifyDataSetChanged();
		}
	}

	
   public AlertDialog getAlertDialog() {
		return mAlertDialog;
	}

	/**
	 * Reacts only to this task's own alert dialog. The positive button starts a new task with the
	 * same activity, list and type. That new task carries no pending focus.
	 */
	public void onClick(DialogInterface dialog, int which) {
		if (mAlertDialog == dialog) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				new AsynData(mActivity, mTopMainContent).execute(loadType);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			default:
				break;
			}
		}
	}
}
