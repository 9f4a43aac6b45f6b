/*
 * Holds both playing-screen configs plus a type saying which applies, and parses each config only
 * when its key exists, leaving the other null.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import org.json.JSONException;
import org.json.JSONObject;

// The full-screen playing screen: the default layout or a custom one.
public class MainViewConfig {
    public enum Type {
        DEFAULT,
        CUSTOM_LAYOUT
    }

    public final Type type;
    public final PlayableFullscreenAd defaultConfig;
    public final FullscreenAdWithOverlay customLayoutConfig;

    public MainViewConfig(JSONObject json) throws JSONException {
        // Nothing ties type to the present config, so a CUSTOM_LAYOUT with no customLayoutConfig
        // leaves that field null.
        this.type = Type.valueOf(json.getString("type"));
        this.defaultConfig = json.has("defaultConfig") ? new PlayableFullscreenAd(json.getJSONObject("defaultConfig")) : null;
        this.customLayoutConfig = json.has("customLayoutConfig")
                ? new FullscreenAdWithOverlay(json.getJSONObject("customLayoutConfig")) : null;
    }
}
