package com.elvovia.ad.internal.ad.fullscreen;

import org.json.JSONException;
import org.json.JSONObject;

// A button of the default end screen and what a tap on it does.
public class ElementInfo {
    // Close, click through, or replay.
    public enum Action {
        CLOSE,
        CLICK,
        REPLAY
    }

    public final FullscreenElement element;
    public final SizeRatios sizeRatios;
    public final Action action;

    public ElementInfo(JSONObject json) throws JSONException {
        this.element = new FullscreenElement(json.getJSONObject("element"));
        this.sizeRatios = new SizeRatios(json.getJSONObject("sizeRatios"));
        this.action = Action.valueOf(json.getString("action"));
    }
}
