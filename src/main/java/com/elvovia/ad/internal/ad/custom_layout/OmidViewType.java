package com.elvovia.ad.internal.ad.custom_layout;

// What an ad-owned view laid over the creative is for, as the measurement session is told when the
// view is registered (a close button, the player controls, a view not shown, anything else).
public enum OmidViewType {
    VIDEO_CONTROLS,
    CLOSE_AD,
    NOT_VISIBLE,
    OTHER
}
