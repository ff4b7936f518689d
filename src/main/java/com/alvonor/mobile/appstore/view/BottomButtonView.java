/*
 * Provides a pair of OK and cancel buttons inflated from a layout into this RelativeLayout. Each
 * constructor inflates the layout and sets default labels from string resources. The setters then
 * apply backgrounds, listeners, text, enabled state and color to both buttons together, with the
 * first argument going to OK and the second to cancel.
 */
package com.alvonor.mobile.appstore.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.alvonor.mobile.appstore.R;

/**
 * 左右两个button的设置
 */
public class BottomButtonView extends RelativeLayout {

	/**
	 * 保存上下文环境
	 */
	private Context mContext;
	
	/**
	 * 确定按钮button
	 */
	private Button buttonOk;
	
	/**
	 * 取消按钮button
	 */
	private Button buttonCancel;

	
	/**
	 * Every constructor stores the context before initialize runs, because initialize inflates
	 * with it.
	 */
	public BottomButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
        initialize();
	}

	public BottomButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
        initialize();
	}

	public BottomButtonView(Context context) {
		super(context);
		mContext = context;
        initialize();
	}

	private void initialize() {
		/* 生成总的布局，用来承载button*/
		View content = LayoutInflater
								.from(mContext)
								.inflate(R.layout.bottom_button_view, null);
		
		// Inflated without a parent, so full width and wrapped height are set here rather than
		// taken from the layout's root.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		content.setLayoutParams(params);
		
		/*获取两个Button的上下文画面*/
		buttonOk = (Button)content.findViewById(R.id.ok);
		buttonCancel = (Button)content.findViewById(R.id.cancel);
		
		//设置两个Button上面所显示的字符串
		buttonOk.setText(R.string.ok);
		// These are only default labels; either setButtonText overload replaces both.
		buttonCancel.setText(R.string.cancel);
		
		//将content添加到该View中
		addView(content);
	}
	
	/**
	 * 设置两个Button的背景图片
	 * @param okResid 确定按钮图片的资源ID
	 * @param cancelResid 取消按钮图片的资源ID
	 */
	public void setBtnBgRes(int okResid,int cancelResid){
		buttonOk.setBackgroundResource(okResid);
		buttonCancel.setBackgroundResource(cancelResid);		
	}
	
	/**
	 * 设置两个Button录制监听事件
	 * @param ok  确定按钮的点击监听事件
	 * @param cancel 取消按钮的点击监听事件
	 */
	public void setBtnOnClickListener(OnClickListener ok, OnClickListener cancel){
		buttonOk.setOnClickListener(ok);
		buttonCancel.setOnClickListener(cancel);
	}
	
	/**
	 * 设置两个Button上面所显示文字
	 * @param butOkRes 确定按钮上所显示文字资源id
	 * @param butCancelRes 取消按钮上所显示文字资源id
	 */
	public void setButtonText(int butOkRes, int butCancelRes) {
		// Both arguments are string resource ids; the CharSequence overload below takes literal
		// text.
		buttonOk.setText(butOkRes);
		buttonCancel.setText(butCancelRes);
	}
	
	/**
	 * 设置Button是否可用
	 * @param b1  确定按钮的状态
	 * @param b2  取消按钮的状态
	 */
	public void setButtonEnable(boolean b1, boolean b2) {
		// b1 controls OK and b2 controls cancel, each set independently.
		buttonOk.setEnabled(b1);
		buttonCancel.setEnabled(b2);
	}
	
	/**
	 * 设置两个Button上面所显示文字
	 * @param butOkRes 确定按钮上所显示文字
	 * @param butCancelRes 取消按钮上所显示文字
	 */
	public void setButtonText(CharSequence butOkRes, CharSequence butCancelRes) {
		buttonOk.setText(butOkRes);
		buttonCancel.setText(butCancelRes);
	}
	
	public void setButtonTextColor(ColorStateList colors) {
		// One color state list serves both buttons, so pressed and disabled colors follow each
		// button's own state.
		buttonOk.setTextColor(colors);
		buttonCancel.setTextColor(colors);
	}
	
	public void setButtonTextColor(int color) {
		buttonOk.setTextColor(color);
		buttonCancel.setTextColor(color);
	}
}
