package com.elvovia.ad.internal;

// The result of AdLoader.load: the loaded ad, or why none could be loaded (NO_CACHED_AD when the
// cache holds no ad the slot may show). Both are called on the main thread.
public interface AdLoaderCallback extends LoadCallback {
    void onLoadFailed(AdException exception);
}
