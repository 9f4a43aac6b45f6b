package com.elvovia.ad.internal.ad.fullscreen;

import com.elvovia.ad.internal.ad.MediaResource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

// The default end screen: the ad's own layout with a control mode, overlays, a background image and
// a centred stack of buttons.
public class FullscreenAd extends PlayableFullscreenAd {
    public final MediaResource backgroundImage;
    public final List<ElementInfo> elements = new ArrayList<>();

    public FullscreenAd(JSONObject json) throws JSONException {
        super(json);
        this.backgroundImage = json.has("backgroundImage") ? new MediaResource(json.getJSONObject("backgroundImage")) : null;
        JSONArray array = json.optJSONArray("elements");
        for (int i = 0; array != null && i < array.length(); i++) {
            this.elements.add(new ElementInfo(array.getJSONObject(i)));
        }
    }
}
