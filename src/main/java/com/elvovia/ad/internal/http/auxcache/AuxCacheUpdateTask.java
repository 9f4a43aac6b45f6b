package com.elvovia.ad.internal.http.auxcache;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.MediaResource;

import java.util.List;

// Downloads the media items of newly added ads, all but their movies (the movie cache has those).
public class AuxCacheUpdateTask implements Runnable {

    public final AuxiliaryCache cache;
    public final List<Ad> ads;

    public AuxCacheUpdateTask(AuxiliaryCache cache, List<Ad> ads) {
        this.cache = cache;
        this.ads = ads;
    }

    @Override
    public void run() {
        for (Ad ad : this.ads) {
            for (MediaResource resource : ad.resources) {
                if (!resource.equals(ad.movie)) {
                    this.cache.fetch(resource);
                }
            }
        }
    }
}
