package com.elvovia.ad.internal.ad.legacy_config;

// What a tap on the playing video does. EndCardView acts on REPLAY, REDIRECT and
// TOGGLE_SOUND; PAUSE_RESUME does nothing there.
public enum ClickActionType {
    NONE,
    REPLAY,
    REDIRECT,
    PAUSE_RESUME,
    TOGGLE_SOUND
}
