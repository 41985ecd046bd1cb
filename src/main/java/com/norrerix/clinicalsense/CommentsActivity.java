/*
 * Lists the comments of a story named by intent extras, with the story's title and disease in the
 * top bar from StoryManager, and records the visit with analytics. A CommentsAdapter supplies the
 * rows. A tap on the first row opens AddCommentActivity for a result: success reloads the adapter,
 * failure shows an alert, and cancel does nothing. showLoading and notifyDataChanges post their
 * work to the UI thread, so they can be called from other threads.
 */
package com.norrerix.clinicalsense;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.norrerix.clinicalsense.adapter.CommentsAdapter;
import com.norrerix.clinicalsense.analytics.ClinicalSenseAnalytics;
import com.norrerix.clinicalsense.helper.StoryManager;

import org.json.JSONObject;

public class CommentsActivity extends Activity {

	private static final int ADD_COMMENT_RESULT = 10;

	private String storyID;
	private String storyLang;
	private View progressMask;
	private CommentsAdapter commentsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments);

		// Reopens a cached Facebook session if there is one, without showing login UI and without
		// a callback.
		Session.openActiveSession(this, false, null);

		// GET STORY ID
		storyID = getIntent().getExtras().getString(StoryManager.INTENT_EXTRA_STORY_ID);
		storyLang = getIntent().getExtras().getString(StoryManager.INTENT_EXTRA_STORY_LANG);

		// TRACK
		ClinicalSenseAnalytics.trackComments(storyID);

		// GET STORY INFO
		JSONObject storyInfo = StoryManager.getSharedInstace().getStoryInfo(storyID, storyLang);

		// UPDATE HEAD
		TextView topbarTitle = (TextView) findViewById(R.id.topbarTitle);
		// Falls back to the play_story string when the story has no name.
		topbarTitle.setText(storyInfo.optString("name", getString(R.string.play_story)));
		TextView topbarDisease = (TextView) findViewById(R.id.topbarDisease);
		topbarDisease.setText(storyInfo.optString("disease", ""));

		// LOADING
		progressMask = findViewById(R.id.progressMask);

		try {
			commentsAdapter = new CommentsAdapter(this, storyID);
			ListView commentsList = (ListView) findViewById(R.id.commentsList);
			commentsList.setAdapter(commentsAdapter);
			commentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					// Only the first row opens the add-comment screen; taps on other rows do
					// nothing here.
					if (position == 0) {
						addComment();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showLoading(final boolean visible) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressMask.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * Hides the loading mask and then refreshes the list, both on the UI thread.
	 */
	public void notifyDataChanges() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showLoading(false);
				commentsAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for this request code are handled; a COMMENT_ADD_CANCELED result falls
		// through with no action.
		if (requestCode == ADD_COMMENT_RESULT) {
			if (resultCode == AddCommentActivity.COMMENT_ADD_SUCCESS) {
				// comment added
				commentsAdapter.loadData();
			} else if (resultCode == AddCommentActivity.COMMENT_ADD_FAILED) {
				// error adding comment
				new AlertDialog.Builder(this).setTitle(getString(R.string.error))
						.setMessage(getString(R.string.add_comment_error)).setPositiveButton(getString(R.string.ok), null).show();
			}
		}
	}

	private void addComment() {
		Intent intent = new Intent(this, AddCommentActivity.class);
		intent.putExtra(StoryManager.INTENT_EXTRA_STORY_ID, storyID);
		// Both the story ID and the language are forwarded, although AddCommentActivity reads only
		// the ID.
		intent.putExtra(StoryManager.INTENT_EXTRA_STORY_LANG, storyLang);
		startActivityForResult(intent, ADD_COMMENT_RESULT);
	}

}
