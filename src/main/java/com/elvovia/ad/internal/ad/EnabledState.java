package com.elvovia.ad.internal.ad;

// The SDK-wide sound setting; UNSPECIFIED leaves the choice to the next source.
public enum EnabledState {
    UNSPECIFIED,
    ENABLED,
    DISABLED
}
