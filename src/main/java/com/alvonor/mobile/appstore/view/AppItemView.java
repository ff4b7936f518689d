/*
 * Shows one app entry as an icon with a single-line label, inflated from a layout and added as
 * this view's only child. Each constructor inflates at once, so the icon and text setters can be
 * called right after construction.
 */
package com.alvonor.mobile.appstore.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvonor.mobile.appstore.R;

public class AppItemView extends LinearLayout {

	private Context mContext;
	private ImageView img;
	private TextView txt;

	public AppItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
        initialize();
	}

	public AppItemView(Context context) {
		super(context);
		mContext = context;
        initialize();
	}

	private void initialize() {
		// Inflated without a parent, so the layout root's own layout parameters are not applied;
		// the next lines set full width and wrapped height instead.
		LinearLayout content = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.app_item_view, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		content.setLayoutParams(params);
		
		img = (ImageView)content.findViewById(R.id.app_item_img);
		txt = (TextView)content.findViewById(R.id.app_item_txt);
		txt.setSingleLine();
		// Caps marquee scrolling at three repeats; this has effect only if the text is ellipsized
		// as a marquee.
		txt.setMarqueeRepeatLimit(3);
		addView(content);
	}
	
	/**
	 * Both arguments are resource ids: iconRes a drawable and txtRes a string; the String overload
	 * below takes the label text directly.
	 */
	public void setParams(int iconRes,int txtRes){
		img.setImageResource(iconRes);
		txt.setText(txtRes);
	}
	
	public void setParams(int iconRes,String txtRes){
		img.setImageResource(iconRes);
		txt.setText(txtRes);
	}
	
	public void setImgSrcBit(Bitmap icon) {
		img.setImageBitmap(icon);
	}
	
	public void setImgSrcDrawable(Drawable icon) {
		img.setImageDrawable(icon);
	}
	
	public void setImgSrcInt(int icon) {
		img.setImageResource(icon);
	}
	
	public void setText(String txtRes) {
		txt.setText(txtRes);
	}
}
