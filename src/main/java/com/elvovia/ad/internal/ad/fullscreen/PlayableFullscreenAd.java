/*
 * Reads the default playing screen in one pass. Orientation and controlMode are required, the
 * three flags default to false, and each nested overlay config is built by its own class only when
 * its key is present, otherwise null.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import org.json.JSONException;
import org.json.JSONObject;

// The default playing screen: the ad's own layout with a control mode and overlays.
public class PlayableFullscreenAd {
    public final FullscreenOrientation orientation;
    public final boolean autoPlay;
    public final boolean allowSkip;
    public final boolean videoPlayable;
    public final TapAction tapAction;
    public final ViewStyle seekConfig;
    public final CloseButtonInfo closeButtonInfo;
    public final PauseButtonInfo pauseButtonInfo;
    public final FullscreenConfig progressBarInfo;
    public final ControlMode controlMode;

    public PlayableFullscreenAd(JSONObject json) throws JSONException {
        this.orientation = FullscreenOrientation.valueOf(json.getString("orientation"));
        this.autoPlay = json.optBoolean("autoPlay");
        this.allowSkip = json.optBoolean("allowSkip");
        this.videoPlayable = json.optBoolean("videoPlayable");
        // The has() guard makes a missing tapAction null rather than a constant such as NONE, so
        // callers must check for null.
        this.tapAction = json.has("tapAction") ? TapAction.valueOf(json.getString("tapAction")) : null;
        this.seekConfig = json.has("seekConfig") ? new ViewStyle(json.getJSONObject("seekConfig")) : null;
        this.closeButtonInfo = json.has("closeButtonInfo") ? new CloseButtonInfo(json.getJSONObject("closeButtonInfo")) : null;
        this.pauseButtonInfo = json.has("pauseButtonInfo") ? new PauseButtonInfo(json.getJSONObject("pauseButtonInfo")) : null;
        this.progressBarInfo = json.has("progressBarInfo") ? new FullscreenConfig(json.getJSONObject("progressBarInfo")) : null;
        // controlMode is read last, so when it is missing the constructor throws only after all
        // nested configs have been parsed.
        this.controlMode = ControlMode.valueOf(json.getString("controlMode"));
    }
}
