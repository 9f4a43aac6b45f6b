package com.elvovia.ad.internal.ad.fullscreen;

// A button of the full-screen control bar's right side: play/pause or sound on/off.
public enum ControlType {
    PAUSE_RESUME,
    TOGGLE_SOUND
}
