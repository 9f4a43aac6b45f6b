package com.elvovia.ad.internal.ad.fullscreen;

// The single button a default full-screen layout gets .
public enum ControlMode {
    NONE,
    PAUSE_RESUME,
    REDIRECT,
    DISPLAY_ELEMENTS
}
