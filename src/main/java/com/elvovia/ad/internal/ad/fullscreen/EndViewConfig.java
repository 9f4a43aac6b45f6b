package com.elvovia.ad.internal.ad.fullscreen;

import org.json.JSONException;
import org.json.JSONObject;

// What follows view-through in full screen: the default end screen, closing, replaying from the
// playing screen, or a custom end screen.
public class EndViewConfig {
    public enum Type {
        DEFAULT,
        CLOSE,
        REPLAY,
        CUSTOM_LAYOUT
    }

    public final Type type;
    public final FullscreenAd defaultConfig;
    public final FullscreenAdWithCustomLayout customLayoutConfig;

    public EndViewConfig(JSONObject json) throws JSONException {
        this.type = Type.valueOf(json.getString("type"));
        this.defaultConfig = json.has("defaultConfig") ? new FullscreenAd(json.getJSONObject("defaultConfig")) : null;
        this.customLayoutConfig = json.has("customLayoutConfig")
                ? new FullscreenAdWithCustomLayout(json.getJSONObject("customLayoutConfig")) : null;
    }
}
