package com.elvovia.ad.internal;

import com.elvovia.ad.internal.cache.AdStateCache;
import com.elvovia.ad.internal.context.ContextSource;
import com.elvovia.ad.internal.http.auxcache.AuxiliaryCacheCleanupTask;
import com.elvovia.ad.internal.storage.LocalFileStorage;

// Told when a server response has been applied: drops the downloaded files that no cached ad uses any more.
public class AdRepository implements AdUpdateListener {

    public final LocalFileStorage storage;
    public final ContextSource contextSource;
    public final AdStateCache cache;

    public AdRepository(LocalFileStorage storage, ContextSource contextSource, AdStateCache cache) {
        this.storage = storage;
        this.contextSource = contextSource;
        this.cache = cache;
    }

    @Override
    public void onAdsUpdated() {
        AuxiliaryCacheCleanupTask.deleteUnused(this.storage, this.cache.getCacheData().inventory.ads);
    }
}
