/*
 * Holds the stored sound setting and turns it to and from JSON under the key enabledState, kept as
 * the enum constant's name.
 */
package com.elvovia.ad.internal;

import com.elvovia.ad.internal.ad.EnabledState;

import org.json.JSONException;
import org.json.JSONObject;

// The SDK settings kept on disk between starts.
public class StoredConfig {

    public final EnabledState enabledState;

    public StoredConfig(EnabledState enabledState) {
        this.enabledState = enabledState;
    }

    public StoredConfig(JSONObject json) throws JSONException {
        // A missing key throws JSONException, and an unknown name throws IllegalArgumentException.
        this.enabledState = EnabledState.valueOf(json.getString("enabledState"));
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("enabledState", this.enabledState.name());
    }
}
