package com.elvovia.ad.internal.media_config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// The app's media settings sent with each ad response: the default sound state, how long the
// cached ads stay fresh, whether Moat runs, and the media ids shown in web views.
public class MediaConfig implements Serializable {

    public final boolean defaultEnabled;
    public final long refreshIntervalMs;
    public final boolean moatEnabled;
    public final List<String> webViewMediaIds;

    public MediaConfig(JSONObject json) throws JSONException {
        this.defaultEnabled = json.getBoolean("defaultEnabled");
        this.refreshIntervalMs = json.getLong("refreshIntervalMs");
        this.moatEnabled = json.getBoolean("moatEnabled");
        JSONArray ids = json.optJSONArray("webViewMediaIds");
        if (ids == null) {
            this.webViewMediaIds = null;
        } else {
            this.webViewMediaIds = new ArrayList<>();
            for (int i = 0; i < ids.length(); i++) {
                this.webViewMediaIds.add(ids.getString(i));
            }
        }
    }
}
