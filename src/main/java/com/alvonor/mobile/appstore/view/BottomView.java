/*
 * Drives a pager bar made of previous and next image buttons, a page label in the form
 * current/max, and a back text view. The children come from the layout this view is inflated with
 * and are looked up in onFinishInflate, so every other method needs inflation finished first.
 * setParams sets and clamps the page range, then redraws both buttons and the label. next and prev
 * step the current page by one, clamp it and update the same state. setMinPage and setMaxPage only
 * store values, which take effect at the next step.
 */
package com.alvonor.mobile.appstore.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvonor.mobile.appstore.R;

/**
 * 用来管理分页信息
 */
public class BottomView extends RelativeLayout {

	/**
	 * 返回文本框
	 */
	public TextView back;
	
	/**
	 * 实例化一个Button控件，管理下一页的信息操作
	 */
	public ImageButton next;
	
	/**
	 * 实例化一个Button控件，管理上一页的信息操作
	 */
	public ImageButton prev;
	
	/**
	 * 实例化一个TextView控件，管理页信息
	 */
	private TextView pageLab;
	
	/**
	 * 用来表明当前页
	 */
	private int nowPage;
	
	/**
	 * 用来表明页的最小值
	 */
	private int minPage;
	
	/**
	 * 用来表明页数的最大值
	 */
	private int maxPage;
	
 
	public BottomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BottomView(Context context) {
		super(context);
	}
	
	/**
	 * Children exist only once inflation has finished, so the lookups run here and not in the
	 * constructors; creating this view in code without its layout children leaves the fields null.
	 */
	@Override
	protected void onFinishInflate(){
		super.onFinishInflate(); 
		//调用方法，初始化视图界面
		initView();
	}
	
	/**
	 * 初始化视图界面
	 */
	private void initView(){
		//获取界面上的标题文本框
		back = (TextView)findViewById(R.id.back);
		//获取界面上的“下一页”按钮
		next = (ImageButton)findViewById(R.id.next);
		//获取界面上的“上一页”按钮
		prev = (ImageButton)findViewById(R.id.prev);
		//获取界面上的页数标签
		pageLab = (TextView)findViewById(R.id.pageLab);
		//初始化“上一页”按钮图片
		prev.setImageResource(R.drawable.bottom_view_prev_disabled);
		//初始化“下一页”按钮图片
		next.setImageResource(R.drawable.bottom_view_next_disabled);	
	}

	/**
	 * 设置页数信息条参数
	 * @param startPage 当前页
	 * @param minPage 最小页
	 * @param maxPage 最大页
	 */
	public void setParams(int startPage, int minPage, int maxPage) {
		
		//设置当前页显示值
		this.nowPage = startPage;
		//设置最小页的值
		this.minPage = minPage;
		//设置最大页的值
		this.maxPage = maxPage;
		
		//如果最小页超出边界，则将最小页值置为1
		if(this.minPage <=0) {
			// Example: setParams(5, 0, 3) raises minPage to 1 and keeps maxPage at 3; since 5 > 3,
			// nowPage resets to 1, so prev is disabled, next is enabled and the label reads 1/3.
			this.minPage = 1;
		}
		//如果最大页超出边界，则将最大页值置为1
		if(this.maxPage <=1){
			// When minPage is 1, a maxPage of 0 or 1 gives the label 1/1 with both buttons
			// disabled.
			this.maxPage = 1;
		}
		// Only values below 1 or above maxPage are reset to minPage; a value between 1 and minPage
		// is kept as given.
		if(this.nowPage <=0 || this.nowPage > this.maxPage)	{
			this.nowPage = this.minPage;
		}
		//如果当前页小于等于最小页，则为将“上一页”置为不可用状态
		if(nowPage<=minPage){
			prev.setEnabled(false);
			prev.setImageResource(R.drawable.bottom_view_prev_disabled);
		}
		else{
			prev.setEnabled(true);
			prev.setImageResource(R.drawable.bottom_view_prev);
		}
		//如果当前页大于等于最大页，则为将“下一页”置为不可用状态
		if(this.nowPage >= maxPage
		) {
			next.setEnabled(false);
			next.setImageResource(R.drawable.bottom_view_next_disabled);
		}
		else {
			next.setEnabled(true); 
			next.setImageResource(R.drawable.bottom_view_next);
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(this.nowPage).append("/").append(this.maxPage);
		//设置页数的显示信息，以“一/二”的格式显示页数
		pageLab.setText(sb.toString());
	}
	
	/**
	 * 给“上一页”按钮设置监听事件
	 * @param click 监听事件
	 */
	public void prevBtnOnClick(OnClickListener click) {
		prev.setOnClickListener(click);
	}
	/**
	 * 给“下一页”按钮设置监听事件
	 * @param click 监听事件
	 */
	public void nextBtnOnClick(OnClickListener click) {
		next.setOnClickListener(click);
	}
	/**
	 * 给标题文本框设置监听事件
	 * @param click 监听事件
	 */
	public void backBtnOnClick(OnClickListener click) {
		back.setOnClickListener(click);
	}
	
	/**
	 * 翻到下一页
	 */
	public void next() {
		// Example with maxPage 3: from page 2 this reaches 3, disables next and shows 3/3; calling
		// again reaches 4, which is clamped back to 3.
		nowPage = nowPage + 1;
		if(nowPage >= this.maxPage)
		{
			next.setEnabled(false);
			prev.setEnabled(true);
			
			next.setImageResource(R.drawable.bottom_view_next_disabled);
			prev.setImageResource(R.drawable.bottom_view_prev);
			
			nowPage = this.maxPage;
		}
		else if(nowPage <= 1){
			next.setEnabled(true);
			prev.setEnabled(false);
			
			next.setImageResource(R.drawable.bottom_view_next);
			prev.setImageResource(R.drawable.bottom_view_prev_disabled);
			
			nowPage = this.minPage;
		}else{
			next.setEnabled(true);
			prev.setEnabled(true);
			
			next.setImageResource(R.drawable.bottom_view_next);
			prev.setImageResource(R.drawable.bottom_view_prev);
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(nowPage).append("/").append(this.maxPage);		
		pageLab.setText(sb.toString());
	}
	
	/**
	 * 翻到上一页
	 */
	public void prev() {
		// Mirror of next: from page 2 with minPage 1 this reaches 1, disables prev and shows
		// 1/max; the upper branch only clamps a value that is still at or above maxPage.
		nowPage = nowPage -1;
		if(nowPage >=this.maxPage)
		{
			next.setEnabled(false);
			prev.setEnabled(true);
			
			next.setImageResource(R.drawable.bottom_view_next_disabled);
			prev.setImageResource(R.drawable.bottom_view_prev);

			nowPage =this.maxPage;
		}
		else if(nowPage <=1){
			next.setEnabled(true);
			prev.setEnabled(false);

			nowPage =this.minPage;
			next.setImageResource(R.drawable.bottom_view_next);
			prev.setImageResource(R.drawable.bottom_view_prev_disabled);
		}else{
			next.setEnabled(true);
			prev.setEnabled(true);
			
			next.setImageResource(R.drawable.bottom_view_next);
			prev.setImageResource(R.drawable.bottom_view_prev);
		}
		StringBuilder sb = new StringBuilder();
		sb.append(nowPage).append("/").append(this.maxPage);
		pageLab.setText(sb.toString());
	}
	
	/**
	 * 设置最小页
	 * @param i 值
	 */
	public void setMinPage(int i) {
		// Stores the value only, with no clamping; buttons and label keep their state until
		// setParams, next or prev runs.
		minPage = i;
	}
	
	/**
	 * 设置最大页
	 * @param i 值
	 */
	public void setMaxPage(int i) {
		this.maxPage = i;
	}
}
