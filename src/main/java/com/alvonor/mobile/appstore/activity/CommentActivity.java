/*
 * Shows the ratings and comments page for one app, whose id, icon, name, slogan, rating and state
 * come from the starting intent. On creation a GetMyRatingTask fetches the user's own review. When
 * it finishes, it starts a LoadCommentsTask, and further pages load as the list is scrolled to its
 * end. When the app_installed extra is true, a list header lets the user pick a rating through a
 * dialog and type a comment. A changed review is not posted here; it is handed back to the caller
 * as a RESULT_OK intent. Any failed request shows excepDialog, whose positive button repeats both
 * loads and whose negative button closes the page.
 */
package com.alvonor.mobile.appstore.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvonor.mobile.appstore.Comment;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.network.NetworkManager;
import com.alvonor.mobile.appstore.view.AlertDialogFactory;
import com.alvonor.mobile.appstore.view.AppListLoadingItem;
import com.alvonor.mobile.appstore.view.CommentItemView;
import com.alvonor.mobile.appstore.view.ItemInfoView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Acts as the listener for list scrolling, view clicks, dialog buttons, rating bar changes and
 * text changes, so each callback tells its source apart by comparing against the stored view or
 * dialog fields.
 */
public class CommentActivity extends Activity implements AbsListView.OnScrollListener, View.OnClickListener,
		DialogInterface.OnClickListener, RatingBar.OnRatingBarChangeListener,
		TextWatcher {
	
	private static final String TAG = "CommentActivity";
	
	/**
	 * the default page size each loading time
	 * */
	private static final int NUM_PER_PAGE = 10;
	
	/**
	 * Set in onDestroy and checked by GetMyRatingTask so that the error dialog is not shown after
	 * the activity is gone.
	 */
	private boolean isDestroyed = false;
	
	/**
	 * 是否安装了改应用
	 * */
	private boolean isUserInstalledApp = false;
	
	/**
	 * 用户是否评分过
	 * */
	private boolean isUserRated = false;
	
	/**
	 * 用户是否评论过
	 * */
	private boolean isUserCommented = false;
	
	/**
	 * Comment page can be displayed by two ways:<br>
	 * one is from HTTP API return value, can get the record of this,<br>
	 * the other is from user input
	 * */
	private float myRatingBefore = -1f;
	/**
	 * Comment text returned by the server, or null when none was loaded; the submit button
	 * compares the typed text against it to decide whether the comment changed.
	 */
	private String myCommentBefore = null;
	
	/**
	 * Id of the app whose comments are shown, read from the app_pid extra and sent with every
	 * request.
	 */
	private String pid;
	private int numPerPage;
	/**
	 * Last page number requested or confirmed; LoadCommentsTask raises it before each request,
	 * replaces it with the server's page_no on success and lowers it again on failure.
	 */
	private int pageNo;
	private String sortType;
	private CommentListAdapter adapter;
	
	/**
	 * Total page count reported by the server; scrolling loads another page only while it is
	 * greater than pageNo.
	 */
	private int totalPageNum;
	
	private ItemInfoView topInfoView;
	private ListView commentListView;
	private LinearLayout commentListHeadContainer;
	
	//push to server to load my comment information
	private GetMyRatingTask fetchMyCommentBefore;
	//load all the comment list for bottom using
	private LoadCommentsTask loadAllCommentListTask;
	
	private TextView myRatingTitle;
	
	private AlertDialog excepDialog;
	private ProgressDialog progressDialog;
	
	//for inputting comment
	private RatingBar dialogRatingBar;
	private TextView dialogRatingTranslate;
	//for visualize rating
	private RatingBar visualRatingbar;
	private LinearLayout visualRatingAtLayout;
	
	private LinearLayout myCommentAreaLayout;
	private EditText postCommentEditText;
	
	private EditText alertText;
	private AlertDialog alertTextDialog;
	private AlertDialog ratingDialog;
	
	//buttons for commit or cancel
	private Button comment_btn_sure;
	private Button comment_btn_cancel;
	
	/**
	 * Positive button of ratingDialog, captured each time that dialog is shown, so onRatingChanged
	 * can enable or disable it.
	 */
	private Button positiveButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// An OutOfMemoryError anywhere in setup, such as while building views or decoding the
		// icon, is caught here and reported with a dialog instead of ending the process.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.comment_page_view);
			
			String isWap = GeneralUtil.isCMWAP(CommentActivity.this);
			NetworkManager.setCMWAP(isWap);
			
			initListPage();
			initDialogs();
			initViewComponent();
			
			// Only the own-review request starts here; its onPostExecute starts the first comment
			// page, so the two requests run one after the other.
			fetchMyCommentBefore = new GetMyRatingTask();
			fetchMyCommentBefore.execute();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			//内存超出的情况下进行系统强制GC
			System.gc();
			//提示
			GeneralUtil.showOutMemoryDlg(CommentActivity.this);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Set before the tasks are cancelled, because a task result that still arrives checks this
		// flag before showing a dialog.
		isDestroyed = true;
		
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		// Only tasks in the RUNNING state are cancelled; pending or finished ones are left alone.
		if(loadAllCommentListTask != null && loadAllCommentListTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadAllCommentListTask.cancel(true);
			loadAllCommentListTask = null;
		}
		
		if(fetchMyCommentBefore != null && fetchMyCommentBefore.getStatus() == AsyncTask.Status.RUNNING) {
			fetchMyCommentBefore.cancel(true);
			fetchMyCommentBefore = null;
		}
		
		super.onDestroy();
	}

	private void initListPage() {
		numPerPage = NUM_PER_PAGE;
		// Starts at 0 because LoadCommentsTask increments it before each request, so the first
		// request asks for page 1.
		pageNo = 0;
		sortType = "date";
	}
	
	private void initDialogs() {
		progressDialog = new ProgressDialog(CommentActivity.this);
		progressDialog.setMessage(getString(R.string.progress_bar_dialog_mes));
		progressDialog.setCancelable(true);
		// Cancelling the loading dialog, for example with the back key, closes the whole page
		// rather than leaving it half loaded.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				CommentActivity.this.finish();
			}
		});
		
		// This activity is passed as the button listener, so the retry and close buttons arrive in
		// onClick(DialogInterface, int).
		excepDialog = AlertDialogFactory.buildAlertDialog(CommentActivity.this,
				CommentActivity.this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	private void initViewComponent() {
		Intent startIntent = getIntent();
		
		// Without a starting intent there is no app id to query, so the page shows a message and
		// closes.
		if(startIntent == null) {
			Toast.makeText(this, this.getString(R.string.network_wrong_state_text), 500).show();
			
			finish();
		} else {
			pid = startIntent.getStringExtra("app_pid");
			
			Bitmap bitmap = (Bitmap) startIntent.getParcelableExtra(
					"app_bitmap");
			
			// The icon arrives as a Bitmap parcelable in the app_bitmap extra and is wrapped in a
			// drawable for the top info view.
			BitmapDrawable mapDrawable = new BitmapDrawable(bitmap);
			String appName = startIntent.getStringExtra("app_name");
			String appSlogan = startIntent.getStringExtra("app_slogan");
			float appRating = startIntent.getFloatExtra("app_rating", 0);
			String appState = startIntent.getStringExtra("app_state");
			
			topInfoView = (ItemInfoView) findViewById(R.id.comment_top_app_message);
			updateTopInfoView(mapDrawable, appName, appSlogan, appRating, appState);
			
			LayoutInflater inflater = LayoutInflater.from(CommentActivity.this);
			// The header is inflated without a parent because it is only attached to the list
			// later, and only for installed apps.
			commentListHeadContainer = (LinearLayout) inflater.inflate(
					R.layout.comment_list_header, null);
			
			myRatingTitle = (TextView) commentListHeadContainer.findViewById(R.id.my_rating_title);
			
			//construct the dialog
			RelativeLayout ratingDialogContainer = (RelativeLayout) inflater.inflate(
					R.layout.user_rating_bar, null);
			ratingDialogContainer.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			
			dialogRatingBar = (RatingBar) ratingDialogContainer.findViewById(R.id.user_rating_bar);
			dialogRatingBar.setOnRatingBarChangeListener(CommentActivity.this);
			
			dialogRatingTranslate = (TextView) ratingDialogContainer.findViewById(R.id.user_rating_translate);
			// The rating picker dialog routes both buttons to onClick(DialogInterface, int); only
			// its positive button has an effect there.
			ratingDialog = new AlertDialog.Builder(this).setTitle(R.string.my_comment_rate_title2)
					.setView(ratingDialogContainer)
					.setPositiveButton(R.string.btn_ok, this)
					.setNegativeButton(R.string.btn_cancel, this)
					.create();
			
			//construct the visual content of rating
			visualRatingbar = (RatingBar) commentListHeadContainer.findViewById(
					R.id.comment_rating_id);
			visualRatingAtLayout = (LinearLayout) commentListHeadContainer.findViewById(
					R.id.my_comment_rating_area);
			
			// Tapping the rating area opens ratingDialog.
			visualRatingAtLayout.setOnClickListener(CommentActivity.this);
			
			//construct the area for content of comment
			myCommentAreaLayout = (LinearLayout) commentListHeadContainer.findViewById(R.id.my_comment_commenting_area);
			
			postCommentEditText = (EditText) commentListHeadContainer.findViewById(
					R.id.my_comment_not_commented);
			
			comment_btn_sure = (Button) commentListHeadContainer.findViewById(R.id.comment_btn_sure);
			comment_btn_sure.setOnClickListener(CommentActivity.this);
			
			comment_btn_cancel = (Button) commentListHeadContainer.findViewById(R.id.comment_btn_cancel);
			comment_btn_cancel.setOnClickListener(CommentActivity.this);
			
			//initial alert dialog with defined view
			ScrollView scrollView = new ScrollView(CommentActivity.this);
			scrollView.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			
			alertText = new EditText(CommentActivity.this);
			alertText.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			alertText.setMinLines(3);
			alertText.setGravity(Gravity.TOP);
			alertText.addTextChangedListener(CommentActivity.this);
			scrollView.addView(alertText);

			alertTextDialog = new AlertDialog.Builder(this).setTitle(R.string.my_comment_content_title)
					.setView(scrollView)
					.setPositiveButton(R.string.btn_ok, this)
					.setNegativeButton(R.string.btn_cancel, this)
					.create();
			
			//set list view and adapter
			commentListView = (ListView) findViewById(R.id.comment_list);
			
			boolean isCurrentInstalled = startIntent.getBooleanExtra("app_installed", false);
			
			//加载评论选项
			if(isCurrentInstalled) {
				// The header holding the rating and comment input is added only when the
				// app_installed extra is true. On older Android versions addHeaderView must run
				// before setAdapter.
				commentListView.addHeaderView(commentListHeadContainer);
				
				isUserInstalledApp = true;
			}
			
			commentListView.setOnScrollListener(CommentActivity.this);
			// A fully transparent selector stops list rows from showing a highlight when pressed.
			commentListView.setSelector(new ColorDrawable(Color.argb(0, 0, 0, 0)));
			// The adapter starts with an empty list; LoadCommentsTask appends each page to it.
			adapter = new CommentListAdapter(CommentActivity.this,
					new ArrayList<Comment>());
			commentListView.setAdapter(adapter);
		}
	}
	
	/**
	 * update the top view
	 * */
	private void updateTopInfoView(BitmapDrawable bitmapDrawable,
			String appName, String appSlogan, float appRating,
			String appState) {
		topInfoView.updateAppImg(bitmapDrawable);
		topInfoView.updateAppName(appName);
		topInfoView.updateAppSlogan(appSlogan);
		topInfoView.updateRatingStarByRating(appRating);
		topInfoView.updateAppState(appState);
	}
	
	@Override
	public void onClick(View v) {
		// Submitting requires a non-empty trimmed comment; the rating and the comment are each
		// sent only when they differ from what the server returned, and null or -1 marks a part
		// that is left unchanged.
		if (v == comment_btn_sure) {
			boolean isReviewChanged = false;

			float myRatingNow = visualRatingbar.getRating();
			// A bar value below 0.01 counts as no rating and becomes -1, the same marker
			// myRatingBefore holds when no earlier rating was loaded.
			if (myRatingNow - 0.0f < 0.01) {
				myRatingNow = -1.0f;
			}
			
			float tempRating = -1f;
			String tempComment = null;

			String myCommentNow = postCommentEditText.getText().toString()
					.trim();

			if (myCommentNow == null || "".equals(myCommentNow)) {
				Toast.makeText(this, getString(R.string.comment_not_empty),
						500).show();
			} else {
				// Example: myRatingBefore is -1 and the bar shows 4, so the difference 5 exceeds
				// 0.1 and 4 is sent; with an earlier rating of 4 and the bar still at 4, the
				// rating is left as -1.
				if (Math.abs(myRatingBefore - myRatingNow) > 0.1) {
					tempRating = visualRatingbar.getRating();

					isReviewChanged = true;
				}

				// A comment equal to the one loaded from the server is not resent; if neither part
				// changed, nothing is returned and the page stays open.
				if (myCommentNow.length() > 0 && !myCommentNow.equals(myCommentBefore)) {
					tempComment = myCommentNow;

					isReviewChanged = true;
				}

				if (isReviewChanged && this.isUserInstalledApp) {
					Intent intent = new Intent();
					// The caller receives check=post_review together with the app id, the rating
					// (-1 when unchanged) and the comment (null when unchanged).
					intent.putExtra("check", "post_review")
							.putExtra("myreview_pid", pid)
							.putExtra("myreview_rate", tempRating)
							.putExtra("myreview_comment", tempComment);

					setResult(Activity.RESULT_OK, intent);

					finish();
				}
			}
		} else if (v == comment_btn_cancel) {
			finish();
		} else if (v == visualRatingAtLayout) {
			ratingDialog.show();
			// The button can only be fetched after show(), because the dialog builds its buttons
			// when it is first shown; onRatingChanged depends on this value.
			positiveButton = ratingDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Confirming a rating copies it to the visible header bar and shows the comment input and
		// its buttons.
		if(ratingDialog == dialog && which == DialogInterface.BUTTON_POSITIVE) {
			float rating = dialogRatingBar.getRating();
			visualRatingbar.setRating(rating);
			
			if(isUserRated) {
				myRatingTitle.setText(R.string.my_comment_rate_title2);
			} else {
				myRatingTitle.setText(R.string.my_comment_rate_title1);
			}
			
			myCommentAreaLayout.setVisibility(View.VISIBLE);
			postCommentEditText.setVisibility(View.VISIBLE);
			comment_btn_cancel.setVisibility(View.VISIBLE);
			comment_btn_sure.setVisibility(View.VISIBLE);
			isUserCommented = true;
			
			myCommentAreaLayout.setOnClickListener(CommentActivity.this);
		} else if(excepDialog == dialog){
			if(which == DialogInterface.BUTTON_POSITIVE) {
				pushNewList();
				
				fetchMyCommentBefore = new GetMyRatingTask();
				fetchMyCommentBefore.execute();
			} else if(which == DialogInterface.BUTTON_NEGATIVE) {
				finish();
			}
		}
	}
	
	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {
		// Only the dialog's bar is handled; it maps the chosen value to one of five captions and
		// enables OK only while a non-zero rating is picked.
		if(dialogRatingBar == ratingBar) {
			isUserRated = true;
			
			// Each branch covers a whole-star step with a small tolerance, so a value in roughly
			// (0, 1] gives caption 1 and (1, 2] gives caption 2; for example 2.5 falls in (2, 3]
			// and gives caption 3.
			if(rating-1 < 0.00001f && rating-0 > 0.0001f) {
				dialogRatingTranslate.setText(R.string.my_comment_rate1);
			} else if(rating-1 > 0.0001f && rating-2 < 0.00001f) {
				dialogRatingTranslate.setText(R.string.my_comment_rate2);
			} else if(rating-2 > 0.0001f && rating-3 < 0.00001f) {
				dialogRatingTranslate.setText(R.string.my_comment_rate3);
			} else if(rating-3 > 0.0001f && rating-4 < 0.00001f) {
				dialogRatingTranslate.setText(R.string.my_comment_rate4);
			} else if(rating-4 > 0.0001f && rating-5 < 0.00001f) {
				dialogRatingTranslate.setText(R.string.my_comment_rate5);
			} else if(rating-0.1f < 0.00001f){
				isUserRated = false;
			}
			
			positiveButton.setEnabled(isUserRated);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Whitespace-only text counts as empty, so the dialog cannot be confirmed with blank
		// content.
		if(s.toString().trim().length() == 0) {
			setDialogButtonEnable(alertTextDialog, DialogInterface.BUTTON_POSITIVE, false);
		} else {
			setDialogButtonEnable(alertTextDialog, DialogInterface.BUTTON_POSITIVE, true);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	private void setDialogButtonEnable(AlertDialog dialog, int whichButton, boolean setEnable) {
		// getButton returns a button only after the dialog has been shown.
		dialog.getButton(whichButton).setEnabled(setEnable);
	}
	
	private void pushNewList() {
		// A new page load starts only when no load exists, or the last one has finished or was
		// cancelled, so scroll events firing while a page is loading do not start a second
		// request.
		if (loadAllCommentListTask == null
				|| (loadAllCommentListTask.getStatus() == AsyncTask.Status.FINISHED)
				|| loadAllCommentListTask.isCancelled()) {
			loadAllCommentListTask = new LoadCommentsTask();
			loadAllCommentListTask.execute();
		}
	}
	
	/**
	 * Fetches the next page of comments in the background and appends it to the adapter; it also
	 * dismisses the loading dialog that GetMyRatingTask opened.
	 */
	private class LoadCommentsTask extends
			AsyncTask<Void, Void, Void> {

		private HashMap<String, Object> datas;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The increment happens on the UI thread before the request, so doInBackground reads
			// the page that is about to be fetched.
			pageNo++;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Asks for numPerPage comments of page pageNo sorted by sortType; any exception
				// leaves datas null, which onPostExecute treats as a failure.
				datas = NetworkManager.getAppCommentList(
						CommentActivity.this, pid, "" + numPerPage,
						"yes", pageNo + "", sortType);
			} catch (ClientProtocolException e) {
				Log.e("CommentActivity.java", "CommentActivity.java:doInBackground()", e);
			} catch (IOException e) {
				Log.e("CommentActivity.java", "CommentActivity.java:doInBackground()", e);
			} catch (JSONException e) {
				Log.e("CommentActivity.java", "CommentActivity.java:doInBackground()", e);
			}

			return null;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (progressDialog != null && progressDialog.isShowing() 
					&& !CommentActivity.this.isFinishing()) {
				progressDialog.dismiss();
			}

			// The result map must carry reqsuccess true; its total_page, page_no and comment_list
			// entries are then cast to Integer, Integer and a Comment list.
			if (datas != null
					&& (Boolean) datas
							.get("reqsuccess")) {
				// just for HTTP request the same time, list info can be
				// update
				totalPageNum = (Integer) datas
						.get("total_page");
				// The server's page number replaces the local counter, so later requests follow
				// what the server actually returned.
				pageNo = (Integer) datas.get("page_no");

				ArrayList<Comment> comments = (ArrayList<Comment>) datas
						.get("comment_list");

				if (totalPageNum != 0 && comments != null) {
					// On the last page the extra loading row is removed; otherwise it stays as the
					// final list item to show that more is coming. Example: with total_page 3 and
					// page_no 3, needAdding becomes false.
					if (totalPageNum == pageNo) {
						adapter.setNeedAdding(false);
					} else {
						adapter.setNeedAdding(true);
					}

					adapter.addItem(comments);
					adapter.notifyDataSetChanged();
				} else {
					// A total page count of 0 or a missing list is treated as having no comments,
					// not as an error.
					Toast.makeText(CommentActivity.this, getString(R.string.no_any_comments), 500).show();
				}
			} else {
				// The failed page is asked for again by the next load.
				pageNo--;
				
				if(!CommentActivity.this.isFinishing()) {
					excepDialog.show();
				}
			}
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (commentListView == view) {
			// Fires when the last row, including header and loading row, is on screen. Example: 12
			// rows in all, first visible 3 and 9 visible gives 3 + 9 = 12, so the next page is
			// requested if more pages remain.
			if ((firstVisibleItem + visibleItemCount == totalItemCount)
					&& (totalPageNum > pageNo)) {
				pushNewList();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	/**
	 * Fetches the current user's own rating and comment for this app, updates the header with
	 * them, and then always starts loading the comment list.
	 */
	private class GetMyRatingTask extends AsyncTask<Void, Void, Void> {
		
		private HashMap<String, Object> datas;
		
		private boolean isSuccess = true;
		
		private boolean rated;
		private boolean commented;
		private float rating;
		private String comment;
		
		public GetMyRatingTask() {
			
		}
		
		@Override
		protected void onPreExecute() {
			// Shows the shared loading dialog, which stays up until LoadCommentsTask finishes.
			if (progressDialog != null && !progressDialog.isShowing()
					&& !CommentActivity.this.isFinishing()) {
				progressDialog.show();
			}
			
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			isSuccess = true;
			
			try {
				datas = NetworkManager.getMyReview(CommentActivity.this, pid);
			} catch (ClientProtocolException e) {
				Log.e("CommentActivity.java", "CommentActivity.java:doInBackground()", e);
				isSuccess = false;
			} catch (IOException e) {
				Log.e("CommentActivity.java", "CommentActivity.java:doInBackground()", e);
				isSuccess = false;
			} catch (JSONException e) {
				Log.e("CommentActivity.java", "CommentActivity.java:doInBackground()", e);
				isSuccess = false;
			}
			
			// A missing map or reqsuccess false counts as failure, just like a network or JSON
			// exception.
			if(datas == null || !(Boolean) datas.get("reqsuccess")) {
				isSuccess = false;
			}
			
			if(isSuccess) {
				// The server reports rating and comment as the strings "true" or "false"; the
				// review's rate is parsed as a float and its content is read only when a rating
				// exists.
				rated = Boolean.parseBoolean(((String)datas.get("rating")).trim());
				commented = Boolean.parseBoolean(((String)datas.get("comment")).trim());
				
				Comment aComment = (Comment) datas.get("review");
				
				if(rated) {
					rating = Float.parseFloat(aComment.getRate());
					isUserRated = true;
					
					if(commented) {
						comment = aComment.getContent();
						isUserCommented = true;
					}
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The header title tells whether the user has rated before, and the comment input is
			// shown in either case.
			if(isUserRated) {
				myRatingTitle.setText(R.string.my_comment_rate_title2);
			} else {
				myRatingTitle.setText(R.string.my_comment_rate_title1);
			}
			
			if(!isUserCommented) {
				myCommentAreaLayout.setVisibility(View.VISIBLE);
				postCommentEditText.setVisibility(View.VISIBLE);
				comment_btn_cancel.setVisibility(View.VISIBLE);
				comment_btn_sure.setVisibility(View.VISIBLE);
				isUserCommented = true;
			}
			
			myCommentAreaLayout.setOnClickListener(CommentActivity.this);
			
			if(isSuccess) {
				if (rated) {
					if (visualRatingbar != null) {
						// Stores the loaded rating as the baseline that the submit button compares
						// the bar against.
						myRatingBefore = rating;
						
						visualRatingbar.setRating(rating);
					}
					
					if (commented) {
						if (postCommentEditText != null) {
							postCommentEditText.setVisibility(View.VISIBLE);
							comment_btn_cancel.setVisibility(View.VISIBLE);
							comment_btn_sure.setVisibility(View.VISIBLE);
							
							postCommentEditText.setText(comment);
							// Stores the loaded comment as the baseline for detecting an edited
							// comment.
							myCommentBefore = comment;
						}
					}
				}
			} else {
				if(!isDestroyed) {
					excepDialog.show();
				}
			}
			
			// Runs whether the own-review request succeeded or failed, so the comment list loads
			// either way.
			pushNewList();
		}
		
	}
	
	/**
	 * Adapts the growing comment list for the ListView; when needAdding is true it adds one extra
	 * row after the comments that shows a loading indicator.
	 */
	private class CommentListAdapter extends BaseAdapter {

		private Context mContext;
		private ArrayList<Comment> commentList;
		private boolean needAdding;

		public CommentListAdapter(Context mContext,
				ArrayList<Comment> commentList) {
			this.mContext = mContext;
			this.commentList = commentList;
		}

		public void setCommentList(ArrayList<Comment> commentList) {
			this.commentList = commentList;
		}

		public boolean isNeedAdding() {
			return needAdding;
		}

		public void setNeedAdding(boolean needAdding) {
			this.needAdding = needAdding;
		}

		/**
		 * Appends in order, so pages appear in the order they arrive.
		 */
		public void addItem(ArrayList<Comment> anotherCommentList) {
			if(commentList == null) {
				commentList = new ArrayList<Comment>();
			}
			
			commentList.addAll(anotherCommentList);
		}

		public ArrayList<Comment> getCommentList() {
			return commentList;
		}

		@Override
		public int getCount() {
			// Example: 20 comments with more pages pending give 21 rows, the last being the
			// loading row.
			return commentList == null ? 0 : (needAdding ? commentList.size() + 1 : commentList.size());
		}

		@Override
		public Object getItem(int position) {
			return commentList == null ? null : commentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout layout = null;
			
			if(commentList == null) {
				return layout;
			}
			
			// The row right after the last comment is the loading row, and it exists only while
			// needAdding is true; all other positions map directly to a comment.
			if (needAdding && position == commentList.size()) {
				AppListLoadingItem loadingItem = new AppListLoadingItem(
						mContext);
				layout = loadingItem.setContentBackgroundTransparent();
			} else {
				Comment comment = commentList.get(position);
				
				CommentItemView aView = new CommentItemView(mContext);
				aView.updateByCommentContent(comment);
				layout = aView;
			}

			return layout;
		}
	}

}
