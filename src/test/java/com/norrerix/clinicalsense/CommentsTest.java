/*
 * Drives the comment screens against the test server: listing, signing in with Google or Facebook,
 * posting, cancelling, a refused post and deleting. Helpers post comments as another user directly
 * through NetworkHelper, open CommentsActivity for story 1 in English and wait for a row count,
 * and sign in on AddCommentActivity until its text field is enabled. Row 0 of the list opens the
 * add-comment screen, so comments start at position 1 and every row count includes that row.
 * Robolectric doesn't pass an activity's result back by itself, so tests hand results to
 * CommentsActivity with receiveResult using the same request intent.
 */
package com.norrerix.clinicalsense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.norrerix.clinicalsense.adapter.CommentsAdapter;
import com.norrerix.clinicalsense.helper.AuthenticationHelper;
import com.norrerix.clinicalsense.helper.CommentsManager;
import com.norrerix.clinicalsense.helper.Config;
import com.norrerix.clinicalsense.helper.NetworkHelper;
import com.norrerix.clinicalsense.helper.StoryManager;
import com.norrerix.clinicalsense.singlesignon.SingleSignOnServiceGooglePlus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class CommentsTest extends AppTestBase {

    private static Intent storyIntent(Class<?> activity) {
        // Every comment screen in this class gets story 1 in English through the StoryManager
        // extra keys.
        return new Intent(RuntimeEnvironment.getApplication(), activity)
                .putExtra(StoryManager.INTENT_EXTRA_STORY_ID, "1").putExtra(StoryManager.INTENT_EXTRA_STORY_LANG, "en");
    }

    /** Another user of the server comments on story 1. */
    private static void otherUserComments(String... texts) throws Exception {
        // These requests go out directly with their own auth object, apart from the app's
        // AuthenticationHelper, so the comments belong to a user other than the one signed in on
        // the device.
        NetworkHelper network = new NetworkHelper();
        JSONObject auth = new JSONObject().put("service", "GooglePlus").put("id", "other").put("access_token", "t");
        // The other user is saved first, and the same auth object is then sent with each comment.
        network.apiPostJSONObject(Config.COMMENTS_SAVE_USER_URL, auth);
        for (String text : texts) {
            network.apiPostJSONObject(Config.COMMENTS_ADD_URL, new JSONObject().put("story_id", "1").put("auth", auth)
                    .put("text", text).put("name", "Dr. Other").put("profile_image", Config.SERVER + "/files/user.png"));
        }
    }

    /**
     * rows includes the add-comment row, so 1 means the story has no comments yet.
     */
    private static CommentsActivity openComments(int rows) {
        CommentsActivity comments = launch(CommentsActivity.class, storyIntent(CommentsActivity.class));
        ListView list = comments.findViewById(R.id.commentsList);
        waitFor(() -> list.getAdapter().getCount() == rows);
        return comments;
    }

    /** The add-comment screen that the first row of the comments opens. */
    private static Intent addCommentRequest(CommentsActivity comments) {
        ((ListView) comments.findViewById(R.id.commentsList)).performItemClick(null, 0, 0);
        // Returning the started intent lets a test check its target, or pass it to launch and
        // later to receiveResult as the same request.
        return nextStarted(comments);
    }

    /** Signs in with the given button of the add-comment screen and waits until it is done. */
    private static AddCommentActivity signIn(int button) {
        return signIn(storyIntent(AddCommentActivity.class), button);
    }

    /**
     * The comment field starts disabled and is enabled only once sign-in finishes, which is what
     * the wait polls. The hidden login mask and isAuthenticated then confirm the sign-in.
     */
    private static AddCommentActivity signIn(Intent request, int button) {
        AddCommentActivity add = launch(AddCommentActivity.class, request);
        assertFalse(add.findViewById(R.id.commentText).isEnabled());
        add.findViewById(button).performClick();
        waitFor(() -> add.findViewById(R.id.commentText).isEnabled());
        assertEquals(View.GONE, add.findViewById(R.id.loginMask).getVisibility());
        assertTrue(AuthenticationHelper.getSharedInstace().isAuthenticated());
        return add;
    }

    private static void post(AddCommentActivity add, String text) {
        ((EditText) add.findViewById(R.id.commentText)).setText(text);
        add.findViewById(R.id.addButton).performClick();
    }

    @Test
    public void commentsListNewestFirstAndFirstRowOpensAddComment() throws Exception {
        openCatalog();
        // The two comments are posted in order, so the second is the newest and shows at position
        // 1.
        otherUserComments("First thoughts", "Second thoughts");
        CommentsActivity comments = openComments(3);
        ListAdapter adapter = ((ListView) comments.findViewById(R.id.commentsList)).getAdapter();
        View newest = adapter.getView(1, null, null);
        assertEquals("Second thoughts", text(newest, R.id.commentText));
        assertEquals("Dr. Other", text(newest, R.id.authorName));
        // The date reads Today because the comment was posted moments before.
        assertEquals("Today", text(newest, R.id.commentDate));
        // Another user's comment shows no delete button.
        assertEquals(View.GONE, newest.findViewById(R.id.deleteButton).getVisibility());
        assertEquals("First thoughts", text(adapter.getView(2, null, null), R.id.commentText));

        assertEquals(AddCommentActivity.class.getName(), addCommentRequest(comments).getComponent().getClassName());
    }

    @Test
    public void commentsReachTheListOnTheUiThreadAndAFailedLoadEndsTheLoading() throws Exception {
        openCatalog();
        CommentsActivity comments = openComments(1);
        ListView list = comments.findViewById(R.id.commentsList);
        otherUserComments("Only on the UI thread");
        // The server answers only when the test lets go of it, so the reload's answer comes in
        // while the main looper has nothing else to do.
        synchronized (server) {
            ((CommentsAdapter) list.getAdapter()).loadData();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Once the server is released, this loop sleeps while the main looper is idle, until the
        // reload's answer is queued on it. The count is still 1 at that point, so the answer has
        // not changed the list from a background thread.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(android.os.Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, list.getAdapter().getCount());
        // Running the looper applies the queued answer, which gives two rows.
        waitFor(() -> list.getAdapter().getCount() == 2);

        withServerAway(() -> {
            // With the server stopped the load fails, and the wait passes only if the progress
            // mask is hidden anyway.
            CommentsActivity failed = launch(CommentsActivity.class, storyIntent(CommentsActivity.class));
            waitFor(() -> failed.findViewById(R.id.progressMask).getVisibility() == View.GONE);
        });
    }

    @Test
    public void googleSignInThatIsCancelledOrCannotBeResolvedFails() {
        AddCommentActivity add = launch(AddCommentActivity.class, storyIntent(AddCommentActivity.class));
        // A cancelled result that arrives before any sign-in has started must leave the screen
        // usable.
        add.onActivityResult(100, Activity.RESULT_CANCELED, null);
        add.findViewById(R.id.googleButton).performClick();
        // Tapping Google shows the progress mask, and the cancelled result that follows hides it
        // again.
        assertEquals(View.VISIBLE, add.findViewById(R.id.progressMask).getVisibility());
        add.onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, add.findViewById(R.id.progressMask).getVisibility());

        // A second Google service object on the same activity starts sign-in. A connection failure
        // that can't be resolved hides the progress mask and shows the login mask again.
        SingleSignOnServiceGooglePlus google = new SingleSignOnServiceGooglePlus(add);
        google.startAuthentication();
        assertEquals(View.VISIBLE, add.findViewById(R.id.progressMask).getVisibility());
        google.onConnectionFailed(new ConnectionResult(null));
        assertEquals(View.GONE, add.findViewById(R.id.progressMask).getVisibility());
        assertEquals(View.VISIBLE, add.findViewById(R.id.loginMask).getVisibility());
    }

    @Test
    public void googleSignInThenCommentIsPostedAndListed() throws Exception {
        openCatalog();
        CommentsActivity comments = openComments(1);
        Intent request = addCommentRequest(comments);
        AddCommentActivity add = signIn(request, R.id.googleButton);
        post(add, "Great case");
        waitFor(add::isFinishing);
        // The add screen finishes with COMMENT_ADD_SUCCESS, and that code is handed to the
        // comments screen next.
        assertEquals(AddCommentActivity.COMMENT_ADD_SUCCESS, shadowOf(add).getResultCode());

        // After receiving the success result, the comments screen reloads, and the new comment
        // appears at position 1.
        shadowOf(comments).receiveResult(request, AddCommentActivity.COMMENT_ADD_SUCCESS, null);
        waitFor(() -> ((ListView) comments.findViewById(R.id.commentsList)).getAdapter().getCount() == 2);
        View own = ((ListView) comments.findViewById(R.id.commentsList)).getAdapter().getView(1, null, null);
        assertEquals("Great case", text(own, R.id.commentText));
        assertEquals("Local User", text(own, R.id.authorName));
    }

    @Test
    public void facebookSignInPostsTheComment() throws Exception {
        openCatalog();
        AddCommentActivity add = signIn(R.id.facebookButton);
        // The stored authentication info records which service the user signed in with.
        assertEquals("Facebook", AuthenticationHelper.getSharedInstace().getAuthenticationInfo().getString("service"));
        post(add, "Seen one like it");
        waitFor(add::isFinishing);
        // CommentsManager also holds the comment for story 1 at position 0, marked canDelete
        // because the signed-in user wrote it.
        JSONArray stored = CommentsManager.getSharedInstace().getComments("1");
        assertEquals("Seen one like it", stored.getJSONObject(0).getString("text"));
        assertTrue(stored.getJSONObject(0).getBoolean("canDelete"));
    }

    @Test
    public void blankCommentIsNotSentCancelAndFailedPost() throws Exception {
        openCatalog();
        AddCommentActivity add = signIn(R.id.googleButton);
        // A comment of spaces alone is not sent, so the screen is still open after the looper
        // runs.
        post(add, "   ");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(add.isFinishing());
        // Cancel finishes the screen with COMMENT_ADD_CANCELED.
        add.findViewById(R.id.cancelButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(AddCommentActivity.COMMENT_ADD_CANCELED, shadowOf(add).getResultCode());

        // After the server is reset, a post from a new add-comment screen is refused, and that
        // screen finishes with COMMENT_ADD_FAILED.
        server.reset();
        AddCommentActivity refused = launch(AddCommentActivity.class, storyIntent(AddCommentActivity.class));
        post(refused, "Not saved");
        waitFor(refused::isFinishing);
        assertEquals(AddCommentActivity.COMMENT_ADD_FAILED, shadowOf(refused).getResultCode());

        CommentsActivity comments = openComments(1);
        // Handing the failed result to the comments screen shows the add_comment_error dialog.
        shadowOf(comments).receiveResult(addCommentRequest(comments), AddCommentActivity.COMMENT_ADD_FAILED, null);
        assertEquals(comments.getString(R.string.add_comment_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void onlyOwnCommentsCanBeDeleted() throws Exception {
        openCatalog();
        otherUserComments("Not mine");
        post(signIn(R.id.googleButton), "Mine");
        // An exception from getComments counts as not done yet, so the wait keeps polling while
        // the post is still under way.
        waitFor(() -> {
            try {
                return CommentsManager.getSharedInstace().getComments("1").length() == 2;
            } catch (Exception e) {
                return false;
            }
        });
        CommentsActivity comments = openComments(3);
        ListView list = comments.findViewById(R.id.commentsList);
        // The user's own comment is the newest, at position 1, and the other user's comment is at
        // position 2.
        View mine = list.getAdapter().getView(1, null, null);
        assertEquals(View.GONE, list.getAdapter().getView(2, null, null).findViewById(R.id.deleteButton).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.deleteButton).getVisibility());

        mine.findViewById(R.id.deleteButton).performClick();
        // After the delete, two rows remain: the add-comment row and the other user's comment.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Not mine", text(list.getAdapter().getView(1, null, null), R.id.commentText));
    }
}
