package com.elvovia.ad.internal.beacon;

// Whether the ad was shown in its slot or full screen when a beacon was made.
public enum BeaconScreenMode {
    NORMAL,
    FULL_SCREEN
}
