package com.elvovia.ad.internal.beacon;

import java.util.Map;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.beacon.BeaconTiming;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.context.AdContext;

// A first-party beacon: one event of an ad in a slot, with the state of its showing at that moment.
public class Beacon {
    public final Ad ad;
    public final AdContext slot;
    public final BeaconType type;
    public final BeaconScreenMode mode;
    public final boolean soundOn;
    public final boolean fromCache;
    public final long position;
    public final long impressionTime;
    // The largest visible ratio seen so far; -1.0 when it is not known.
    public final double maxVisibleRatio;

    public boolean buttonPressed = false;
    // Extra URL parameters, such as "ch" (a questionnaire answer), "to" (an opened URL), "st" (a seek target).
    public Map<String, String> extras = null;
    public BeaconTiming timing = null;
    // Cleared for beacons that must not be sent twice, such as redirects.
    public boolean retryOnFailure = true;
    // Cleared while the URL is built for a browser to open rather than for the SDK to send.
    public boolean sentBySdk = true;

    public Beacon(
            Ad ad,
            AdContext slot,
            BeaconType type,
            BeaconScreenMode mode,
            boolean soundOn,
            boolean fromCache,
            long position,
            long impressionTime,
            double maxVisibleRatio) {
        this.ad = ad;
        this.slot = slot;
        this.type = type;
        this.mode = mode;
        this.soundOn = soundOn;
        this.fromCache = fromCache;
        this.position = position;
        this.impressionTime = impressionTime;
        this.maxVisibleRatio = maxVisibleRatio;
    }
}
