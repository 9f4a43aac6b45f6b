package com.elvovia.ad.internal;

import com.elvovia.ad.internal.context.AdContext2;

// Told that an ad was loaded for a slot; AdController2 calls it before the ad counts as loaded.
public interface LoadCallback {
    void onAdLoaded(AdContext2 adContext);
}
