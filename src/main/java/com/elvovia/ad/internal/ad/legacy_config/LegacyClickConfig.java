package com.elvovia.ad.internal.ad.legacy_config;

import org.json.JSONException;
import org.json.JSONObject;

// The tap action of the playing video, for the format that reads the legacy config.
public class LegacyClickConfig extends ClickConfig {

    public LegacyClickConfig(JSONObject json) throws JSONException {
        super(json);
    }
}
