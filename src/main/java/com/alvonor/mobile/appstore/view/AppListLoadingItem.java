/*
 * Wraps an inflated loading row in a LinearLayout, sized to full width and a fixed height taken
 * from a dimension resource. An optional call switches the row to a transparent background with
 * white text and returns the view for chaining.
 */
package com.alvonor.mobile.appstore.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvonor.mobile.appstore.R;

public class AppListLoadingItem extends LinearLayout {

    private Context mContext;
    private View content;

    public AppListLoadingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    public AppListLoadingItem(Context context) {
        super(context);
        mContext = context;
        initView();
    }
    
    private void initView() {
        
        content = LayoutInflater.from(mContext)
                             .inflate(R.layout.app_loading_item, null);
        // Height is read in pixels from the dimension resource, so the row has that size whatever
        // the layout file sets; FILL_PARENT is the older name of MATCH_PARENT.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        mContext.getResources().getDimensionPixelSize(R.dimen.top_item_info_view_height));
        content.setLayoutParams(lp);
        
        addView(content);
    }
    
    /**
     * Alpha 0 makes the background fully transparent and the text is then set to white; returning
     * this allows new AppListLoadingItem(ctx).setContentBackgroundTransparent() in one expression.
     */
    public AppListLoadingItem setContentBackgroundTransparent() {
        content.setBackgroundColor(Color.argb(0, 0, 0, 0));
        //alter the Color
        TextView ctt = (TextView)content.findViewById(R.id.text_view_id);
        ctt.setTextColor(Color.WHITE);
        return this;
    }
}
