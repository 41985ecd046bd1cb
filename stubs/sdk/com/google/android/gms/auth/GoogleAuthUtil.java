/*
 * Stand-in for Google's token service: every call gives the account a fresh access token.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.util.UUID;

public class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope) {
        return "google-" + UUID.randomUUID();
    }
}
