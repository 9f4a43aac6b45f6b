package com.elvovia.ad.internal.ad.fullscreen;

import org.json.JSONException;
import org.json.JSONObject;

// How the full-screen dialog sits on the display: whether it keeps the system insets, and the
// orientation it locks to on entry.
public class FullScreenDisplayConfig {
    public final boolean useInsets;
    public final FullscreenOrientation orientation;

    public FullScreenDisplayConfig(JSONObject json) throws JSONException {
        this.useInsets = json.optBoolean("useInsets");
        this.orientation = FullscreenOrientation.valueOf(json.getString("orientation"));
    }
}
