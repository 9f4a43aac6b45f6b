/*
 * Reads the required mode name. A missing key throws JSONException, and an unknown name throws
 * IllegalArgumentException.
 */
package com.elvovia.ad.internal.ad.format_config;

import org.json.JSONException;
import org.json.JSONObject;

// What the player does after view-through.
public class ContinueConfig {
    public final ContinueMode mode;

    public ContinueConfig(JSONObject json) throws JSONException {
        this.mode = ContinueMode.valueOf(json.getString("mode"));
    }
}
