package com.elvovia.ad.internal.ad.legacy_config;

// A corner of the ad frame; index counts the views already stacked in that corner.
public enum CornerPosition {
    NONE(0),
    TOP_LEFT(1),
    TOP_RIGHT(2),
    BOTTOM_LEFT(3),
    BOTTOM_RIGHT(4);

    public final int index;

    CornerPosition(int index) {
        this.index = index;
    }
}
