package com.elvovia.ad.internal.ad.fullscreen;

import org.json.JSONException;
import org.json.JSONObject;

// The whole full-screen config of a slot: background colour, playing and end screens, the sound
// after closing, and the display.
public class FullScreenAdConfig {
    // Sound after full screen closes.
    public enum SoundMode {
        KEEP,
        ON,
        OFF,
        RESTORE
    }

    // The sound policy applied on close.
    public static class SoundConfig {
        public final SoundMode mode;

        public SoundConfig(JSONObject json) throws JSONException {
            this.mode = SoundMode.valueOf(json.getString("mode"));
        }
    }

    public final String backgroundColor;
    public final MainViewConfig mainView;
    public final EndViewConfig endView;
    public final SoundConfig sound;
    public final FullScreenDisplayConfig displayConfig;

    public FullScreenAdConfig(JSONObject json) throws JSONException {
        this.backgroundColor = json.optString("backgroundColor", null);
        this.mainView = new MainViewConfig(json.getJSONObject("mainView"));
        this.endView = new EndViewConfig(json.getJSONObject("endView"));
        this.sound = new SoundConfig(json.getJSONObject("sound"));
        this.displayConfig = new FullScreenDisplayConfig(json.getJSONObject("displayConfig"));
    }
}
