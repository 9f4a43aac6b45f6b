package com.elvovia.ad.internal;

// The load hook of the in-feed formats (their listener adapters), handed to AdController2.load.
public interface AdLoadListener extends LoadCallback {
}
