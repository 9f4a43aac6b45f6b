package com.elvovia.ad.internal.http.movcache;

import com.elvovia.ad.internal.ad.Ad;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Deletes the files of the movies that none of the kept ads, nor an ad in use, has; those movies stay the cache's.
public class MovieCacheCleanupTask implements Runnable {

    public final MovieCache cache;
    public final List<Ad> keptAds;

    public MovieCacheCleanupTask(MovieCache cache, List<Ad> keptAds) {
        this.cache = cache;
        this.keptAds = keptAds;
    }

    @Override
    public void run() {
        Set<String> kept = new HashSet<>();
        for (Ad ad : this.cache.storage.withAdsInUse(this.keptAds)) {
            if (ad.movie != null) {
                kept.add(ad.movie.url);
            }
        }
        for (String url : this.cache.movieUrls) {
            if (!kept.contains(url)) {
                this.cache.storage.getResourceFile(url).delete();
            }
        }
        this.cache.movieUrls.clear();
        this.cache.movieUrls.addAll(kept);
    }
}
