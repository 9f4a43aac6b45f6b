package com.elvovia.ad.internal.ad.custom_layout;

import com.elvovia.ad.internal.ad.MediaResource;

import org.json.JSONException;
import org.json.JSONObject;

// One button of a custom layout: its type, its place in layout units, its layer, and its image
// (for PAUSE_RESUME: the image while playing and the one while paused; null gives placeholder art).
public class ButtonLayout {
    public final ButtonType type;
    public final int x;
    public final int y;
    public final int layer;
    public final int width;
    public final int height;
    public final MediaResource image;
    public final MediaResource pausedImage;

    public ButtonLayout(ButtonType type, int x, int y, int layer, int width, int height, MediaResource image, MediaResource pausedImage) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.layer = layer;
        this.width = width;
        this.height = height;
        this.image = image;
        this.pausedImage = pausedImage;
    }

    public ButtonLayout(JSONObject json) throws JSONException {
        this(ButtonType.valueOf(json.getString("type")),
                json.getInt("x"), json.getInt("y"), json.getInt("layer"),
                json.getInt("width"), json.getInt("height"),
                json.has("image") ? new MediaResource(json.getJSONObject("image")) : null,
                json.has("pausedImage") ? new MediaResource(json.getJSONObject("pausedImage")) : null);
    }
}
