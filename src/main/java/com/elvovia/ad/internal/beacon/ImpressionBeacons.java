package com.elvovia.ad.internal.beacon;

import com.elvovia.ad.internal.ad.beacon.BeaconTiming;

// The impression timings: one pixel on screen, more than half on screen for two seconds, and
// shown at all (no visibility asked).
public final class ImpressionBeacons {
    public static final BeaconTiming ONE_PIXEL = new BeaconTiming(0L, 0.0, 0L);
    public static final BeaconTiming VIEWABLE = new BeaconTiming(0L, 0.5, 2000L);
    public static final BeaconTiming OTHER = new BeaconTiming(0L, -1.0, 0L);

    private ImpressionBeacons() {
    }
}
