package com.elvovia.ad.internal.ad.custom_layout;

import org.json.JSONException;
import org.json.JSONObject;

// One element of a custom layout: its source, its place (x, y, width, height in layout units), its
// layer (lower layers are drawn first), the action a tap triggers (or null) and, for the video, the
// part of the video shown (or null for all of it).
public class ElementLayout {
    public final ElementSource source;
    public final int x;
    public final int y;
    public final int layer;
    public final int width;
    public final int height;
    public final CustomLayoutAction action;
    public final CustomLayoutArea crop;

    public ElementLayout(ElementSource source, int x, int y, int layer, int width, int height,
                         CustomLayoutAction action, CustomLayoutArea crop) {
        this.source = source;
        this.x = x;
        this.y = y;
        this.layer = layer;
        this.width = width;
        this.height = height;
        this.action = action;
        this.crop = crop;
    }

    public ElementLayout(JSONObject json) throws JSONException {
        this(new ElementSource(json.getJSONObject("source")),
                json.getInt("x"), json.getInt("y"), json.getInt("layer"),
                json.getInt("width"), json.getInt("height"),
                json.has("action") ? new CustomLayoutAction(json.getJSONObject("action")) : null,
                json.has("crop") ? new CustomLayoutArea(json.getJSONObject("crop")) : null);
    }
}
