/*
 * Reads a crop rectangle from four required integer keys and compares by value, so equal crops
 * parsed from separate JSON objects match in sets and maps.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import org.json.JSONException;
import org.json.JSONObject;

// The part of the video a layout shows, in video pixels: its size and its top-left corner.
public class CustomLayoutArea {
    public final int width;
    public final int height;
    public final int top;
    public final int left;

    public CustomLayoutArea(JSONObject json) throws JSONException {
        this.width = json.getInt("width");
        this.height = json.getInt("height");
        this.top = json.getInt("top");
        this.left = json.getInt("left");
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CustomLayoutArea)) {
            return false;
        }
        CustomLayoutArea other = (CustomLayoutArea) o;
        return width == other.width && height == other.height && top == other.top && left == other.left;
    }

    @Override
    public int hashCode() {
        // Folds the four fields with multiplier 31, in the same order that equals checks them. For
        // example, 1, 2, 3, 4 gives ((31+2)*31+3)*31+4 = 31810.
        return ((width * 31 + height) * 31 + top) * 31 + left;
    }
}
