package com.elvovia.ad.internal.ad.format_config;

// After view-through: stop, or replay with or without a REPLAY beacon.
public enum ContinueMode {
    NONE,
    REPLAY_WITH_BEACON,
    REPLAY_WITHOUT_BEACON
}
