package com.elvovia.ad.internal.ad.fullscreen;

import org.json.JSONException;
import org.json.JSONObject;

// A playing screen with its own custom layouts (portrait, optional landscape), background images
// and a play/pause overlay.
public class FullscreenAdWithOverlay extends FullscreenAdWithCustomLayout {
    public final EndCardInfo endCardInfo;

    public FullscreenAdWithOverlay(JSONObject json) throws JSONException {
        super(json);
        this.endCardInfo = json.has("endCardInfo") ? new EndCardInfo(json.getJSONObject("endCardInfo")) : null;
    }
}
