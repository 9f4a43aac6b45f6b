package com.elvovia.ad.internal.ad;

// What a click on the ad does after its redirect beacon is built.
public enum RedirectType {
    REDIRECT_IN_BROWSER,
    REDIRECT_IN_WEBVIEW,
    BEACON,
    REDIRECT_TO_APP
}
