package com.elvovia.ad.internal.ad.fullscreen;

import org.json.JSONException;
import org.json.JSONObject;

// How ON_TAP overlays behave: whether they show at all, and after how many ms they fade out (null: never).
public class ViewStyle {
    public final boolean enabled;
    public final Integer hideDelay;

    public ViewStyle(JSONObject json) throws JSONException {
        this.enabled = json.getBoolean("enabled");
        this.hideDelay = json.has("hideDelay") ? json.getInt("hideDelay") : null;
    }
}
