package com.elvovia.ad.internal;

// Told when a server response has been applied to the ad cache.
public interface AdUpdateListener {
    void onAdsUpdated();
}
