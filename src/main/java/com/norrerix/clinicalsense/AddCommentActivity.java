/*
 * Lets the user write a comment on one story, after first signing in through Facebook or Google+
 * if not yet authenticated. The comment box starts disabled and is enabled either at creation,
 * when already authenticated, or when the sign-on service calls userLoggedIn. Each login click
 * creates a new sign-on service, which gets the activity results, and the delegate callbacks
 * switch the progress and login masks. Adding a comment runs CommentsManager on a background
 * thread, and the screen then finishes with one of three result codes that CommentsActivity
 * checks.
 */
package com.norrerix.clinicalsense;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.norrerix.clinicalsense.helper.AuthenticationHelper;
import com.norrerix.clinicalsense.helper.CommentsManager;
import com.norrerix.clinicalsense.helper.StoryManager;
import com.norrerix.clinicalsense.singlesignon.SingleSignOnDelegate;
import com.norrerix.clinicalsense.singlesignon.SingleSignOnService;
import com.norrerix.clinicalsense.singlesignon.SingleSignOnServiceFacebook;
import com.norrerix.clinicalsense.singlesignon.SingleSignOnServiceGooglePlus;

import org.json.JSONObject;

public class AddCommentActivity extends Activity implements SingleSignOnDelegate {

	/**
	 * The codes are passed directly to setResult, and CommentsActivity compares resultCode against
	 * these constants.
	 */
	public static final int COMMENT_ADD_SUCCESS = 0;
	public static final int COMMENT_ADD_FAILED = 1;
	public static final int COMMENT_ADD_CANCELED = 2;

	private String storyID;
	private EditText commentText;
	private SingleSignOnService service;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_comment);

		// GET STORY ID
		storyID = getIntent().getExtras().getString(StoryManager.INTENT_EXTRA_STORY_ID);

		// COMMENT TEXT
		commentText = (EditText) findViewById(R.id.commentText);

		// ACCOUNT LOGIN
		if (AuthenticationHelper.getSharedInstace().isAuthenticated()) {
			// user already authenticated
			findViewById(R.id.loginMask).setVisibility(View.GONE);
			// The enabled state is the flag that onResume reads to decide whether to show the
			// keyboard.
			commentText.setEnabled(true);
		}

		ImageButton facebookButton = (ImageButton) findViewById(R.id.facebookButton);
		facebookButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loginFacebook();
			}
		});

		ImageButton googleButton = (ImageButton) findViewById(R.id.googleButton);
		googleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loginGooglePlus();
			}
		});

		// BUTTONS
		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishWithResult(COMMENT_ADD_CANCELED);
			}
		});

		Button addButton = (Button) findViewById(R.id.addButton);
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps are ignored unless the user is signed in and the text is non-blank after
				// trimming, so "   " does nothing.
				if (AuthenticationHelper.getSharedInstace().isAuthenticated()) {
					if (commentText.getText().toString().trim().length() > 0) {
						addComment();
					}
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The keyboard is requested only for an enabled box, meaning only after authentication.
		if (commentText.isEnabled()) {
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			commentText.requestFocus();
			imm.showSoftInput(commentText, 0);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards results to whichever sign-on service was started last, since each login click
		// replaces it. Before any login click there is none.
		if (service != null)
			service.onActivityResult(requestCode, resultCode, data);
	}

	// SINGLE SIGN
	private void loginFacebook() {
		// Replaces any earlier service, so later activity results reach only the provider chosen
		// last.
		service = new SingleSignOnServiceFacebook(this);
		service.startAuthentication();
	}

	private void loginGooglePlus() {
		service = new SingleSignOnServiceGooglePlus(this);
		service.startAuthentication();
	}

	@Override
	public void authenticationStarted() {
		findViewById(R.id.progressMask).setVisibility(View.VISIBLE);
	}

	@Override
	public void loginFailed() {
		// A failed login hides the progress mask and shows the login mask again, so another
		// provider can be tried.
		View progressMask = findViewById(R.id.progressMask);
		View loginMask = findViewById(R.id.loginMask);
		progressMask.setVisibility(View.GONE);
		loginMask.setVisibility(View.VISIBLE);
	}

	@Override
	public void userLoggedIn(JSONObject authInfo, JSONObject normalizedUser, JSONObject rawUser) {
		View progressMask = findViewById(R.id.progressMask);
		View loginMask = findViewById(R.id.loginMask);
		progressMask.setVisibility(View.GONE);
		loginMask.setVisibility(View.GONE);
		commentText.setEnabled(true);
	}

	// ADD COMMENT
	private void addComment() {
		// The progress mask stays up until finishWithResult closes the screen, which blocks
		// further taps.
		findViewById(R.id.progressMask).setVisibility(View.VISIBLE);

		// The network call runs off the UI thread. An exception is reported as COMMENT_ADD_FAILED,
		// the same as a false result.
		Thread runner = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					boolean added = CommentsManager.getSharedInstace().addComment(storyID,
							commentText.getText().toString());
					if (added) {
						finishWithResult(COMMENT_ADD_SUCCESS);
					} else {
						finishWithResult(COMMENT_ADD_FAILED);
					}
				} catch (Exception e) {
					e.printStackTrace();
					finishWithResult(COMMENT_ADD_FAILED);
				}
			}
		});
		runner.start();
	}

	/**
	 * Posts to the UI thread because this is called from both the worker thread and the cancel
	 * button's click handler.
	 */
	private void finishWithResult(final int result) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setResult(result);
				finish();
			}
		});
	}
}
