package com.elvovia.ad;

// The app's settings for the SDK, handed to FiveAd.start.
public class FiveAdConfig {

    public final String appId;
    // true: an ad counts as visible by its on-screen area alone, without checking the views that
    // cover it. Set before FiveAd.start.
    public boolean useGeometricVisibility = false;

    public FiveAdConfig(String appId) {
        this.appId = appId;
    }
}
