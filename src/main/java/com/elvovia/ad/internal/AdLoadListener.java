package com.elvovia.ad.internal;

// The load hook of the in-feed formats (their listener adapters), handed to LegacyAdController.load.
public interface AdLoadListener extends LoadCallback {
}
