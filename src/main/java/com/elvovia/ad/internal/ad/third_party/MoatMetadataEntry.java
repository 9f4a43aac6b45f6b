package com.elvovia.ad.internal.ad.third_party;

import org.json.JSONException;
import org.json.JSONObject;

// One key-value given to Moat; both may hold macros.
public class MoatMetadataEntry {
    public final String key;
    public final String value;

    public MoatMetadataEntry(JSONObject json) throws JSONException {
        this.key = json.getString("key");
        this.value = json.getString("value");
    }
}
