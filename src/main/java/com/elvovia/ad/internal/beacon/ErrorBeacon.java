package com.elvovia.ad.internal.beacon;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.LoadedAd;

// Reports an error of a slot to the ad server, with the loaded ad when there is one.
public class ErrorBeacon {
    public final LoadedAd loadedAd;
    public final AdContext slot;
    public final AdException exception;
    // null when the sound state is not known
    public final Boolean soundOn;
    public final long position;

    public ErrorBeacon(LoadedAd loadedAd, AdContext slot, AdException exception, Boolean soundOn, long position) {
        this.loadedAd = loadedAd;
        this.slot = slot;
        this.exception = exception;
        this.soundOn = soundOn;
        this.position = position;
    }
}
