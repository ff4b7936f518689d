/*
 * Shows an app's detail page as one ListView inside this LinearLayout, fed by an inner BaseAdapter
 * that builds each row fresh in a fixed order: two optional progress rows, the download-count
 * title, the description, the user agreement, the comment title, up to three comments, a comment
 * entry row, a share row, and the developer title and text. setApp must come first, since the
 * progress and refresh methods do nothing while no adapter exists. getItemId gives the agreement,
 * comment and share rows the ENTER_ ids, so a listener set through setOnItemClickListener can tell
 * them apart. The adapter keeps the latest built progress bar, so progress calls reach the row on
 * screen.
 */
package com.alvonor.mobile.appstore.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvonor.mobile.appstore.App;
import com.alvonor.mobile.appstore.Author;
import com.alvonor.mobile.appstore.Comment;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;

import java.util.ArrayList;

public class DetailView extends LinearLayout {

	/**
	 * Ids that getItemId returns for the comment, agreement and share rows in place of their
	 * position. They sit far above any row position, which tops out at 12 (three comments plus ten
	 * base rows), so they cannot clash with plain position ids.
	 */
	public static final long ENTER_COMMENT_ACTIVITY = 1024;
	public static final long ENTER_AGREEMENT_ACTIVITY = 1025;
	public static final long ENTER_SHARE_ACTIVITY = 1026;

	private Context mContext;
	private ListView contentListView;
	private App app;
	private DetailViewListAdapter adapter;

	public DetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initView();
	}

	public DetailView(Context context) {
		super(context);
		this.mContext = context;
		initView();
	}

	/**
	 * set Detail View - condensed description, comments, software developer
	 * 
	 * @param app
	 */
	public void setApp(App app) {
		// Each call builds a new adapter, so the progress flag and the stored percentage start
		// over at hidden and 0 for the new app.
		this.app = app;
		adapter = new DetailViewListAdapter(mContext, app);
		contentListView.setAdapter(adapter);
	}

	/**
	 * set onItemClickListener : React when click on Detail View item
	 * 
	 * @param listener
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		contentListView.setOnItemClickListener(listener);
	}

	/**
	 * set progress visible, if the app is downloading or Installing, change
	 * this value to true
	 * 
	 * @param progress
	 *            true (show progress) false(hide progress)
	 */
	public void setProgressDisplayEnable(boolean progress) {
		// Only flips the adapter's row layout; the list does not add or drop the two progress rows
		// until notifyAllToList asks it to redraw.
		if (adapter != null) {
			adapter.setProgressDisplayEnable(progress);
		}
	}

	/**
	 * set progress bar text
	 */
	public void setProgressBarTextInit() {
		// Has no visible effect before setApp, or before the progress row has been built at least
		// once.
		if (adapter != null) {
			adapter.setProgressBarTextInit();
		}
	}

	/**
	 * set progress bar value
	 * 
	 * @param progressVal
	 */
	public void setProgressValue(int progressVal) {
		// The adapter drops values outside 0 to 100, and also drops any value while no progress
		// row exists yet.
		if (adapter != null) {
			adapter.setProgressBarValue(progressVal);
		}
	}

	/**
	 * After Button clicked : Get data from outer modification, this method do
	 * the notification to update adapter
	 */
	public void notifyAllToList() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * init view : add R.layout.detail_view_content into this Detail View
	 */
	private void initView() {

		// Inflated with this view as parent, so the list keeps the layout's fill_parent size and
		// a measure pass builds no detached rows.
		contentListView = (ListView) LayoutInflater.from(mContext).inflate(
				R.layout.detail_view_content, this, false);
		addView(contentListView);

	}

	/**
	 * developer information modification
	 * 
	 * @param author
	 * @return
	 */
	private String addDeveloperContent(Author author) {
		// Formats the author's fields into the text of the last row; only the name and the web
		// page reach the result.
		return addDeveloperContent(author.getName(), author.getUrl(),
				author.getEmail(), author.getPhone());
	}

	private String addDeveloperContent(String name, String webPage,
			String emailAddress, String phone) {

		String detailName, detailWebPage, detailMailAddress, detailPhone;

		detailName = modifyStrInfo(name);
		detailWebPage = modifyStrInfo(webPage);
		detailMailAddress = modifyStrInfo(emailAddress);
		detailPhone = modifyStrInfo(phone);

		// Yields two lines, each a label string followed by the value and a newline; any blank
		// value has already become the default message.
		StringBuilder sb = new StringBuilder();
		sb.append(mContext.getString(R.string.download_developer_name))
				.append(detailName).append("\n")
				.append(mContext.getString(R.string.download_developer_webpage))
				.append(detailWebPage).append("\n");
		return sb.toString();
	}

	/**
	 * developer information checking, if data come from Database is not
	 * correct, use default information instead
	 * 
	 * @param info
	 * @return
	 */
	private String modifyStrInfo(String info) {

		// Null, blank after trimming, or the literal text null after trimming all become the
		// default message. Anything else is returned untrimmed, so ' abc ' keeps its spaces.
		info = (info == null || info.trim().equals("")
				|| info.trim().equals("null")) ? mContext
				.getString(R.string.detail_default_message) : info;
		return info;
	}

	/**
	 * Item information adapter inner class
	 * 
	 */
	private class DetailViewListAdapter extends BaseAdapter {

		private Context aContext;
		private App app;
		/**
		 * Chooses between 8 and 10 fixed rows; the extra two are the progress title and the bar at
		 * the top.
		 */
		private boolean isDownloadingOrInstalling;
		private ProgressBar progressBar;
		private ArrayList<Comment> comments;
		private TextView progressText;
		/**
		 * Last percentage accepted by setProgressBarValue; seeds the bar and the text each time
		 * the progress row is rebuilt.
		 */
		private int progress;
		/**
		 * Set by getCount and read by getItemId and getView to place the rows after the comments,
		 * so those two assume getCount has run since the last mode change.
		 */
		private int listItemCount;

		public DetailViewListAdapter(Context context, App app) {
			aContext = context;
			this.app = app;
			progress = 0;
			isDownloadingOrInstalling = false;
			comments = app.getComment();
		}

		public void setProgressDisplayEnable(boolean enable) {
			this.isDownloadingOrInstalling = enable;
		}

		@Override
		public int getCount() {
			int shownCommentsCount = 0;
			// get current comments number
			if (comments != null) {
				final int BREAK_POINT = 3;
				int commentSize = comments.size();
				// Shows at most three comments: 5 comments give 3 rows, 2 give 2, and a null list
				// gives none.
				shownCommentsCount = commentSize > BREAK_POINT ? BREAK_POINT
						: commentSize;
			}
			final int DOWNLOADING_LIST_LENGTH = 10;
			final int UN_DOWNLOADING_LIST_LENGTH = 8;

			// check display mode
			if (isDownloadingOrInstalling) {
				// Example: 5 comments while downloading give 3 + 10 = 13 rows; with no comments
				// and no download the list has 8.
				listItemCount = shownCommentsCount + DOWNLOADING_LIST_LENGTH;
			} else {
				listItemCount = shownCommentsCount + UN_DOWNLOADING_LIST_LENGTH;
			}
			return listItemCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			// Rows other than the three special ones keep their position as their id.
			long specialId = position;

			// check display mode, offset base on displaying mode
			int specialCommentDistance;
			final int PROGRESS_UNIT_LENGTH = 2;
			int offsetCommentIndex = 0;
			if (isDownloadingOrInstalling) {
				offsetCommentIndex += PROGRESS_UNIT_LENGTH;
				// The distance equals the number of comment rows shown, which pushes the comment
				// entry and share rows down by that many.
				specialCommentDistance = listItemCount - 10;
			} else {
				specialCommentDistance = listItemCount - 8;
			}

			// check spacial comment item id
			if (position == 2 + offsetCommentIndex) { // user agreement
				specialId = DetailView.ENTER_AGREEMENT_ACTIVITY;
			} else if (position == 4 + specialCommentDistance + offsetCommentIndex) { // comment
				specialId = DetailView.ENTER_COMMENT_ACTIVITY;
			} else if (position == 5 + specialCommentDistance + offsetCommentIndex) { // share
				specialId = DetailView.ENTER_SHARE_ACTIVITY;
			}
			return specialId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every position from 0 to the count minus one matches one of the branches below and
			// gets a fresh view, so the convert view never ends up returned.
			View currentView = convertView;

			int specialCommentDistance;
			final int PROGRESS_UNIT_LENGTH = 2;
			int offsetCommentIndex = 0;

			// check display mode, offset base on displaying mode
			if (isDownloadingOrInstalling) {
				offsetCommentIndex += PROGRESS_UNIT_LENGTH;
				// The two progress rows take positions 0 and 1, and every other row is moved down
				// by offsetCommentIndex.
				if (position == 0) {
					currentView = getProgressBarContainerTitle();
				} else if (position == 1) {
					currentView = getProgressBarContainer();
				}
				specialCommentDistance = listItemCount - 10;
			} else {
				specialCommentDistance = listItemCount - 8;
			}

			// get current view by id
			if (position == 0 + offsetCommentIndex) { // title

				currentView = getAppTitle();
			} else if (position == 1 + offsetCommentIndex) { // description

				currentView = getAppDesc();
			} else if (position == 2 + offsetCommentIndex) { // user agreement

				currentView = getAppAgreement();
			} else if (position == 3 + offsetCommentIndex) { // comment title

				currentView = getCommentTitle();
			} else if (position == 4 + specialCommentDistance + offsetCommentIndex) { // comment
																						// intro

				currentView = getCommentAbout();
			} else if (position == 5 + specialCommentDistance + offsetCommentIndex) { // share

				currentView = getAppShare();
			} else if (position == 6 + specialCommentDistance + offsetCommentIndex) { // developer
																						// title

				currentView = getDeveloperTitle();
			} else if (position == 7 + specialCommentDistance + offsetCommentIndex) { // developer
																						// intro

				currentView = getDeveloperContent();
			}

			int commentBeginIndex = 4 + offsetCommentIndex;
			int commentEndIndex = 4 + specialCommentDistance
					+ offsetCommentIndex;
			// Positions from just after the comment title up to the comment entry row map to
			// comments 0, 1 and 2 in list order; with no comments the range is empty.
			for (int i = commentBeginIndex; i < commentEndIndex; i++) {
				if (position == i) {
					currentView = getCommentListItemView(i
							- commentBeginIndex);
					break;
				}
			}
			return currentView;
		}

		/**
		 * get title : Download times
		 * 
		 * @return
		 */
		private View getAppTitle() {
			// Under 1000 downloads the title is the download_times_3 text alone. From 1000 up, for
			// example 1500, it becomes download_times_3, then download_times_1, then 1500, then
			// download_times_2.
			int downLoadTimes = app.getDownloadTimes();
			String downLoadTimesTitle = mContext
					.getString(R.string.download_times_3);

			if (downLoadTimes >= 1000) {
				downLoadTimesTitle = new StringBuilder(downLoadTimesTitle)
						.append(mContext
								.getString(R.string.download_times_1))
						.append(downLoadTimes)
						.append(mContext
								.getString(R.string.download_times_2))
						.toString();
			}
			return getTitle(downLoadTimesTitle);
		}

		/**
		 * get title : comment
		 * 
		 * @return
		 */
		private View getCommentTitle() {
			return getTitle(mContext.getString(R.string.download_comment));
		}

		/**
		 * get title : developer
		 * 
		 * @return
		 */
		private View getDeveloperTitle() {
			return getTitle(mContext.getString(R.string.download_developer));
		}

		/**
		 * inflate R.layout.detail_view_list_group as current view
		 * 
		 * @param title
		 * @return
		 */
		private View getTitle(String title) {

			TextView currentView;
			// Inflated with no parent, so the layout root's own parameters are not applied; the
			// row's size comes only from the AbsListView parameters set below, using the width of
			// the rect from GeneralUtil.getScreenRect.
			currentView = (TextView) LayoutInflater.from(aContext).inflate(
					R.layout.detail_view_list_group, null);
			AbsListView.LayoutParams al = new AbsListView.LayoutParams(
					GeneralUtil.getScreenRect(mContext).width(),
					LayoutParams.WRAP_CONTENT);
			currentView.setLayoutParams(al);
			currentView.setText(title);
			return currentView;
		}

		/**
		 * get App Description
		 * 
		 * @return
		 */
		private View getAppDesc() {

			TextView currentView;
			currentView = (TextView) LayoutInflater.from(aContext).inflate(
					R.layout.detail_view_list_text, null);
			currentView.setText(app.getLongDesc());
			AbsListView.LayoutParams al = new AbsListView.LayoutParams(
					GeneralUtil.getScreenRect(mContext).width(),
					LayoutParams.WRAP_CONTENT);
			currentView.setLayoutParams(al);
			return currentView;
		}

		/**
		 * get Comment About
		 * 
		 * @return
		 */
		private View getCommentAbout() {
			TextView currentView;
			// Built in code rather than inflated: white bold 20dp text with fixed padding, the
			// same style the agreement and share rows use.
			currentView = new TextView(aContext);
			currentView.setText(mContext
					.getString(R.string.download_about_comment));
			currentView.setTextColor(Color.WHITE);
			currentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			currentView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			currentView.setPadding(10, 10, 5, 10);
			AbsListView.LayoutParams al = new AbsListView.LayoutParams(
					GeneralUtil.getScreenRect(mContext).width(),
					LayoutParams.WRAP_CONTENT);
			currentView.setLayoutParams(al);
			return currentView;
		}

		/**
		 * get user agreement view
		 * 
		 * @return
		 */
		private View getAppAgreement() {
			TextView currentView;
			currentView = new TextView(aContext);
			currentView.setText(mContext
					.getString(R.string.download_user_agreement));
			currentView.setTextColor(Color.WHITE);
			currentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			currentView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			currentView.setPadding(10, 10, 5, 10);
			AbsListView.LayoutParams al = new AbsListView.LayoutParams(
					GeneralUtil.getScreenRect(mContext).width(),
					LayoutParams.WRAP_CONTENT);
			currentView.setLayoutParams(al);
			return currentView;
		}

		/**
		 * get app share view
		 * 
		 * @return
		 */
		private View getAppShare() {
			TextView currentView;
			currentView = new TextView(aContext);
			currentView.setText(mContext.getString(R.string.detail_share));
			currentView.setTextColor(Color.WHITE);
			currentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			currentView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			currentView.setPadding(10, 10, 5, 10);
			AbsListView.LayoutParams al = new AbsListView.LayoutParams(
					GeneralUtil.getScreenRect(mContext).width(),
					LayoutParams.WRAP_CONTENT);
			currentView.setLayoutParams(al);
			return currentView;
		}

		/**
		 * get Developer Content View
		 * 
		 * @return
		 */
		private View getDeveloperContent() {
			TextView currentView;
			currentView = (TextView) LayoutInflater.from(aContext).inflate(
					R.layout.detail_view_list_text, null);
			// Text comes from addDeveloperContent, so a missing name or web page shows the default
			// message.
			currentView.setText(addDeveloperContent(app.getAuthor()));
			AbsListView.LayoutParams al = new AbsListView.LayoutParams(
					GeneralUtil.getScreenRect(mContext).width(),
					LayoutParams.WRAP_CONTENT);
			currentView.setLayoutParams(al);
			return currentView;
		}

		/**
		 * get each comment view
		 * 
		 * @param index
		 * @return
		 */
		private View getCommentListItemView(int index) {

			// index is 0 to 2 as computed in getView, and always below the number of comments.
			Comment comment = comments.get(index);
			CommentItemView civ = new CommentItemView(aContext);
			civ.setLayoutParams(new AbsListView.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			civ.updateByCommentContent(comment);
			// A clickable row handles its own clicks, so the list's item click listener is not
			// called for comment rows.
			civ.setClickable(true);

			return civ;
		}

		/**
		 * get progress bar
		 * 
		 * @return
		 */
		private View getProgressBarContainer() {
			RelativeLayout container = (RelativeLayout) LayoutInflater.from(
					aContext).inflate(R.layout.progressbar_text_2, null);

			AbsListView.LayoutParams al = new AbsListView.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			container.setLayoutParams(al);

			// These fields point at the most recently built bar, the row that the list shows after
			// notifyAllToList. The stored progress seeds each rebuild.
			progressBar = (ProgressBar) container
					.findViewById(R.id.download_progressbar);
			progressBar.setProgress(progress);

			progressText = (TextView) container
					.findViewById(R.id.daowload_progress_text);

			// initial progress
			String displayProgressText = new StringBuilder(
					aContext.getString(R.string.downloading_in_detail_page))
					.append("...  ")
					.append(progress)
					.append("%")
					.toString();
			progressText.setText(displayProgressText);

			container.setBackgroundColor(Color.GRAY);
			return container;
		}

		/**
		 * get progress bar title
		 * 
		 * @return
		 */
		private View getProgressBarContainerTitle() {
			String titleString = mContext
					.getString(R.string.downloading_in_detail_page);
			return getTitle(titleString);
		}

		/**
		 * set progress bar value
		 * 
		 * @param progress
		 */
		void setProgressBarValue(int progress) {
			// Does nothing until a progress row exists, or when the value is outside 0 to 100. An
			// accepted value clears the indeterminate mode set by setProgressBarTextInit and
			// replaces the text with just the number and a percent sign, without the label a
			// rebuilt row shows.
			if (progressBar != null) {
				if (progressText != null) {
					if (progress >= 0 && progress <= 100) {
						progressBar.setIndeterminate(false);
						progressBar.setProgress(progress);
						progressText.setText(new StringBuilder()
								.append(progress).append("%").toString());

						this.progress = progress;
					}
				}
			}
		}

		/**
		 * setup progress bar text
		 */
		void setProgressBarTextInit() {
			// Switches the current bar to indeterminate with the installing text. The stored
			// percentage is kept, so a later rebuild of the row shows the determinate bar with
			// that value again.
			if (progressBar != null) {
				if (progressText != null) {
					progressBar.setIndeterminate(true);
					progressText.setText(R.string.init_installing);
				}
			}
		}

	}

	/**
	 * whether the progress unit is displayed
	 * 
	 * @return
	 */
	public boolean isProgressDisplayEnable() {
		// False before setApp; otherwise reports the flag, which may differ from what the list
		// shows until notifyAllToList runs.
		if (adapter == null) {
			return false;
		}
		return adapter.isDownloadingOrInstalling;
	}

}
