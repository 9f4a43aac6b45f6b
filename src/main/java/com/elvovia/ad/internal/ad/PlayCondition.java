package com.elvovia.ad.internal.ad;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

// One entry of a place's (slot's) play conditions: the ad that may be shown there. Saved with the
// cache metadata.
public class PlayCondition implements Serializable {
    public final AdId adId;

    public PlayCondition(JSONObject json) throws JSONException {
        this.adId = new AdId(json.getJSONObject("adId"));
    }
}
