package com.elvovia.ad.internal;

import com.elvovia.ad.internal.context.LoadedAd;

// Told that an ad was loaded for a slot; LegacyAdController calls it before the ad counts as loaded.
public interface LoadCallback {
    void onAdLoaded(LoadedAd loadedAd);
}
