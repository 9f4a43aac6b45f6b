package com.elvovia.ad.internal.ad.legacy_config;

import org.json.JSONException;
import org.json.JSONObject;

// Where the skip icon and the countdown sit while the video plays.
public class ButtonsConfig {
    public final CornerPosition skipButtonPosition;
    public final CornerPosition countdownPosition;

    public ButtonsConfig(JSONObject json) throws JSONException {
        this.skipButtonPosition = CornerPosition.valueOf(json.getString("skipButtonPosition"));
        this.countdownPosition = CornerPosition.valueOf(json.getString("countdownPosition"));
    }
}
