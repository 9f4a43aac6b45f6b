package com.elvovia.ad.internal.ad.format_config;

import com.elvovia.ad.internal.ad.legacy_config.LegacyConfig;

import org.json.JSONException;
import org.json.JSONObject;

// The full-screen video format's config: only its legacy button config is read.
public class FullScreenVideoConfig {
    public final LegacyConfig legacyConfig;

    public FullScreenVideoConfig(JSONObject json) throws JSONException {
        this.legacyConfig = json.has("legacyConfig") ? new LegacyConfig(json.getJSONObject("legacyConfig")) : null;
    }
}
