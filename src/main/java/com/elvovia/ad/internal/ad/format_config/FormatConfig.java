/*
 * Parses a slot's format JSON into up to ten optional sections, each built by its own class only
 * when its key is present. An absent key leaves that field null, so readers must check each one
 * before use. A present key whose value is not an object throws JSONException and aborts the whole
 * parse.
 */
package com.elvovia.ad.internal.ad.format_config;

import com.elvovia.ad.internal.ad.custom_layout.CustomLayout;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenAdConfig;
import com.elvovia.ad.internal.ad.legacy_config.ButtonsConfig;
import com.elvovia.ad.internal.ad.legacy_config.ClickConfig;
import com.elvovia.ad.internal.ad.legacy_config.LegacyClickConfig;

import org.json.JSONException;
import org.json.JSONObject;

// The per-slot format configuration of an ad; every part is optional (null when absent).
public class FormatConfig {
    public final CustomLayout customLayoutConfig;
    public final ContinueConfig continueConfig;
    public final FullScreenAdConfig fullScreenConfig;
    public final MeasurementMode measurementMode;
    public final EndCardConfig endCardConfig;
    public final LegacyClickConfig legacyClickConfig;
    public final ClickConfig clickConfig;
    public final ButtonsConfig buttons;
    public final FullScreenVideoConfig fullScreenVideoConfig;
    public final HtmlFormatConfig htmlConfig;

    public FormatConfig(JSONObject json) throws JSONException {
        this.customLayoutConfig = json.has("customLayoutConfig")
                ? new CustomLayout(json.getJSONObject("customLayoutConfig")) : null;
        this.continueConfig = json.has("continueConfig")
                ? new ContinueConfig(json.getJSONObject("continueConfig")) : null;
        this.fullScreenConfig = json.has("fullScreenConfig")
                ? new FullScreenAdConfig(json.getJSONObject("fullScreenConfig")) : null;
        // measurementMode is read as an enum name. An unknown name throws
        // IllegalArgumentException, not JSONException, so a caller catching only JSONException
        // lets it through.
        this.measurementMode = json.has("measurementMode")
                ? MeasurementMode.valueOf(json.getString("measurementMode")) : null;
        this.endCardConfig = json.has("endCardConfig")
                ? new EndCardConfig(json.getJSONObject("endCardConfig")) : null;
        this.legacyClickConfig = json.has("legacyClickConfig")
                ? new LegacyClickConfig(json.getJSONObject("legacyClickConfig")) : null;
        this.clickConfig = json.has("clickConfig")
                ? new ClickConfig(json.getJSONObject("clickConfig")) : null;
        // The "buttons" key maps to the legacy ButtonsConfig, which is separate from the buttons
        // inside customLayoutConfig.
        this.buttons = json.has("buttons")
                ? new ButtonsConfig(json.getJSONObject("buttons")) : null;
        this.fullScreenVideoConfig = json.has("fullScreenVideoConfig")
                ? new FullScreenVideoConfig(json.getJSONObject("fullScreenVideoConfig")) : null;
        // This is the slot's own HTML format, separate from the HtmlFormatConfig an EndCardConfig
        // can carry for its end card.
        this.htmlConfig = json.has("htmlConfig")
                ? new HtmlFormatConfig(json.getJSONObject("htmlConfig")) : null;
    }
}
