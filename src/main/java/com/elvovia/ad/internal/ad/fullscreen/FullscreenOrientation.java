package com.elvovia.ad.internal.ad.fullscreen;

// The screen orientation a full-screen view asks for: follow the device, landscape or portrait.
public enum FullscreenOrientation {
    FOLLOW_DEVICE,
    LANDSCAPE,
    PORTRAIT
}
