/*
 * Shows a list of ItemInfoViewData with one ItemInfoView per row, refilled through updateView.
 * With no data list set, the adapter reports zero rows, and getItem and getItemId return null and
 * 0.
 */
package com.alvonor.mobile.appstore.view.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.view.ItemInfoView;
import com.alvonor.mobile.appstore.view.ItemInfoView.ItemInfoViewData;

import java.util.ArrayList;

public class AppListAdapter extends BaseAdapter 
{
	private Context mContext;
	
	private ArrayList<ItemInfoViewData> mDatas;
	
	public AppListAdapter(Context context)
	{
		mContext = context;
	}

	/**
	 * Keeps the caller's list by reference, so later changes to it show up on the next redraw.
	 */
	public AppListAdapter(Context context, ArrayList<ItemInfoViewData> datas)
	{
		mContext = context;
		mDatas = datas;
	}
	
	public ArrayList<ItemInfoViewData> getDatas() {
		return mDatas;
	}

	/**
	 * Does not call notifyDataSetChanged; the caller has to trigger the redraw.
	 */
	public void setDatas(ArrayList<ItemInfoViewData> datas) {
		mDatas = datas;
	}

	@Override
	public int getCount() 
	{
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mDatas == null ? null : mDatas.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return mDatas == null ? 0 : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		try 
		{
			if(mDatas == null)
			{
				return null;
			}
			
			ItemInfoViewData currData = mDatas.get(position);
			// A fresh ItemInfoView is built only when there is no recycled view. A recycled view
			// is cast to ItemInfoView, so every row this list shows must come from this adapter.
			if(convertView == null)
			{
				ItemInfoView infoView = new ItemInfoView(mContext);
				infoView.updateView(currData);
				convertView = infoView;
			}
			else
			{
				((ItemInfoView)convertView).updateView(currData);
			}
		} 
		catch(OutOfMemoryError  oom) {
			oom.printStackTrace();
			System.gc();
			GeneralUtil.showOutMemoryDlg(mContext);
		}
		return convertView;
	}
}
