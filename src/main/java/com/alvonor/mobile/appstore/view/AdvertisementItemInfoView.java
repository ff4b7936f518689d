/*
 * A LinearLayout that inflates the advertisement_item layout, adds it as its only child, and keeps
 * references to its image and text views. updateView takes an AdvertisementInfoViewNewData holder
 * and passes its image to updateAppImg, which falls back to a default drawable on null, and its
 * package name to the text view.
 */
package com.alvonor.mobile.appstore.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvonor.mobile.appstore.R;

/**
 * 自定义view，包含一个图片和一个文字，主要用于广告中图片的显示
 */
public class AdvertisementItemInfoView extends LinearLayout{
	
	/**
	 * Plain data holder; the copy constructor copies the three references, so the drawable is
	 * shared rather than duplicated.
	 */
	public static final class AdvertisementInfoViewNewData
	{
		public Drawable img;
		public String imgUrl;
		public String packageName;
		
		public AdvertisementInfoViewNewData()
		{
			
		}
		
		public AdvertisementInfoViewNewData(AdvertisementInfoViewNewData other)
		{
			img = other.img;
			imgUrl = other.imgUrl;
			packageName = other.packageName;
		}
	}
	
	private Context mContext;
	private ImageView imageView;
	private TextView mTextView;
	private Drawable mDefaultDrawable;
	private String market_packageName;

	public AdvertisementItemInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initialize();
	}
	
	
	public AdvertisementItemInfoView(Context context) {
		super(context);
		mContext = context;
		initialize();
	}

	@SuppressWarnings("deprecation")
	private void initialize(){
		
	 // Inflated with a null parent and then added, so the layout's root sits nested inside this
	 // view.
	 LinearLayout content = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.advertisement_item, null);
	 mTextView = (TextView)content.findViewById(R.id.packagename);
	 imageView = (ImageView)content.findViewById(R.id.adver_image);
	 imageView.setAdjustViewBounds(true);
	 // Loaded once per view and reused every time updateAppImg receives null.
	 mDefaultDrawable = mContext.getResources().getDrawable(R.drawable.advertisement_default_icon);
	 addView(content);
     
	}

	public void updateAppImg(Drawable icon){
		if(icon!=null){
			imageView.setImageDrawable(icon);
		}else{
			imageView.setImageDrawable(mDefaultDrawable);
		}
		
	}
	
	public void updateAppPackageName(String pName){
		// The condition is true only when pName is null, which clears the text; any other value,
		// the empty string included, is shown as given.
		if (!"".equals(pName) && (null == pName)) {
			mTextView.setText("");
		}else {
			
			mTextView.setText(pName);
		}
	}

	public void updateView(AdvertisementInfoViewNewData data)
	{
		// imgUrl is not read here; only the drawable and the package name reach the view.
		updateAppImg(data.img);
		updateAppPackageName(data.packageName);
	}

}
