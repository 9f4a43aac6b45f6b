package com.elvovia.ad.internal.context;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.Ad2;
import com.elvovia.ad.internal.cache.AdStateCache;
import com.elvovia.ad.internal.storage.LocalFileStorage;

/**
 * The downloaded files a loaded ad plays from. An ad used up while it is shown leaves the cache
 * at once, but its files stay until the ad is closed: release() then deletes the files that no
 * cached ad uses any more.
 */
public class AdResources {
    public final Ad ad;
    public final AdStateCache cache;
    public final LocalFileStorage storage;

    public AdResources(Ad ad, AdStateCache cache, LocalFileStorage storage) {
        this.ad = ad;
        this.cache = cache;
        this.storage = storage;
    }

    public void release() {
        for (Ad2 resource : this.ad.resources) {
            if (!isStillCached(resource)) {
                this.storage.getCachedResource(resource).file.delete();
            }
        }
    }

    private boolean isStillCached(Ad2 resource) {
        for (Ad cached : this.cache.getCacheData().inventory.ads) {
            if (cached.resources.contains(resource)) {
                return true;
            }
        }
        return false;
    }
}
