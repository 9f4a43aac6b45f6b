package com.elvovia.ad.internal.ad.beacon;

import org.json.JSONException;
import org.json.JSONObject;

// A third-party tracking URL, sent at an ad event or at a timing of the showing (one of the two).
public class TrackingPixel {
    public final TrackingEvent event;
    public final BeaconTiming timing;
    public final String url;

    public TrackingPixel(JSONObject json) throws JSONException {
        this.event = json.has("event") ? TrackingEvent.valueOf(json.getString("event")) : null;
        this.timing = json.has("timing") ? new BeaconTiming(json.getJSONObject("timing")) : null;
        this.url = json.getString("url");
    }
}
