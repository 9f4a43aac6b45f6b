package com.elvovia.ad.internal.ad.beacon;

import org.json.JSONException;
import org.json.JSONObject;

// A point in an ad's showing: played to playTime ms, after more than visibleRatio of the ad was on
// screen for visibleTime ms in a row. A negative visibleRatio asks for no visibility at all.
public class BeaconTiming {
    public final long playTime;
    public final double visibleRatio;
    public final long visibleTime;

    public BeaconTiming(long playTime, double visibleRatio, long visibleTime) {
        this.playTime = playTime;
        this.visibleRatio = visibleRatio;
        this.visibleTime = visibleTime;
    }

    public BeaconTiming(JSONObject json) throws JSONException {
        this(json.getLong("playTime"), json.getDouble("visibleRatio"), json.getLong("visibleTime"));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BeaconTiming)) {
            return false;
        }
        BeaconTiming other = (BeaconTiming) o;
        return this.playTime == other.playTime
                && Double.compare(this.visibleRatio, other.visibleRatio) == 0
                && this.visibleTime == other.visibleTime;
    }

    @Override
    public int hashCode() {
        return (int) (31 * (31 * this.playTime + Double.hashCode(this.visibleRatio)) + this.visibleTime);
    }

    // The form the beacon URL carries: playTime:visibleRatio:visibleTime.
    @Override
    public String toString() {
        return this.playTime + ":" + this.visibleRatio + ":" + this.visibleTime;
    }
}
