package com.elvovia.ad.internal.ad.format_config;

import com.elvovia.ad.internal.ad.MediaResource;
import com.elvovia.ad.internal.ad.legacy_config.LegacyConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

// An HTML page of width x height ad units: the template with its {{...}} macros, the cached media
// it names as {{resource:id}}, and the legacy corner buttons of the HTML format.
public class HtmlFormatConfig {
    public final int width;
    public final int height;
    public final String html;
    public final List<MediaResource> resources;
    public final LegacyConfig legacyConfig;

    public HtmlFormatConfig(JSONObject json) throws JSONException {
        this.width = json.getInt("width");
        this.height = json.getInt("height");
        this.html = json.getString("html");
        List<MediaResource> resources = null;
        JSONArray array = json.optJSONArray("resources");
        if (array != null) {
            resources = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                resources.add(new MediaResource(array.getJSONObject(i)));
            }
        }
        this.resources = resources;
        this.legacyConfig = json.has("legacyConfig") ? new LegacyConfig(json.getJSONObject("legacyConfig")) : null;
    }
}
