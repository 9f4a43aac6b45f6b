/*
 * For each ad with a movie, the URL is recorded in the cache's movieUrls before any download. The
 * cleanup task deletes only files whose URLs are in that set, so it can later remove this one. A
 * movie is downloaded only when its file is not already there, on the movie cache's thread.
 */
package com.elvovia.ad.internal.http.movcache;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.cache.CachedResource;

import java.io.IOException;
import java.util.List;

// Downloads the movies of newly added ads; a movie whose download fails stays uncached.
public class MovieCacheUpdateTask implements Runnable {

    public final MovieCache cache;
    public final List<Ad> ads;

    public MovieCacheUpdateTask(MovieCache cache, List<Ad> ads) {
        this.cache = cache;
        this.ads = ads;
    }

    @Override
    public void run() {
        for (Ad ad : this.ads) {
            // Ads without a movie have nothing for this cache.
            if (ad.movie == null) {
                continue;
            }
            // Recorded even if the download below fails, so a later cleanup still considers this
            // URL.
            this.cache.movieUrls.add(ad.movie.url);
            CachedResource cached = this.cache.storage.getCachedResource(ad.movie);
            if (!cached.isAvailable()) {
                try {
                    // download writes to a part file and renames it when done, so the file appears
                    // only when it is complete.
                    this.cache.connectionFactory.download(ad.movie.url, cached.file);
                } catch (IOException e) {
                    // left uncached
                }
            }
        }
    }
}
