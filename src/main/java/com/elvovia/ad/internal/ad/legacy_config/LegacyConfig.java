package com.elvovia.ad.internal.ad.legacy_config;

import org.json.JSONException;
import org.json.JSONObject;

// The legacy corner buttons: top-left replay, top-right skip, bottom-right sound toggle. A size is a
// fraction of the frame width.
public class LegacyConfig {
    public final DisplayTiming topLeftTiming;
    public final DisplayTiming topRightTiming;
    public final DisplayTiming bottomRightTiming;
    public final double topLeftSize;
    public final double topRightSize;
    public final double bottomRightSize;

    public LegacyConfig(JSONObject json) throws JSONException {
        this.topLeftTiming = DisplayTiming.valueOf(json.getString("topLeftTiming"));
        this.topRightTiming = DisplayTiming.valueOf(json.getString("topRightTiming"));
        this.bottomRightTiming = DisplayTiming.valueOf(json.getString("bottomRightTiming"));
        this.topLeftSize = json.getDouble("topLeftSize");
        this.topRightSize = json.getDouble("topRightSize");
        this.bottomRightSize = json.getDouble("bottomRightSize");
    }
}
