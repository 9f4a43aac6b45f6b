package com.elvovia.ad.internal.ad.fullscreen;

// When an overlay is shown: always, or on a tap (then faded out after the style's delay).
public enum VisibilityMode {
    ALWAYS,
    ON_TAP
}
