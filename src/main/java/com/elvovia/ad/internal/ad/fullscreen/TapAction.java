package com.elvovia.ad.internal.ad.fullscreen;

// What a tap on the full-screen view does: nothing, pause/resume, click-through, or show/hide the ON_TAP overlays.
public enum TapAction {
    NONE,
    PAUSE_RESUME,
    CLICK,
    TOGGLE_OVERLAYS
}
