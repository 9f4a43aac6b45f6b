/*
 * CustomLayoutAction reads these by exact name, so a renamed constant no longer parses.
 */
package com.elvovia.ad.internal.ad.custom_layout;

// The custom layout actions.
public enum CustomLayoutActionType {
    NONE,
    RESUME,
    CLICK,
    ENTER_FULL_SCREEN,
    TOGGLE_SOUND,
    REPLAY,
    CLOSE,
    OPEN_URL
}
