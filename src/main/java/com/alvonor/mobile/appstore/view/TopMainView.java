/*
 * Builds a horizontally scrolling top navigation strip: each fixed text item opens one activity,
 * and callers can insert extra views into it. Construction resets the added-item counter and
 * inflates the strip into this view; setOrientationLayout() repeats that and marks again the item
 * last passed to setItemActing. A click does nothing when the hosting context already is that
 * item's activity. Otherwise most items record the target name with ActivitysStackUtil before
 * starting it, while search opens the search dialog and ranking starts without recording. Touches
 * on the scroll view swap the left and right arrow images between dot and solid forms by scroll
 * position.
 */
package com.alvonor.mobile.appstore.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvonor.mobile.appstore.ActivitysStackUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.activity.BusinessActivity;
import com.alvonor.mobile.appstore.activity.FunActivity;
import com.alvonor.mobile.appstore.activity.GameActivity;
import com.alvonor.mobile.appstore.activity.GeneralToolsActivity;
import com.alvonor.mobile.appstore.activity.MainActivity;
import com.alvonor.mobile.appstore.activity.MyLockerActivity;
import com.alvonor.mobile.appstore.activity.RankingActivity;
import com.alvonor.mobile.appstore.activity.SearchActivity;

public class TopMainView extends LinearLayout implements View.OnTouchListener {
	private Context mContext;
	private LayoutInflater mInflater;
	private TextView appItem;
	private TextView gameItem;
	private TextView hotItem;
	private TextView searchItem;
	private TextView rankingItem;
	private TextView themeItem;
	private TextView businessItem;
	private TextView downloadItem;
	private LinearLayout mContent;
	private HorizontalScrollView mScrollView;
	private ImageView leftImageView;
	private ImageView rightImageView;
	private Drawable[] leftArrows;
	private Drawable[] rightArrows;
	private ActivitysStackUtil activitysStackUtil;
	/**
	 * Position in mContent of the last view added through addItemTo, or -1 when none; getItemNum
	 * and the range checks rely on it.
	 */
	private int childIndex;
	/**
	 * Index constant last passed to setItemActing, kept so a rebuild can mark the same item; -1
	 * matches no case, so nothing is marked.
	 */
	private int actingIndex = -1;
	/**
	 * Selectors for setItemActing and requestItemFocused; they name the fixed items, not their
	 * positions in mContent.
	 */
	public static final int APP_INDEX = 0;
	public static final int GAME_INDEX = 1;
	public static final int HOT_INDEX = 2;
	public static final int THEME_INDEX = 3;
	public static final int BUSINESS_INDEX = 4;
	public static final int DOWNLOAD_INDEX = 5;
	public static final int RANKING_INDEX = 6;


	public TopMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		setOrientationLayout(mContext.getResources().getConfiguration().orientation);
	}

	public TopMainView(Context context) {
		super(context);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		setOrientationLayout(mContext.getResources().getConfiguration().orientation);
	}
	
	private void setOrientationLayout (int orienMode) {
		// Reset before inflating, so the first addItemTo after any build inserts at position 0.
		childIndex = -1;
		initialize();
	}
	
	public void setOrientationLayout () {
		// The strip is built anew, so the views that addItemTo added go with the old one; the
		// marked item is marked again.
		removeAllViews();
		setOrientationLayout(mContext.getResources().getConfiguration().orientation);
		setItemActing(actingIndex);
	}
	
	
	public void addItemTo (View view) {
		// Each added view goes to the next position (the first at 0, the second at 1), ahead of
		// any children the layout already put in mContent.
		childIndex++;
		// 70 px wide.
		view.setLayoutParams(new LayoutParams(70, LayoutParams.WRAP_CONTENT));
		mContent.addView(view, childIndex);
	}
	
	public void removeItem (int index) {
		// Only the added items, positions 0 to childIndex, are removable; anything past them is
		// ignored.
		if (index >= 0 && index <= childIndex) {
			// Later views shift down one: with three added (childIndex 2), removing 0 leaves the
			// old 1 and 2 at 0 and 1 and childIndex at 1.
			mContent.removeViewAt(index);
			childIndex--;
		}
	}
	
	public int getItemNum () {
		return childIndex + 1;
	}
	
	
	public View getItemFrom (int index) {
		// Returns null for any position past the added items.
		return (index >= 0 && index <= childIndex) ? mContent.getChildAt(index) : null;
	}
	
	
	private void initialize () {
		// Horizontal padding comes in pixels from a dimension resource; vertical padding is a
		// fixed 10 px.
		final int PADDING_LR = mContext.getResources().getDimensionPixelSize(R.dimen.top_main_view_padding_lr);
		setPadding(PADDING_LR, 10, PADDING_LR, 10);
		setBackgroundResource(R.drawable.top_main_view_bk);
		
		// Attaching to this view makes inflate return this view itself, so the lookups below
		// search the whole strip.
		View main = mInflater.inflate(R.layout.top_main_view, this, true);
		
		mScrollView = (HorizontalScrollView) main.findViewById(R.id.top_main_scroll);
		mScrollView.setSmoothScrollingEnabled(true);
		mScrollView.setOnTouchListener(this);
		
		mContent = (LinearLayout) main.findViewById(R.id.content);
		
		// init view
		initItems(main);
		
		// init event of view
		initListeners();
		
		// instance activity monitor
		activitysStackUtil = ActivitysStackUtil.getInstance();
		
		// Index 0 of each pair holds the dot drawable and index 1 the solid one; onTouch picks
		// between them.
		leftArrows = new Drawable[] {mContext.getResources().getDrawable(R.drawable.arrow_left_dot), 
				mContext.getResources().getDrawable(R.drawable.arrow_left_solid)};
		
		rightArrows = new Drawable[] {mContext.getResources().getDrawable(R.drawable.arrow_right_dot),
				mContext.getResources().getDrawable(R.drawable.arrow_right_solid)};
	}
	
	// initial view of the item
	private void initItems (View view) {
		// items
		appItem = (TextView) view.findViewById(R.id.app_item);
		gameItem = (TextView) view.findViewById(R.id.game_item);
		hotItem = (TextView) view.findViewById(R.id.hot_item);
		themeItem = (TextView) view.findViewById(R.id.theme_item);
		businessItem = (TextView) view.findViewById(R.id.business_item);
		downloadItem = (TextView) view.findViewById(R.id.download_item);
		searchItem = (TextView) findViewById(R.id.search_item);
		rankingItem = (TextView) view.findViewById(R.id.ranking_item);
		
		// image views
		leftImageView = (ImageView) view.findViewById(R.id.image_view_left_arrow);;
		rightImageView = (ImageView) view.findViewById(R.id.image_view_right_arrow);
	}
	
	private void initListeners () {
		appItem.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Skipped when the host already is this activity, so tapping the current section
				// starts nothing; the same check guards every item below.
				if ( !(mContext instanceof GeneralToolsActivity)) {
					// The name is recorded with ActivitysStackUtil before the intent is started.
					activitysStackUtil.startActivity("GENERAL_TOOLS_ACTIVITY");
					final Intent intent = new Intent(mContext, GeneralToolsActivity.class);
					mContext.startActivity(intent);
				}
			}			
		});
		
		gameItem.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ( !(mContext instanceof GameActivity)) {
					activitysStackUtil.startActivity("GAME_ACTIVITY");
					final Intent intent = new Intent(mContext, GameActivity.class);
					mContext.startActivity(intent);
				}
			}			
		});
		
		hotItem.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ( !(mContext instanceof MainActivity)) {
					activitysStackUtil.startActivity("MAIN_ACTIVITY");
					final Intent intent = new Intent(mContext, MainActivity.class);
					mContext.startActivity(intent);
				}
			}
		});
		
		themeItem.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ( !(mContext instanceof FunActivity)) {
					activitysStackUtil.startActivity("FUN_ACTIVITY");
					final Intent intent = new Intent(mContext, FunActivity.class);
					mContext.startActivity(intent);
				}
			}
		});
		
		downloadItem.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ( !(mContext instanceof MyLockerActivity)) {
					activitysStackUtil.startActivity("MY_LOCKER_ACTIVITY");
					final Intent intent = new Intent(mContext, MyLockerActivity.class);
					mContext.startActivity(intent);
				}
			}			
		});
		
		businessItem.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ( !(mContext instanceof BusinessActivity)) {
					activitysStackUtil.startActivity("BUSINESS_ACTIVITY");
					final Intent intent = new Intent(mContext, BusinessActivity.class);
					mContext.startActivity(intent);
				}
			}			
		});
		searchItem.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ( !(mContext instanceof SearchActivity)) {
					// Opens the application's search dialog from the host with an empty query and
					// this bundle as app data, rather than starting SearchActivity; the cast
					// requires the context to be an Activity.
					Bundle appDataBundle = new Bundle();
					appDataBundle.putString("welcome", "sampleuser");
					((Activity)mContext).startSearch("", true, appDataBundle, false); 
				}
			}					
		});
		
		rankingItem.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if ( !(mContext instanceof RankingActivity)) {
					// Unlike the items above, ranking is started without being recorded in
					// ActivitysStackUtil.
					Intent intent = new Intent(mContext, RankingActivity.class);
					mContext.startActivity(intent);
				}
				
			}
		});
	}
	
	/**
	 * Scrolls to the item of the index constant and marks it focused, wherever addItemTo has put
	 * it in mContent. Other items' backgrounds are left unchanged.
	 */
	public void setItemActing (int index) {
		// Stored before the switch, so an unknown index is kept too and marks nothing on a later
		// rebuild.
		actingIndex = index;
		switch (index) {
			case APP_INDEX:
				// Asks the scroll view to bring this item into view.
				mScrollView.requestChildFocus(mContent, appItem);
				appItem.setBackgroundResource(R.drawable.top_main_item_focus_bk);
				break;
				
			case GAME_INDEX:
				mScrollView.requestChildFocus(mContent, gameItem);
				gameItem.setBackgroundResource(R.drawable.top_main_item_focus_bk);
				break;
				
			case HOT_INDEX:
				mScrollView.requestChildFocus(mContent, hotItem);
				hotItem.setBackgroundResource(R.drawable.top_main_item_focus_bk);
				break;
				
			case THEME_INDEX:
				mScrollView.requestChildFocus(mContent, themeItem);
				themeItem.setBackgroundResource(R.drawable.top_main_item_focus_bk);
				break;
				
			case BUSINESS_INDEX:
				mScrollView.requestChildFocus(mContent, businessItem);
				businessItem.setBackgroundResource(R.drawable.top_main_item_focus_bk);
				break;
				
			case DOWNLOAD_INDEX:
				mScrollView.requestChildFocus(mContent, downloadItem);
				downloadItem.setBackgroundResource(R.drawable.top_main_item_focus_bk);
				break;
				
			case RANKING_INDEX:
				mScrollView.requestChildFocus(mContent, rankingItem);
				rankingItem.setBackgroundResource(R.drawable.top_main_item_focus_bk);
				break;
				
			default:
				break;
		}
	}
	
	public void requestItemFocused (int index) {
		switch (index) {
		case APP_INDEX:
			// Moves input focus only; unlike setItemActing it neither changes the background nor
			// stores the index.
			appItem.requestFocus();
			break;
		case GAME_INDEX:
			gameItem.requestFocus();
			break;
		case HOT_INDEX:
			hotItem.requestFocus();
			break;
		case THEME_INDEX:
			themeItem.requestFocus();
			break;
			
		case BUSINESS_INDEX:
			businessItem.requestFocus();
			break;
		case DOWNLOAD_INDEX:
			downloadItem.requestFocus();
			break;
		case RANKING_INDEX:
			rankingItem.requestFocus();
			break;
		default:
			break;
		}
	}
	
	
	// Switches the left/right arrow indicators according to the scroll position
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mScrollView == v) {
			int scrollX = mScrollView.getScrollX();
			
			// By default the right arrow turns to dots once scrolling passes the view width minus
			// 25 px; a 300 px wide view gives 275.
			int  hiddenThreshold = mScrollView.getWidth() - 25;
			
			// in landscape the threshold depends on the scroll view width
			if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// In landscape a fixed threshold per width band replaces that; for example, a 500
				// px view scrolled to 90 passes 83, so the right arrow shows dots and the left one
				// is solid.
				if (mScrollView.getWidth() >= 438) {
					hiddenThreshold = 83;
				} else if (mScrollView.getWidth() >= 247) {
					hiddenThreshold = 112;
				} else {
					hiddenThreshold = 147;
				}
			}
			
			// Within the first 25 px of scroll the left arrow shows dots; past that it is solid.
			if (scrollX < 25) {
				leftImageView.setImageDrawable(leftArrows[0]);
			} else  {
				leftImageView.setImageDrawable(leftArrows[1]);
			}
			
			if (scrollX > hiddenThreshold) {
				rightImageView.setImageDrawable(rightArrows[0]);
			} else  {
				rightImageView.setImageDrawable(rightArrows[1]);
			}
		}
		
		// Returning false leaves the event unconsumed, so the scroll view still scrolls on the
		// same touch.
		return false;
	}
}
