/*
 * Wraps a TabActivity's TabHost and TabWidget to add tabs under generated tags and to restyle
 * their indicators. Tags are "_my_spec_" plus a counter that clearTabs resets. The first call to
 * setTabSpecBackground or setTabImage collects the indicator views present at that moment: it
 * hides their icons, restyles their titles and pulls the content frame up. Later calls reuse that
 * collection until clearTabs, so tabs should be added before styling.
 */
package com.alvonor.mobile.appstore.view.util;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;

public class TabHostRebuilder {

	private TabActivity mActivity;
	private TabHost mHost;
	private TabWidget mWidget;
	private FrameLayout mTabcontent;
	private final String SPEC_NAME_HEADER = "_my_spec_";
	private int specIndex = 0;
	private int mNum;
	private boolean isPrepared = false;
	private ArrayList<RelativeLayout> tabHolders;
	
	/**
	 * init looks up the host, widget and content frame once, so the activity's tab layout must
	 * already be set when this runs.
	 */
	public TabHostRebuilder(TabActivity activity) {
		mActivity = activity;
		tabHolders = new ArrayList<RelativeLayout>();
		init();
	}
	
	public TabSpec addTab(int tabNameResid, int contentResid) {
		return addTab(mActivity.getString(tabNameResid), contentResid);
	}
	
	public TabSpec addTab(String tabName, int contentResid) {
		TabSpec spec = null;
		try {
			// The counter advances even if a later step throws. For example, the third tab after a
			// clear gets "_my_spec_2".
			spec = mHost.newTabSpec(SPEC_NAME_HEADER + specIndex++);
			spec.setIndicator(tabName);
			spec.setContent(contentResid);
			mHost.addTab(spec);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return spec;
	}
	
	public TabSpec addTab(int tabNameResid, Intent content) {
		return addTab(mActivity.getString(tabNameResid), content);
	}
	
	public TabSpec addTab(String tabName, Intent content) {
		TabSpec spec = null;
		try {
			spec = mHost.newTabSpec(SPEC_NAME_HEADER + specIndex++);
			spec.setIndicator(tabName);
			spec.setContent(content);
			mHost.addTab(spec);
		} catch(Exception e) {
			
		}
		return spec;
	}
	
	/**
	 * Also clears isPrepared, so the next styling call collects the new tabs.
	 */
	public void clearTabs() {
		mHost.clearAllTabs();
		specIndex = 0;
		tabHolders.clear();
		isPrepared = false;
	}
	
	public void setCurrentTab(int id) {
		mHost.setCurrentTab(id);
	}
	
	public int getTabNum() {
		// Caches the widget's child count in mNum, which prepareHolders loops over.
		mNum = mWidget.getChildCount();
		return mNum;
	}

	private void init() {
		mHost = mActivity.getTabHost();
		mWidget = mActivity.getTabWidget();
		mTabcontent = (FrameLayout) mActivity.findViewById(android.R.id.tabcontent);
	}
	
	private void hideLineBelow() {
		LinearLayout.LayoutParams tabcontentParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		// A negative top margin of 6 pulls the content frame up over the bottom of the tab strip.
		// The params assume the frame sits in a LinearLayout.
		tabcontentParams.setMargins(0, -6, 0, 0);
		mTabcontent.setLayoutParams(tabcontentParams);
	}
	
	public void setTabSpecBackground(int resid) {
		
		// Holders are collected only on the first styling call after clearTabs; tabs added
		// afterwards are not restyled.
		if(!isPrepared) {
			prepareHolders();
		}
		
		for(RelativeLayout layout : tabHolders) {
			layout.setBackgroundResource(resid);
		}
		
	}
	
	public void setTabImage(int index, Drawable image) {
		
		if(!isPrepared) {
			prepareHolders();
		}
		
		// An index outside the collected tabs is ignored.
		if(index < 0 || index >= tabHolders.size())
			return;
		TextView tv = (TextView)(tabHolders.get(index).findViewById(android.R.id.title));
		tv.setCompoundDrawablePadding(2);
		// Puts the image left of the title text with a 2 px gap.
		tv.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
	}
	
	private void prepareHolders() {
		
		getTabNum();
		hideLineBelow();
		// One params object is shared by all titles: full width, vertically centered, left-aligned
		// with a 10 px margin.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = 10;
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
		RelativeLayout holder;
		// A selected tab gets gray (102, 102, 102) text, any other tab white. The empty state set
		// matches every state, so it must come last.
		ColorStateList colorset = new ColorStateList(
				new int[][]{
						new int[]{
							android.R.attr.state_selected
						}, 
						new int[]{
								
						}
				},
				new int[]{
						Color.rgb(102, 102, 102),
						Color.WHITE
				}
		);
		
		// Zero width with weight 1 gives each indicator an equal share of the strip, plus a 3 px
		// top margin.
		LinearLayout.LayoutParams holderParams =
			new LinearLayout.LayoutParams(0, 
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					1.0f);
		holderParams.setMargins(0, 3, 0, 0);
		
		for(int i = 0;i<mNum;i++) {
			// The cast assumes each indicator is a RelativeLayout holding android.R.id.icon and
			// android.R.id.title.
			holder = (RelativeLayout) mWidget.getChildAt(i);
			holder.setLayoutParams(holderParams);
			holder.findViewById(android.R.id.icon).setVisibility(View.GONE);
			TextView tv =(TextView)holder.findViewById(android.R.id.title);
			tv.setLayoutParams(params);
			tv.setTextColor(colorset);
			tabHolders.add(holder);
		}
		
		isPrepared = true;
	}
	
}
