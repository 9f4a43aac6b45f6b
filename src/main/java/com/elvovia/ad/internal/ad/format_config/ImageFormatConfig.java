package com.elvovia.ad.internal.ad.format_config;

import org.json.JSONException;
import org.json.JSONObject;

// The image end card: where its image sits (optional) and the tappable area, in ad units.
public class ImageFormatConfig {
    public final Rect imageRect;
    public final Rect clickRect;

    public ImageFormatConfig(JSONObject json) throws JSONException {
        this.imageRect = json.has("imageRect") ? new Rect(json.getJSONObject("imageRect")) : null;
        this.clickRect = new Rect(json.getJSONObject("clickRect"));
    }

    // A rectangle in ad units.
    public static class Rect {
        public final int x;
        public final int y;
        public final int width;
        public final int height;

        public Rect(JSONObject json) throws JSONException {
            this.x = json.getInt("x");
            this.y = json.getInt("y");
            this.width = json.getInt("width");
            this.height = json.getInt("height");
        }
    }
}
