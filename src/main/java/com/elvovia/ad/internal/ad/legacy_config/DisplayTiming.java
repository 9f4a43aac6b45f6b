package com.elvovia.ad.internal.ad.legacy_config;

// When a legacy corner button shows: while the video plays, on the end card, or both.
public enum DisplayTiming {
    ALL_TIME,
    BEFORE_VIEW_THROUGH,
    AFTER_VIEW_THROUGH
}
