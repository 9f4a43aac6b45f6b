package com.elvovia.ad.internal;

// The orientation of the device screen.
public enum Orientation {
    PORTRAIT,
    LANDSCAPE
}
