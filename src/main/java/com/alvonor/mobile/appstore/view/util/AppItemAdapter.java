/*
 * Shows list rows that pair an icon with a text label, both read by position from two parallel
 * lists. The row count follows the longer list, so a row past the end of one list shows only what
 * the other holds. setBitmap and setText swap in a new list without redrawing the list view, so
 * the caller must notify the adapter afterwards.
 */
package com.alvonor.mobile.appstore.view.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;

import java.util.ArrayList;

public class AppItemAdapter extends BaseAdapter
{
	private Context mContext;
	private LayoutInflater aInflater;
	private ArrayList<Bitmap> aBitmap;
	private ArrayList<CharSequence> aText;
	
	/**
	 * A null list is replaced with an empty one, so the constructor never leaves either list null.
	 */
	public AppItemAdapter(Context context, ArrayList<Bitmap> bitmap, ArrayList<CharSequence> text) 
	{
	      aInflater = LayoutInflater.from(context);
	      
	      if(bitmap != null)
	    	  aBitmap = bitmap;
	      else
	    	  aBitmap = new ArrayList<Bitmap>();
	      
	      if(text != null)
	    	  aText = text;
	      else
	    	  aText = new ArrayList<CharSequence>();
	      
	      mContext = context;
	}

	@Override
	public int getCount() 
	{
		// Takes the larger of the two sizes. For example, 5 labels and 1 icon give 5 rows, and
		// rows 1 to 4 get text only.
		return aText.size() <= aBitmap.size() ? aBitmap.size() : aText.size();
	}

	@Override
	public Object getItem(int position) 
	{
		// No data object is kept per row, so the position itself stands in as the item.
		return position;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		 try	{
				ViewHolder holder = null;
				// A new row is inflated only when there is no recycled one. Its child views are
				// cached in a ViewHolder stored in the tag, so a recycled row skips findViewById.
				if ( convertView == null )
				{
					convertView = aInflater.inflate(R.layout.app_item_view, null);
					holder = new ViewHolder();
					holder.icon = (ImageView) convertView.findViewById(R.id.app_item_img);
					holder.text = (TextView) convertView.findViewById(R.id.app_item_txt);
					convertView.setTag( holder );
				}
				else {
					holder = (ViewHolder) convertView.getTag();
				}

				// With no icon loaded for this row yet, the image view is left as it is and the row
				// shows text only.
				if(position < aBitmap.size())
				{
					holder.icon.setImageBitmap(aBitmap.get(position));
				}
				
				// A row past the end of the label list keeps whatever text its view already had.
				if(position < aText.size())
				{
					holder.text.setText(aText.get(position));
				}
			} catch(OutOfMemoryError  oom) {
				oom.printStackTrace();
				System.gc();
				GeneralUtil.showOutMemoryDlg(mContext);
				return null;
			}
			return convertView;
	}
	
	/**
	 * Stores the given list as is; unlike the constructor, null is not replaced here.
	 */
	public void setBitmap(ArrayList<Bitmap> aBitmap) {
		this.aBitmap = aBitmap;
	}

	public void setText(ArrayList<CharSequence> aText) {
		this.aText = aText;
	}

	/**
	 * Holds the row's image and text views, so they are looked up once per inflated row.
	 */
	static class ViewHolder {
        ImageView icon;
        TextView text;
}
}
