package com.elvovia.ad.internal.ad.legacy_config;

import org.json.JSONException;
import org.json.JSONObject;

// The tap action of the playing video.
public class ClickConfig {
    public final ClickAction action;

    public ClickConfig(JSONObject json) throws JSONException {
        this.action = json.has("action") ? new ClickAction(json.getJSONObject("action")) : null;
    }
}
