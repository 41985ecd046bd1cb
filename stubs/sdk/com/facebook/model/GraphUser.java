/*
 * Stand-in for the Facebook SDK's Graph user: its JSON.
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphUser {
    JSONObject getInnerJSONObject();
}
