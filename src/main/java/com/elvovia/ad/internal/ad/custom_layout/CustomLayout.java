/*
 * Reads the unit grid size, then turns each entry of the optional "elements" and "buttons" arrays
 * into an ElementLayout or ButtonLayout, in array order. The first constructor builds a layout
 * from parts already parsed and does no checks.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

// A custom layout: an area of widthRatio x heightRatio units holding elements (the video or images)
// and buttons, each placed in those units.
public class CustomLayout {
    public final int widthRatio;
    public final int heightRatio;
    public final List<ElementLayout> elements;
    public final List<ButtonLayout> buttons;

    /**
     * Stores the given lists as they are, with no null check, unlike the JSON constructor, which
     * always produces lists.
     */
    public CustomLayout(int widthRatio, int heightRatio, List<ElementLayout> elements, List<ButtonLayout> buttons) {
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        this.elements = elements;
        this.buttons = buttons;
    }

    public CustomLayout(JSONObject json) throws JSONException {
        this.widthRatio = json.getInt("widthRatio");
        this.heightRatio = json.getInt("heightRatio");
        this.elements = new ArrayList<>();
        // optJSONArray gives null for a missing or non-array key, and the loop guard then leaves
        // the list empty instead of failing. An entry that is not an object throws JSONException.
        JSONArray elementArray = json.optJSONArray("elements");
        for (int i = 0; elementArray != null && i < elementArray.length(); i++) {
            this.elements.add(new ElementLayout(elementArray.getJSONObject(i)));
        }
        this.buttons = new ArrayList<>();
        JSONArray buttonArray = json.optJSONArray("buttons");
        for (int i = 0; buttonArray != null && i < buttonArray.length(); i++) {
            this.buttons.add(new ButtonLayout(buttonArray.getJSONObject(i)));
        }
    }
}
