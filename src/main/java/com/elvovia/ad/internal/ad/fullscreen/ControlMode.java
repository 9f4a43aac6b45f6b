package com.elvovia.ad.internal.ad.fullscreen;

// The single button a default full-screen layout gets (the layout switches on the ordinal: 1 pause/resume, 2 redirect).
public enum ControlMode {
    NONE,
    PAUSE_RESUME,
    REDIRECT,
    DISPLAY_ELEMENTS
}
