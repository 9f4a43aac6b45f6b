package com.elvovia.ad.internal.ad;

import org.json.JSONException;
import org.json.JSONObject;

// The size of a creative in its own coordinates; layouts given in those coordinates are scaled by
// it, so neither side is 0.
public class AdSize {
    public final int width;
    public final int height;

    public AdSize(JSONObject json) throws JSONException {
        this.width = json.getInt("width");
        this.height = json.getInt("height");
    }
}
