package com.elvovia.ad.internal.ad;

import org.json.JSONException;
import org.json.JSONObject;

// An order from the ad server about a cached ad: play it again only from a time on, or delete it.
public class AdRule {

    public enum Type {
        SET_NEXT_PLAYABLE_TIMESTAMP_MS,
        DELETE
    }

    public final Type type;
    public final AdId adId;
    // ms since the epoch; read for SET_NEXT_PLAYABLE_TIMESTAMP_MS only
    public final long timestamp;

    public AdRule(JSONObject json) throws JSONException {
        this.type = Type.valueOf(json.getString("type"));
        this.adId = new AdId(json.getJSONObject("adId"));
        this.timestamp = json.optLong("timestamp", 0L);
    }
}
