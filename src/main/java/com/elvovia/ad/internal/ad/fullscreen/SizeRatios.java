package com.elvovia.ad.internal.ad.fullscreen;

import org.json.JSONException;
import org.json.JSONObject;

// An overlay's size: its width as a share of the screen width and its height as a share of that
// width, for each orientation.
public class SizeRatios {
    public double portraitWidthRatio;
    public double portraitHeightRatio;
    public double landscapeWidthRatio;
    public double landscapeHeightRatio;

    public SizeRatios() {
    }

    public SizeRatios(JSONObject json) throws JSONException {
        this.portraitWidthRatio = json.getDouble("portraitWidthRatio");
        this.portraitHeightRatio = json.getDouble("portraitHeightRatio");
        this.landscapeWidthRatio = json.getDouble("landscapeWidthRatio");
        this.landscapeHeightRatio = json.getDouble("landscapeHeightRatio");
    }
}
