/*
 * Feeds an advertisement gallery: getView builds or reuses AdvertisementItemInfoView instances and
 * fills them through updateView. When the list is null or empty, every position shows a single
 * default-image entry; otherwise positions wrap around the list. getDatas returns that same list,
 * creating it if null. Callers therefore fill it in place, and the adapter shows the new contents
 * on the next getView.
 */
package com.alvonor.mobile.appstore.view.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.view.AdvertisementItemInfoView;
import com.alvonor.mobile.appstore.view.AdvertisementItemInfoView.AdvertisementInfoViewNewData;

import java.util.ArrayList;

/**
 * 广告GalleryView对应的适配器类
 */
public class AdvertisementAdapter extends BaseAdapter{
	private Context mContext;
	/**
	 * Supplied by the caller and shared by reference through getDatas.
	 */
	private ArrayList<AdvertisementInfoViewNewData> mArrayList;
	// default image shown when no data has been loaded
	private ArrayList<AdvertisementInfoViewNewData> imageList;

	public AdvertisementAdapter(Context context, ArrayList<AdvertisementInfoViewNewData> arrayList){
		this.mContext=context;
		this.mArrayList=arrayList;
		// Holds exactly one entry, which has only its image set, so its null package name leaves
		// the text empty.
		imageList = new ArrayList<AdvertisementInfoViewNewData>();
        AdvertisementInfoViewNewData defaultData = new AdvertisementInfoViewNewData();
        defaultData.img = context.getResources().getDrawable(R.drawable.advertisement_default_icon);
        imageList.add(defaultData);
	}
	/**
	 * 获取当前已经下载完成的系列广告图片
	 */
	public  ArrayList<AdvertisementInfoViewNewData> getDatas() {
		
		if (null == mArrayList) {
			mArrayList = new ArrayList<AdvertisementInfoViewNewData>();
			
		}
		
		return mArrayList;
    }
	@Override
	public int getCount() {
		// Reports an effectively endless count so the gallery scrolls without end, and getView
		// maps each position back into the list.
		return Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return null==mArrayList?imageList.get(position):mArrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Both branches return the position itself.
		return null==mArrayList?position:position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		try {
			
			
			if (null==mArrayList || mArrayList.isEmpty()) {
				AdvertisementInfoViewNewData currData = imageList.get(0);
				// A new item view is created only when nothing is recycled; otherwise the recycled
				// view is cast to AdvertisementItemInfoView and refilled.
				if (null == convertView) {
					AdvertisementItemInfoView gridItemInfoView = new  AdvertisementItemInfoView(mContext);
					gridItemInfoView.updateView(currData);
					convertView = gridItemInfoView;
				}else {
					((AdvertisementItemInfoView)convertView).updateView(currData);
				}
			}else {
				
			    // Wraps the position into the list; for example, with three ads, position 7 maps
			    // to index 1.
			    AdvertisementInfoViewNewData currData = mArrayList.get(position%mArrayList.size()); 
	            if (null == convertView) {
	                    AdvertisementItemInfoView gridItemInfoView = new  AdvertisementItemInfoView(mContext);
	                    gridItemInfoView.updateView(currData);
	                    convertView = gridItemInfoView;
	            }else {
	                    ((AdvertisementItemInfoView)convertView).updateView(currData);
	            }
			}
			
		} catch (Exception e) {
			// On any exception the trace is printed and a collection is requested. convertView is
			// then returned as it stood, which is null if the failure came before a view was
			// created.
			e.printStackTrace();
			System.gc();
		}

		
		return convertView;
	}


}
