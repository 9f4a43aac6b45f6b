/*
 * Parses one ad's Open Measurement settings; both keys are required, so a missing key or an
 * unknown impression type makes the constructor throw.
 */
package com.elvovia.ad.internal.ad.third_party;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Open Measurement of one ad: the impression type and the verification scripts of its session.
public class OmidConfig {
    public final ImpressionType impressionType;
    public final List<String> verificationScriptUrls;

    public OmidConfig(JSONObject json) throws JSONException {
        this.impressionType = ImpressionType.valueOf(json.getString("impressionType"));
        // URLs are copied in array order into a new list; an empty array gives an empty list.
        List<String> urls = new ArrayList<>();
        JSONArray array = json.getJSONArray("verificationScriptUrls");
        for (int i = 0; i < array.length(); i++) {
            urls.add(array.getString(i));
        }
        this.verificationScriptUrls = urls;
    }
}
