/*
 * Backs a story's comment list, with an add-comment row fixed at position 0 and the fetched
 * comments after it in reverse array order. Comments are fetched from CommentsManager on a
 * background thread, both at construction and after a delete. Each result goes to setComments,
 * which swaps the array and calls the activity's notifyDataChanges on the UI thread. The
 * activity's loading mask is shown before each fetch, and this class hides it only when a fetch
 * fails or a delete returns null. Delete buttons carry their row position as a tag, so the click
 * listener can find the comment's "_id".
 */
package com.norrerix.clinicalsense.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norrerix.clinicalsense.CommentsActivity;
import com.norrerix.clinicalsense.R;
import com.norrerix.clinicalsense.helper.CommentsManager;
import com.norrerix.clinicalsense.helper.Utils;
import com.norrerix.clinicalsense.helper.ui.HTTPImageView;

import java.sql.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsAdapter extends BaseAdapter implements ListAdapter {
    private CommentsActivity activity;
    private Context context;
    /**
     * Stays null until the first load reaches the UI thread; getCount treats null as an empty list
     * with no add-comment row.
     */
    private JSONArray comments;
    private String storyID;

    /**
     * Loading starts at once, so getCount returns 0 until the loaded comments reach the UI thread.
     */
    public CommentsAdapter(CommentsActivity c, String storyID) throws Exception {
        context = c.getApplicationContext();
        this.activity = c;
        this.storyID = storyID;
        loadData();
    }

    // Load the comments of the story
    public void loadData() {
        // The mask is shown here; on success this class does not hide it.
        activity.showLoading(true);

        // load off the UI thread
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The network call runs on the worker thread, and only the assignment of its
                    // result is posted to the UI thread.
                    setComments(CommentsManager.getSharedInstace().getComments(storyID));
                } catch (Exception e) {
                    // On failure the comments stay as they were and only the loading mask goes.
                    e.printStackTrace();
                    activity.showLoading(false);
                }
            }
        }).start();
    }

    // The list changes on the UI thread only, together with its notification.
    private void setComments(final JSONArray newComments) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                comments = newComments;
                activity.notifyDataChanges();
            }
        });
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getCount() {
        if (comments == null) {
            return 0;
        } else {
            // extra 1 for add comment row
            return comments.length() + 1;
        }
    }

    @Override
    public Object getItem(int position) {
        JSONObject object = null;

        // if not add comment row
        if (position != 0) {
            // Example with 3 comments: position 1 reads index 2 and position 3 reads index 0,
            // while position 0 returns null for the add-comment row.
            try {
                // reverse index so the last comment in the array comes first
                object = comments.getJSONObject(comments.length() - position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return object;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater factory = LayoutInflater.from(context);
        View row;
        // convertView is not reused, so every call inflates a fresh row.
        if (position == 0) {
            row = factory.inflate(R.layout.add_comment_row, null);
            return row;
        } else {
            row = factory.inflate(R.layout.comments_row, null);

            JSONObject comment = (JSONObject) getItem(position);

            TextView commentText = (TextView) row.findViewById(R.id.commentText);
            TextView authorName = (TextView) row.findViewById(R.id.authorName);
            TextView commentDate = (TextView) row.findViewById(R.id.commentDate);
            Button deleteButton = (Button) row.findViewById(R.id.deleteButton);
            HTTPImageView profileImage = (HTTPImageView) row.findViewById(R.id.profileImage);

            try {
                commentText.setText(comment.getString("text"));
                authorName.setText(comment.getString("name"));
                // "time" is read in seconds and converted to milliseconds, for example 90 becomes
                // 90000.
                Date date = new Date(comment.getLong("time") * 1000L);
                commentDate.setText(Utils.dateAgo(date));
                // A comment with no "canDelete" field gets no delete button.
                if (comment.optBoolean("canDelete", false)) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
                // The tag stores the adapter position, not the comment id. The listener maps it
                // back through getItem against the list as it stands at click time.
                deleteButton.setTag(position);
                deleteButton.setOnClickListener(deleteClickListener);
                // If any earlier field is missing, the exception skips the remaining steps for
                // this row, including the image load.
                profileImage.loadHTTPImage(comment.getString("profile_image"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return row;
    }

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // get the position of the delete button clicked
            int position = (Integer) v.getTag();

            // A comment without "_id" sends an empty id to deleteComment.
            final String comment_id = ((JSONObject) getItem(position)).optString("_id", "");
            activity.showLoading(true);

            // delete off the UI thread
            new Thread(new Runnable() {
                public void run() {
                    // The returned array replaces the whole list, so the deleted comment
                    // disappears without a separate reload.
                    JSONArray newComments = CommentsManager.getSharedInstace().deleteComment(storyID, comment_id);
                    // A null result keeps the current list and only hides the loading mask.
                    if (newComments != null) {
                        setComments(newComments);
                    } else {
                        activity.showLoading(false);
                    }
                }
            }).start();
        }
    };
}
