package com.elvovia.ad;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.MediaResource;
import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.cache.AdSnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This class is responsible for removing the given ads from the cache.
 * </p>
 */
public class AdRemover {

    public final AdCacheManager manager;

    public AdRemover(AdCacheManager manager) {
        this.manager = manager;
    }

    /**
     * Remove the cached ads that contain the specified item.
     */
    public void removeAdsWith(MediaResource resource) {
        // Works on one snapshot; ads added after this read are not checked.
        AdSnapshot snapshot = this.manager.cache.getCacheData();
        List<AdId> adsToRemove = new ArrayList<>();
        for (Ad ad : snapshot.inventory.ads) {
            // Matching uses equals, and the break keeps each ad id in the list only once.
            for (MediaResource contained : ad.resources) {
                if (contained.equals(resource)) {
                    adsToRemove.add(ad.id);
                    break;
                }
            }
        }
        // An empty list still goes through removeAds.
        this.manager.removeAds(adsToRemove);
    }
}
