package com.norrerix.clinicalsense.helper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The comments calls of the app's server. Each call sends the signed-in user's auth info, so the
 * server can tell the user's own comments.
 */
public class CommentsManager {

    private static CommentsManager sharedInstance = null;
    private NetworkHelper networkHelper = new NetworkHelper();

    public static CommentsManager getSharedInstace() {
        if (sharedInstance == null) {
            sharedInstance = new CommentsManager();
        }
        return sharedInstance;
    }

    /**
     * The story's comments, oldest first.
     */
    public JSONArray getComments(String storyID) throws Exception {
        JSONObject request = new JSONObject();
        request.put("story_id", storyID);
        AuthenticationHelper auth = AuthenticationHelper.getSharedInstace();
        if (auth.isAuthenticated())
            request.put("auth", auth.getAuthenticationInfo());
        return networkHelper.apiPostJSONObject(Config.COMMENTS_LIST_URL, request).getJSONArray("comments");
    }

    public boolean addComment(String storyID, String text) throws Exception {
        JSONObject request = userRequest(storyID);
        request.put("text", text);
        return networkHelper.apiPostJSONObject(Config.COMMENTS_ADD_URL, request).optBoolean("added", false);
    }

    /**
     * The story's comments after the delete, null on failure.
     */
    public JSONArray deleteComment(String storyID, String commentID) {
        try {
            JSONObject request = userRequest(storyID);
            request.put("comment_id", commentID);
            return networkHelper.apiPostJSONObject(Config.COMMENTS_DELETE_URL, request).getJSONArray("comments");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private JSONObject userRequest(String storyID) throws Exception {
        AuthenticationHelper auth = AuthenticationHelper.getSharedInstace();
        JSONObject user = auth.getUserData();
        JSONObject request = new JSONObject();
        request.put("story_id", storyID);
        request.put("auth", auth.getAuthenticationInfo());
        request.put("name", user.optString("name", ""));
        request.put("profile_image", user.optString("profile_image", ""));
        return request;
    }
}
