package com.elvovia.ad.internal.ad.beacon;

import org.json.JSONException;
import org.json.JSONObject;

// A beacon the ad asks for at a timing of its showing.
public class BeaconConfig {
    public final BeaconTiming timing;
    public final BeaconType type;

    public BeaconConfig(JSONObject json) throws JSONException {
        this.timing = new BeaconTiming(json.getJSONObject("timing"));
        this.type = BeaconType.fromCode(json.getInt("type"));
    }
}
