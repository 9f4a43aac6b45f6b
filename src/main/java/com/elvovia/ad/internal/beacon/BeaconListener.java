package com.elvovia.ad.internal.beacon;

import com.elvovia.ad.internal.ad.beacon.BeaconTiming;

// What BeaconTracker tells its controller as the ad's showing reaches each timing.
public interface BeaconListener {
    void onImpression(long position);

    void onViewableImpression(long position);

    void onPlayTimeBeacon(long position, BeaconTiming timing);
}
