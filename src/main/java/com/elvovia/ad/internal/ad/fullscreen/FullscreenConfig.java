/*
 * Reads the full-screen control bar settings from one JSON object in a single constructor pass and
 * sets each final field once. A missing "visibility" key makes the constructor throw, while the
 * flags, button lists and colour fall back to false, empty and null.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

// The full-screen control bar: visibility, button size, whether seeking is allowed, the buttons on
// either side of the seek bar and the background colour.
public class FullscreenConfig {
    public final VisibilityMode visibility;
    public final boolean largeButtons;
    public final boolean seekEnabled;
    public final List<ButtonType> leftButtons = new ArrayList<>();
    public final List<ControlType> rightButtons = new ArrayList<>();
    public final String backgroundColor;

    public FullscreenConfig(JSONObject json) throws JSONException {
        // valueOf throws an unchecked IllegalArgumentException for a name that matches no
        // constant, so an unknown visibility escapes past the declared JSONException.
        this.visibility = VisibilityMode.valueOf(json.getString("visibility"));
        this.largeButtons = json.optBoolean("largeButtons");
        this.seekEnabled = json.optBoolean("seekEnabled");
        JSONArray left = json.optJSONArray("leftButtons");
        // The null check is in the loop condition, so an absent or non-array leftButtons leaves
        // the list empty instead of failing, and names are added in array order.
        for (int i = 0; left != null && i < left.length(); i++) {
            this.leftButtons.add(ButtonType.valueOf(left.getString(i)));
        }
        JSONArray right = json.optJSONArray("rightButtons");
        for (int i = 0; right != null && i < right.length(); i++) {
            this.rightButtons.add(ControlType.valueOf(right.getString(i)));
        }
        // With the fallback of null, a missing backgroundColor stays null rather than becoming an
        // empty string.
        this.backgroundColor = json.optString("backgroundColor", null);
    }
}
