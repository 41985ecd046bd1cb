/*
 * Stand-in for Google Cloud Messaging: there is no push service here, so register hands out a
 * fresh registration token on every call.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.UUID;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) {
        return "gcm-" + UUID.randomUUID();
    }
}
