/*
 * Displays one user comment as a row with user name, date, text and a star rating, inflated from a
 * layout when the view is created. Each text setter falls back to a string resource when given
 * null or empty text. updateByCommentContent copies a Comment into all four fields and parses its
 * rating from a string.
 */
package com.alvonor.mobile.appstore.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alvonor.mobile.appstore.Comment;
import com.alvonor.mobile.appstore.R;

public class CommentItemView extends LinearLayout {
	
	/**
	 * 用来保存界面上下文环境
	 */
	private Context mContext;
	
	/**
	 * 内容布局
	 */
	private View content;
	
	/**
	 * 显示用户名布局
	 */
	private TextView userNameTextView;
	
	/**
	 * 显示更新时间布局
	 */
	private TextView commentDateTextView;
	
	/**
	 * 显示评分布局
	 */
	private RatingBar commentRatingbar;
	
	/**
	 * 显示内容布局
	 */
	private TextView contentTextView;

	public CommentItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public CommentItemView(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	private void init() {
		initView();
	}
	
	private void initView() {
		//解析布局文件
		content = LayoutInflater.from(mContext).inflate(R.layout.comment_list_item, null);
		// Inflated without a parent, so width and height are set here; the children are looked up
		// on the inflated view before it is added.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		content.setLayoutParams(lp);
		//获取用户名节点
		userNameTextView = (TextView)content.findViewById(R.id.comment_user_name);
		//获取更新时间节点
		commentDateTextView = (TextView)content.findViewById(R.id.comment_date);
		//获取评论内容节点
		contentTextView = (TextView)content.findViewById(R.id.comment_content);
		//获取评分条节点
		commentRatingbar = (RatingBar)content.findViewById(R.id.comment_rating);
		this.addView(content);
		
		
	}
	
	/**
	 * 设置用户名
	 * @param userName
	 */
	public void setUserName(CharSequence userName){
		CharSequence str = null;
		if(TextUtils.isEmpty(userName)){//如果用户名为空，则使用默认作者名
			str = mContext.getString(R.string.comment_author);
		}else{
			str = userName;
		}
		userNameTextView.setText(str);
	}
	
	/**
	 * 设应用程序用户评分时间
	 */
	public void setCommentDateText(CharSequence updateTime){
		CharSequence str = null;
		if(TextUtils.isEmpty(updateTime)){//如果时间为空，则显示统一的默认日期文本
			str = mContext.getString(R.string.comment_no_date);
		}else{
			str = updateTime;
		}
		commentDateTextView.setText(str);
	}
	
	/**
	 * 来设置用户评论内容
	 * @param content
	 */
	public void setCommentContent(CharSequence content){
		CharSequence str = null;
		if(TextUtils.isEmpty(content)){//如果内容为空，则显示统一的默认内容
			str = mContext.getString(R.string.detail_default_message);
		}else{
			str = content;
		}
		contentTextView.setText(str);
	}
	
	/**
	 * 用来设置用户评论的得分
	 * @param rating
	 */
	public void setCommentRating(float rating){
		commentRatingbar.setRating(rating);
	}
	
	/**
	 * 由Comment对象来更新评论列表条目
	 * @param comment
	 */
	public void updateByCommentContent(Comment comment){
		if(comment != null){
			// The user name is always passed as null, so every row shows the default author name
			// from resources whatever the Comment holds.
			setUserName(null);
			setCommentDateText(comment.getTime());
			// Content is trimmed first, so text made only of whitespace becomes empty and shows
			// the default message.
			setCommentContent(comment.getContent().trim());
			try {
				String ratingStr = comment.getRate();
				// A null or empty rating string leaves the bar's current rating untouched, so a
				// reused view can keep an earlier rating; "4.5" sets 4.5 stars.
				if(ratingStr!= null && !ratingStr.equals(""))
					setCommentRating(Float.parseFloat(ratingStr));
			} catch (NumberFormatException e) {
				setCommentRating(0.0f);
				Log.e("CommentItemView.java", "Comment is null");
			}
		}
	}
	
	/**
	 * 用来表测试数据打印到界面上
	 */
	public void testDataPrint(){
		// Fills the row with fixed sample values.
		setUserName("哈哈");
		setCommentDateText("2009-11-19");
		setCommentContent("没什么好说的");
		setCommentRating(3.4f);
	}
	
}
