package com.elvovia.ad;

// The kind of creative an ad carries. BaseAdView picks the view by it.
public enum CreativeType {
    NOT_LOADED(0),
    MOVIE(1),
    IMAGE(2);

    public final int value;

    CreativeType(int value) {
        this.value = value;
    }

    // The type with the given code, or null for an unknown code.
    public static CreativeType fromCode(int code) {
        for (CreativeType type : values()) {
            if (type.value == code) {
                return type;
            }
        }
        return null;
    }
}
