/*
 * Parses one overlay content item: the type names its kind, and the textElement or ad object is
 * read only when its key is present.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import com.elvovia.ad.internal.ad.MediaResource;

import org.json.JSONException;
import org.json.JSONObject;

// A full-screen overlay's content: a text label, or an ad resource's view.
public class FullscreenElement {
    public enum Type {
        TEXT,
        AD
    }

    // A text label with its colours.
    public static class TextElement {
        public final String text;
        public final String textColor;
        public final String backgroundColor;

        public TextElement(JSONObject json) throws JSONException {
            this.text = json.getString("text");
            // Only text is required; each missing colour stays null.
            this.textColor = json.optString("textColor", null);
            this.backgroundColor = json.optString("backgroundColor", null);
        }
    }

    public final Type type;
    public final TextElement textElement;
    public final MediaResource ad;

    public FullscreenElement(JSONObject json) throws JSONException {
        // Type and payload are read separately, so nothing here makes a TEXT element carry
        // textElement or an AD element carry an ad, and either field may be null whatever the
        // type.
        this.type = Type.valueOf(json.getString("type"));
        this.textElement = json.has("textElement") ? new TextElement(json.getJSONObject("textElement")) : null;
        this.ad = json.has("ad") ? new MediaResource(json.getJSONObject("ad")) : null;
    }
}
