/*
 * Stand-in for a Graph API request. The "me" request answers, on the main thread, the local user
 * whose id and name come from the settings stub.signin.id and stub.signin.name; with no open
 * session it answers no user.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

public class Request {

    /** Gets the user of a "me" request. */
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphUser user = null;
                if (session != null && session.isOpened()) {
                    final JSONObject json = new JSONObject();
                    try {
                        json.put("id", System.getProperty("stub.signin.id", "local-user"));
                        json.put("name", System.getProperty("stub.signin.name", "Local User"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    user = new GraphUser() {
                        @Override
                        public JSONObject getInnerJSONObject() {
                            return json;
                        }
                    };
                }
                callback.onCompleted(user, new Response());
            }
        });
    }
}
