package com.elvovia.ad.internal.ad.custom_layout;

// What a custom layout button does: pause or resume the video, or redirect to the landing page.
public enum ButtonType {
    PAUSE_RESUME,
    REDIRECT
}
