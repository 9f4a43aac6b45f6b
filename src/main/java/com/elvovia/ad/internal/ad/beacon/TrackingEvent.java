package com.elvovia.ad.internal.ad.beacon;

// The ad events a tracking URL can be bound to. A URL of a non-repeatable event is sent once.
public enum TrackingEvent {
    LOADED(false),
    IMPRESSION(false),
    VIEWABLE_IMPRESSION(false),
    VT_100(false),
    PAUSE(true),
    RESUME(true),
    REWIND(true),
    CLICK_BEACON(true),
    CLOSE(false),
    ERROR(false);

    public final boolean repeatable;

    TrackingEvent(boolean repeatable) {
        this.repeatable = repeatable;
    }
}
