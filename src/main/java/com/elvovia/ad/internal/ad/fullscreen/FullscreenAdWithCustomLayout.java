/*
 * Parses the custom end screen's playback flags, its optional controls and its layouts and images
 * from JSON. Only orientation and portraitLayout are required, and a missing one throws
 * JSONException. Every other section stays null when its key is absent. The landscape layout and
 * image are optional counterparts of the portrait ones.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import com.elvovia.ad.internal.ad.MediaResource;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayout;

import org.json.JSONException;
import org.json.JSONObject;

// An end screen with its own custom layouts (portrait, optional landscape) and background images.
public class FullscreenAdWithCustomLayout {
    public final FullscreenOrientation orientation;
    public final boolean autoPlay;
    public final boolean allowSkip;
    public final boolean videoPlayable;
    public final TapAction tapAction;
    public final ViewStyle seekConfig;
    public final CloseButtonInfo closeButtonInfo;
    public final PauseButtonInfo pauseButtonInfo;
    public final FullscreenConfig progressBarInfo;
    public final CustomLayout portraitLayout;
    public final CustomLayout landscapeLayout;
    public final MediaResource portraitImage;
    public final MediaResource landscapeImage;

    public FullscreenAdWithCustomLayout(JSONObject json) throws JSONException {
        this.orientation = FullscreenOrientation.valueOf(json.getString("orientation"));
        // optBoolean gives false for a missing key, so autoPlay, allowSkip and videoPlayable
        // default to off.
        this.autoPlay = json.optBoolean("autoPlay");
        this.allowSkip = json.optBoolean("allowSkip");
        this.videoPlayable = json.optBoolean("videoPlayable");
        // tapAction is parsed by enum name, so an unknown name throws IllegalArgumentException
        // instead of leaving the field null.
        this.tapAction = json.has("tapAction") ? TapAction.valueOf(json.getString("tapAction")) : null;
        this.seekConfig = json.has("seekConfig") ? new ViewStyle(json.getJSONObject("seekConfig")) : null;
        this.closeButtonInfo = json.has("closeButtonInfo") ? new CloseButtonInfo(json.getJSONObject("closeButtonInfo")) : null;
        this.pauseButtonInfo = json.has("pauseButtonInfo") ? new PauseButtonInfo(json.getJSONObject("pauseButtonInfo")) : null;
        this.progressBarInfo = json.has("progressBarInfo") ? new FullscreenConfig(json.getJSONObject("progressBarInfo")) : null;
        this.portraitLayout = new CustomLayout(json.getJSONObject("portraitLayout"));
        // landscapeLayout may be null, and then the portrait layout is the only one this screen
        // has.
        this.landscapeLayout = json.has("landscapeLayout") ? new CustomLayout(json.getJSONObject("landscapeLayout")) : null;
        this.portraitImage = json.has("portraitImage") ? new MediaResource(json.getJSONObject("portraitImage")) : null;
        this.landscapeImage = json.has("landscapeImage") ? new MediaResource(json.getJSONObject("landscapeImage")) : null;
    }
}
