package com.elvovia.ad.internal.ad.format_config;

import com.elvovia.ad.internal.ad.legacy_config.DialogConfig;

import org.json.JSONException;
import org.json.JSONObject;

// What follows view-through for the in-feed and W320H180 formats: a replay (action), or the end
// card of the given kind.
public class EndCardConfig {
    public final ContinueMode action;
    public final EndCardKind kind;
    public final DialogConfig dialogConfig;
    public final HtmlFormatConfig htmlConfig;
    public final ImageFormatConfig imageConfig;

    public EndCardConfig(JSONObject json) throws JSONException {
        this.action = ContinueMode.valueOf(json.getString("action"));
        this.kind = EndCardKind.valueOf(json.getString("kind"));
        this.dialogConfig = json.has("dialogConfig") ? new DialogConfig(json.getJSONObject("dialogConfig")) : null;
        this.htmlConfig = json.has("htmlConfig") ? new HtmlFormatConfig(json.getJSONObject("htmlConfig")) : null;
        this.imageConfig = json.has("imageConfig") ? new ImageFormatConfig(json.getJSONObject("imageConfig")) : null;
    }
}
