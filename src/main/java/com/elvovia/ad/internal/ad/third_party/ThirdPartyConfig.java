package com.elvovia.ad.internal.ad.third_party;

import org.json.JSONException;
import org.json.JSONObject;

// The third-party measurement an ad asks for: Moat and Open Measurement (each may be absent).
public class ThirdPartyConfig {
    public final MoatConfig moat;
    public final OmidConfig omid;

    public ThirdPartyConfig(JSONObject json) throws JSONException {
        this.moat = json.has("moat") ? new MoatConfig(json.getJSONObject("moat")) : null;
        this.omid = json.has("omid") ? new OmidConfig(json.getJSONObject("omid")) : null;
    }
}
