package com.elvovia.ad.internal.ad.custom_layout;

import org.json.JSONException;
import org.json.JSONObject;

// What a tap on a layout element does; url is read by OPEN_URL only.
public class CustomLayoutAction {
    public final CustomLayoutActionType type;
    public final String url;

    public CustomLayoutAction(CustomLayoutActionType type, String url) {
        this.type = type;
        this.url = url;
    }

    public CustomLayoutAction(JSONObject json) throws JSONException {
        this(CustomLayoutActionType.valueOf(json.getString("type")), json.optString("url", null));
    }
}
