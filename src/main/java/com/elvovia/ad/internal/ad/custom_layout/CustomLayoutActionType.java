package com.elvovia.ad.internal.ad.custom_layout;

// The custom layout actions; the listeners switch on the ordinal, so keep the order.
public enum CustomLayoutActionType {
    NONE,
    RESUME,
    CLICK,
    ENTER_FULL_SCREEN,
    TOGGLE_SOUND,
    REPLAY,
    CLOSE,
    OPEN_URL
}
