/*
 * Parses one ad's Moat settings; partner code, start timing and the metadata array are all
 * required.
 */
package com.elvovia.ad.internal.ad.third_party;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Moat tracking of one ad: the partner, when tracking starts and the key-values sent with it.
public class MoatConfig {
    public final String partnerCode;
    public final MoatStartTiming startTiming;
    public final List<MoatMetadataEntry> metadata;

    public MoatConfig(JSONObject json) throws JSONException {
        this.partnerCode = json.getString("partnerCode");
        this.startTiming = MoatStartTiming.valueOf(json.getString("startTiming"));
        // Entries are collected in a local list in array order and assigned once all have parsed;
        // an empty array gives an empty list.
        List<MoatMetadataEntry> metadata = new ArrayList<>();
        JSONArray array = json.getJSONArray("metadata");
        for (int i = 0; i < array.length(); i++) {
            metadata.add(new MoatMetadataEntry(array.getJSONObject(i)));
        }
        this.metadata = metadata;
    }
}
