package com.elvovia.ad;

// The ad formats a slot can serve. ViewFactory picks legacy configs by ordinal (2 and 4), so keep
// the order.
public enum FiveAdFormat {
    CUSTOM_LAYOUT(1),
    VIDEO_REWARD(2),
    IN_FEED(3),
    W320_H180(4);

    public final int value;

    FiveAdFormat(int value) {
        this.value = value;
    }

    // The format with the given code, or null for an unknown code.
    public static FiveAdFormat get(int code) {
        for (FiveAdFormat format : values()) {
            if (format.value == code) {
                return format;
            }
        }
        return null;
    }
}
