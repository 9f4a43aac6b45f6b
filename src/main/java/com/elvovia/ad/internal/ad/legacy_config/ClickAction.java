package com.elvovia.ad.internal.ad.legacy_config;

import org.json.JSONException;
import org.json.JSONObject;

// A tap action, taken only once enabledAfterMs of the video has played.
public class ClickAction {
    public final int enabledAfterMs;
    public final ClickActionType type;

    public ClickAction(JSONObject json) throws JSONException {
        this.enabledAfterMs = json.getInt("enabledAfterMs");
        this.type = ClickActionType.valueOf(json.getString("type"));
    }
}
