/*
 * Reads both contents, the shared size, the position and the visibility, all of them required. One
 * size and one position serve both the playing and the paused content.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import org.json.JSONException;
import org.json.JSONObject;

// The play/pause overlay of a full-screen view: one content while playing, one while paused.
public class EndCardInfo {
    public final FullscreenElement playingElement;
    public final FullscreenElement pausedElement;
    public final SizeRatios sizeRatios;
    public final Position position;
    public final VisibilityMode visibility;

    public EndCardInfo(JSONObject json) throws JSONException {
        // Both contents are required, so JSON carrying only one of them throws JSONException.
        this.playingElement = new FullscreenElement(json.getJSONObject("playingElement"));
        this.pausedElement = new FullscreenElement(json.getJSONObject("pausedElement"));
        this.sizeRatios = new SizeRatios(json.getJSONObject("sizeRatios"));
        this.position = Position.valueOf(json.getString("position"));
        this.visibility = VisibilityMode.valueOf(json.getString("visibility"));
    }
}
