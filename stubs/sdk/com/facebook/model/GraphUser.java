package com.facebook.model;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph user: its JSON.
 */
public interface GraphUser {
    JSONObject getInnerJSONObject();
}
