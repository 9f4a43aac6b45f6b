package com.elvovia.ad.internal.ad.fullscreen;

// Where an overlay sits in the full-screen view.
public enum Position {
    DEFAULT,
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
    TOP_CENTER,
    MIDDLE_LEFT,
    MIDDLE_CENTER,
    MIDDLE_RIGHT,
    BOTTOM_CENTER
}
