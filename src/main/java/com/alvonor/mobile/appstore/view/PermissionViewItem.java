/*
 * Builds one row of a permission list: an image and two text fields inflated from a layout and
 * wrapped in this LinearLayout. Both constructors run the same inflation. After that, callers pick
 * a text field by the PM_TEXT_11 or PM_TEXT_12 constant and set its text, color or size, or they
 * style the image and the row background.
 */
package com.alvonor.mobile.appstore.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvonor.mobile.appstore.R;

public class PermissionViewItem extends LinearLayout {

	private TextView pm_text_11;
	private TextView pm_text_12;
	
	private Context mContext;
	private RelativeLayout permission_view_item;
	private ImageView pm_image1;
	/**
	 * Selectors for the three text setters; any other value makes those setters do nothing.
	 */
	public static final int PM_TEXT_11 = 1;   
	public static final int PM_TEXT_12 = 2;
	
	public PermissionViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initialize();
	}
	
	public PermissionViewItem(Context context) {
		super(context);
		mContext = context;
		initialize();
	}
	
	private void initialize() {
		// Inflated with no parent, so the root gets the FILL_PARENT params set below. The view
		// with id permission_view_item is what joins this layout, and the image and both text
		// fields are looked up in the same inflated tree, so they must be inside it.
		RelativeLayout relativeLayout = (RelativeLayout)LayoutInflater.
				from(mContext).inflate(R.layout.permission_view_item, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.FILL_PARENT);
		relativeLayout.setLayoutParams(params);
		permission_view_item = (RelativeLayout)relativeLayout.findViewById(
					R.id.permission_view_item);
		addView(permission_view_item);
		
		pm_image1 = (ImageView)relativeLayout.findViewById(R.id.pm_image1);
		pm_text_11 = (TextView)relativeLayout.findViewById(R.id.pm_text_11);
		pm_text_12 = (TextView)relativeLayout.findViewById(R.id.pm_text_12);
	}
	
	public void setRelativeLayoutBackgroundColor(int color) {
	    permission_view_item.setBackgroundColor(color);   
	}
	
	/**
	 * Index 1 writes the first text field and 2 the second; for example setText(3, "x") changes
	 * nothing.
	 */
	public void setText(int index, CharSequence text) {
		switch(index) {

		case PM_TEXT_11:
			pm_text_11.setText(text);
			break;		

		case PM_TEXT_12:
			pm_text_12.setText(text);
			break;		


		default:
			break;
		}
	}
	

	public void setTextColors(int index, int colors) {
		switch(index) {

		case PM_TEXT_11:
			pm_text_11.setTextColor(colors);
			break;		

		case PM_TEXT_12:
			pm_text_12.setTextColor(colors);
			break;		

		default:
			break;
		}
	}
	
	public void setTextSize(int index, int size) {
		switch(index) {

		case PM_TEXT_11:
			// TextView.setTextSize(float) reads the value as scaled pixels, so a size of 14 gives
			// 14 sp.
			pm_text_11.setTextSize(size);
			break;		

		case PM_TEXT_12:
			pm_text_12.setTextSize(size);
			break;		

		default:
			break;
		}
	}
	
	public void setImageBackgroundColor(int color) {
		pm_image1.setBackgroundColor(color);
	}
	
	public void setImageBackgroundResource(int resid) {
		pm_image1.setBackgroundResource(resid);
	}
	
	public void setImageBackgroundDrawable(Drawable d) {
		pm_image1.setBackgroundDrawable(d);
	}
}
