package com.elvovia.ad.internal.ad.fullscreen;

// A button of the full-screen control bar's left side: play/pause or sound on/off.
public enum ButtonType {
    PAUSE_RESUME,
    TOGGLE_SOUND
}
