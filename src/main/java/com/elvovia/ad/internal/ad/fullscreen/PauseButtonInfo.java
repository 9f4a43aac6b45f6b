/*
 * Builds the pause button from four required keys, so any missing one makes the constructor throw;
 * the nested element and size ratios are parsed by their own constructors first.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import org.json.JSONException;
import org.json.JSONObject;

// The full-screen pause/resume button: its content, size, place and visibility.
public class PauseButtonInfo {
    public final FullscreenElement element;
    public final SizeRatios sizeRatios;
    public final Position position;
    public final VisibilityMode visibility;

    public PauseButtonInfo(JSONObject json) throws JSONException {
        this.element = new FullscreenElement(json.getJSONObject("element"));
        this.sizeRatios = new SizeRatios(json.getJSONObject("sizeRatios"));
        this.position = Position.valueOf(json.getString("position"));
        this.visibility = VisibilityMode.valueOf(json.getString("visibility"));
    }
}
