/*
 * Stand-in for the Facebook SDK's login session. There is no Facebook here: a login that may show
 * its UI signs in the local user at once with a fresh access token; one that may not only reopens
 * the session already open.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Session {

    /** Told of every change of a session's state. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;

    private final String accessToken = "facebook-" + UUID.randomUUID();
    private SessionState state = SessionState.OPENED;

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
        if (activeSession == null || !activeSession.isOpened()) {
            if (!allowLoginUI)
                return null;
            activeSession = new Session();
        }
        final Session session = activeSession;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.call(session, session.state, null);
                }
            });
        }
        return session;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
