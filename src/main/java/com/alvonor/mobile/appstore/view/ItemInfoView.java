/*
 * Shows one app as a row inflated from app_list_item and wrapped in this LinearLayout, keeping
 * references to its icon, name, slogan, state text, rating bar, package name and progress unit.
 * The row has two modes: STATE_MODE shows the state text and hides the progress unit, while
 * DIALOG_MODE hides the state and shows the progress unit reset to 0. updateView applies an
 * ItemInfoViewData to the row's parts in one pass, and getDataForm reads part of the row back into
 * a new one. The mode constants are 1 and -1, so negating the mode switches between them.
 */
package com.alvonor.mobile.appstore.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvonor.mobile.appstore.App;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.provider.AppContentProvider;

import java.util.regex.Pattern;

public class ItemInfoView extends LinearLayout {

	private Context mContext;
	RelativeLayout content;
	private ImageView mAppImage;
	private TextView mAppName;
	private TextView mAppSlogan;
	private LinearLayout mAppProgressLayout;
	private TextView mAppState;
	private RatingBar mAppStar;
	private TextView mPackageName;
	/** The downloads text; the row layout shows no downloads, so it is not added to it. */
	private TextView mAppDownloads;

	private Drawable mDefaultDrawable;
	private int mStateDefaultColor;
	private ProgressBar mAppProgressbar;
	private TextView mAppProgressText;

	/**
	 * Starts as STATE_MODE, but the children keep the visibility the layout gives them until
	 * setDisplayMode is first called.
	 */
	private int mMode = STATE_MODE;

	public static final int STATE_MODE = 1;
	public static final int DIALOG_MODE = -1;

	private Drawable drawable;

	public ItemInfoView(Context context) {
		super(context);
		this.mContext = context;
		initialize();
	}

	public ItemInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initialize();
	}

	public Drawable getMyDrawable() {
		return drawable;
	}

	public void setDisplayMode(int mode) {
		// Any value other than the two modes is ignored and leaves the current mode and visibility
		// alone. Choosing DIALOG_MODE again, even when already in it, still resets the progress to
		// 0.
		switch (mode) {
		case DIALOG_MODE:
			mMode = DIALOG_MODE;
			changeDisplayFromMode();
			break;
		case STATE_MODE:
			mMode = STATE_MODE;
			changeDisplayFromMode();
			break;
		default:
			break;
		}
	}

	public int getDisplayMode() {
		return mMode;
	}

	public void swapDisplayMode() {
		mMode = -mMode;
		setDisplayMode(mMode);
	}

	public void resetMode() {
		mMode = STATE_MODE;
		setDisplayMode(mMode);
	}

	public void updateAppImg(Drawable icon) {
		if (icon != null) {
			Drawable d = scaledImage(icon);
			mAppImage.setImageDrawable(d);
		} else {
			mAppImage.setImageDrawable(mDefaultDrawable);
		}
	}

	private Drawable scaledImage(Drawable icon) {
		// Changes and returns the same drawable. 200x100 becomes bounds 50x25, 100x200 becomes
		// 25x50, and a square, or -1x-1 with no intrinsic size, becomes 50x50.
		int w = icon.getIntrinsicWidth();
		int h = icon.getIntrinsicHeight();
		if (w > h) {
			int desireHeight = h * 50 / w;
			icon.setBounds(0, 0, 50, desireHeight);
		} else if (w < h) {
			int desireWidth = w * 50 / h;
			icon.setBounds(0, 0, desireWidth, 50);
		} else {
			icon.setBounds(0, 0, 50, 50);
		}
		return icon;
	}

	public void updateAppName(String name) {
		if (name != null) {
			mAppName.setText(name);
		} else {
			mAppName.setText("default");
		}
	}

	public void updateAppSlogan(String slogan) {
		if (slogan != null) {
			mAppSlogan.setText(slogan);
		} else {
			mAppSlogan.setText("default");
		}
	}

	public static boolean isNumeric(String str) {
		// Matches a whole string made only of digits and dots, so 75, 1.2.3 and the empty string
		// all count.
		Pattern pattern = Pattern.compile("[0-9.]*");
		return pattern.matcher(str).matches();
	}

	public void updateAppState(String state) {
		if (state != null) {
			mAppState.setText(state);
			// A numeric-looking state is shown in bold black and any other state in the default
			// state color. A null state only changes the text and keeps the previous color and
			// style.
			if (isNumeric(state)){
				mAppState.setTextColor(Color.BLACK);
				mAppState.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
			}else {
				mAppState.setTextColor(mStateDefaultColor);
				mAppState.setTypeface(Typeface.DEFAULT,Typeface.NORMAL);
			}
			
		} else {
			mAppState.setText(mContext.getString(R.string.default_item_state_str));
		}
	}

	public void updateAppProgressbar(int progress) {
		int max = mAppProgressbar.getMax();
		// Values outside 0 to max are ignored. The text is a percentage of max: with the max of
		// 100 from resetProgressUnit, 37 shows 37%, and with a max of 200, 50 would show 25%.
		if (progress >= 0 && progress <= max) {
			mAppProgressbar.setProgress(progress);
			mAppProgressText.setText(new StringBuilder().append(progress * 100 / max).append("%").toString());
		}
	}

	public void updateRatingStar(int num, float rating) {
		// Zero stars hides the bar but keeps its space, since an INVISIBLE view still takes part
		// in layout.
		if (num == 0) {
			mAppStar.setNumStars(num);
			mAppStar.setRating(0f);
			mAppStar.setVisibility(View.INVISIBLE);
		} else {
			mAppStar.setNumStars(num);
			mAppStar.setRating(rating);
			mAppStar.setVisibility(View.VISIBLE);
		}
	}

	public void updateRatingStarByRating(float rating) {
		// The star count is the whole part of the rating: 3.7 gives 3 stars with 3.7 filled.
		int num = (int) Math.floor(rating);
		updateRatingStar(num, rating);
	}

	public void updateAppPackageName(String packageName) {
		if (packageName != null) {
			mPackageName.setText(packageName);
		}
	}

	public void updateView(ItemInfoViewData content) {

		// The mode is applied first because DIALOG_MODE resets the progress to 0; the progress set
		// at the end then survives. A mode of 0, the default in a new data object, leaves the mode
		// as it was.
		setDisplayMode(content.mode);

		updateAppImg(content.img);
		updateAppName(content.name);
		updateAppSlogan(content.slogan);

		updateAppState(content.state);

		// When starNums is not above the rating's whole part, the count comes from the rating.
		// starNums 0 with rating 4.2 gives 4 stars, starNums 5 with rating 3.5 keeps 5 stars with
		// 3.5 filled, and 0 with 0.5 hides the bar.
		if (content.starNums <= (int) content.rating) {
			updateRatingStarByRating(content.rating);
		} else {
			updateRatingStar(content.starNums, content.rating);
		}
		updateAppPackageName(content.packageName);
		mAppDownloads.setText(content.downloads);
		updateAppProgressbar(content.progress);

		if (content.isSelected) {
			this.content.setSelected(true);
		} else {
			this.content.setSelected(false);
		}
	}

	public ItemInfoViewData getDataForm() {
		// Copies icon, name, progress, rating, star count, state, package name and slogan; mode,
		// selection, downloads and the id fields stay at their defaults.
		ItemInfoViewData data = new ItemInfoViewData();
		data.img = mAppImage.getDrawable();
		data.name = mAppName.getText().toString();
		data.progress = mAppProgressbar.getProgress();
		data.rating = mAppStar.getRating();
		data.starNums = mAppStar.getNumStars();
		data.state = mAppState.getText().toString();
		data.packageName = mPackageName.getText().toString();
		data.slogan = mAppSlogan.getText().toString();
		return data;
	}

	public static final class ItemInfoViewData {

		public byte[] iconBytes;
		public String pid;
		public String imgUrl;
		public int dbId;
		public Drawable img;
		public String name;
		public String slogan;
		public String state;
		public String packageName;
		public int progress;
		public int starNums;
		public int mode;
		public float rating;
		public boolean isSelected;
		public String versionName;
		public String downloads;

		public ItemInfoViewData() {

		}

		/**
		 * Copies fields one by one and shares the same Drawable object. iconBytes, versionName and
		 * downloads are not copied and stay null.
		 */
		public ItemInfoViewData(ItemInfoViewData data) {
			this.img = data.img;
			this.name = data.name;
			this.slogan = data.slogan;
			this.state = data.state;
			this.progress = data.progress;
			this.starNums = data.starNums;
			this.rating = data.rating;
			this.mode = data.mode;
			this.dbId = data.dbId;
			this.imgUrl = data.imgUrl;
			this.pid = data.pid;
			this.isSelected = data.isSelected;
			this.packageName = data.packageName;
		}

		/**
		 * Fills only name, slogan, rating, state and mode; the state text comes from
		 * GeneralUtil.getDownloadStateDesc, and the other fields keep their values.
		 */
		public void fillFromAppEntity(Context context,AppContentProvider contentProvider, App entity) {

			this.name = entity.getName();
			this.slogan = entity.getSlogan();
			this.rating = entity.getRate();
			this.state= GeneralUtil.getDownloadStateDesc(context, contentProvider, entity);
			this.mode = STATE_MODE;
		}

	}

	public ImageView getMAppImage() {
		return mAppImage;
	}

	public TextView getMAppName() {
		return mAppName;
	}

	public TextView getMAppPackageName() {
		return mPackageName;
	}

	public TextView getMAppState() {
		return mAppState;
	}

	public TextView getMAppSlogan() {
		return mAppSlogan;
	}

	public LinearLayout getMAppProgressLayout() {
		return mAppProgressLayout;
	}

	public RatingBar getMAppStar() {
		return mAppStar;
	}

	public TextView getMAppDownloads() {
		return mAppDownloads;
	}

	private void initialize() {

		content = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.app_list_item, null);

		content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// The later call wins, so the row's height is the top_item_info_view_height dimension
		// rather than its content height.
		content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,mContext.getResources()
				.getDimensionPixelSize(R.dimen.top_item_info_view_height)));

		mAppImage = (ImageView) content.findViewById(R.id.app_image);
		mAppName = (TextView) content.findViewById(R.id.app_name);
		mPackageName = (TextView) content.findViewById(R.id.app_packagename);
		mAppState = (TextView) content.findViewById(R.id.app_state);
		mAppSlogan = (TextView) content.findViewById(R.id.app_url);
		mAppProgressLayout = (LinearLayout) content.findViewById(R.id.progress_unit);
		mAppStar = (RatingBar) content.findViewById(R.id.app_star);
		mAppProgressbar = (ProgressBar) mAppProgressLayout.findViewById(R.id.download_progressbar);
		mAppProgressText = (TextView) mAppProgressLayout.findViewById(R.id.daowload_progress_text);
		mAppDownloads = new TextView(mContext);
		// Sets max to 100, so the percentage updateAppProgressbar shows equals the raw progress.
		resetProgressUnit();

		// The default icon goes through the same 50-pixel bound scaling as loaded icons.
		mDefaultDrawable = scaledImage(mContext.getResources().getDrawable(R.drawable.default_icon));
		mStateDefaultColor = mContext.getResources().getColor(R.color.app_state_text_color);
		
		addView(content);
	}

	private void changeDisplayFromMode() {
		switch (mMode) {
		case STATE_MODE:
			mAppProgressLayout.setVisibility(View.GONE);
			mAppState.setVisibility(View.VISIBLE);
			break;
		case DIALOG_MODE:
			resetProgressUnit();
			mAppState.setVisibility(View.GONE);
			mAppProgressLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	private void resetProgressUnit() {
		mAppProgressbar.setMax(100);
		mAppProgressbar.setProgress(0);
		mAppProgressText.setText("0%");
	}
}
