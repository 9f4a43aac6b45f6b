/*
 * Holds an optional image, either read from JSON or taken from an ElementConfig. A null image
 * marks the video source, which isVideo reports.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import com.elvovia.ad.internal.ad.MediaResource;

import org.json.JSONException;
import org.json.JSONObject;

// The source of an element's view: the ad's video, or an image.
public class ElementSource {
    public final MediaResource image;

    public ElementSource(JSONObject json) throws JSONException {
        this.image = json.has("image") ? new MediaResource(json.getJSONObject("image")) : null;
    }

    private ElementSource(MediaResource image) {
        this.image = image;
    }

    /**
     * Builds a source from an ElementConfig without JSON, keeping the same rule that a null image
     * means video.
     */
    public static ElementSource create(ElementConfig config) {
        return new ElementSource(config.image);
    }

    public boolean isVideo() {
        return this.image == null;
    }
}
