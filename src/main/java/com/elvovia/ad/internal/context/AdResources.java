package com.elvovia.ad.internal.context;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.MediaResource;
import com.elvovia.ad.internal.cache.AdStateCache;
import com.elvovia.ad.internal.storage.LocalFileStorage;

/**
 * The downloaded files a loaded ad plays from. An ad used up while it is shown leaves the cache
 * at once, but its files stay until the ad is closed: the storage counts it among the ads in use,
 * and release() then deletes the files that no cached ad or other ad in use has.
 */
public class AdResources {
    public final Ad ad;
    public final AdStateCache cache;
    public final LocalFileStorage storage;

    public AdResources(Ad ad, AdStateCache cache, LocalFileStorage storage) {
        this.ad = ad;
        this.cache = cache;
        this.storage = storage;
        synchronized (storage.adsInUse) {
            storage.adsInUse.add(ad);
        }
    }

    public void release() {
        synchronized (this.storage.adsInUse) {
            this.storage.adsInUse.remove(this.ad);
        }
        for (MediaResource resource : this.ad.resources) {
            if (!isStillUsed(resource)) {
                this.storage.getCachedResource(resource).file.delete();
            }
        }
    }

    private boolean isStillUsed(MediaResource resource) {
        for (Ad used : this.storage.withAdsInUse(this.cache.getCacheData().inventory.ads)) {
            if (used.resources.contains(resource)) {
                return true;
            }
        }
        return false;
    }
}
