/*
 * Collects the resource file names of the kept ads plus every ad in use, then deletes each file in
 * the resource directory whose name, with the part suffix removed, is not among them. run does
 * this on whichever thread posts it, reading the storage's ads in use at that moment.
 */
package com.elvovia.ad.internal.http.auxcache;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.MediaResource;
import com.elvovia.ad.internal.http.connection.ConnectionFactory;
import com.elvovia.ad.internal.storage.LocalFileStorage;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Deletes the downloaded files (and unfinished downloads) that none of the kept ads, nor an ad in use, has.
public class AuxiliaryCacheCleanupTask implements Runnable {

    public final AuxiliaryCache cache;
    public final List<Ad> keptAds;

    public AuxiliaryCacheCleanupTask(AuxiliaryCache cache, List<Ad> keptAds) {
        this.cache = cache;
        this.keptAds = keptAds;
    }

    @Override
    public void run() {
        deleteUnused(this.cache.storage, this.keptAds);
    }

    public static void deleteUnused(LocalFileStorage storage, List<Ad> keptAds) {
        Set<String> used = new HashSet<>();
        for (Ad ad : storage.withAdsInUse(keptAds)) {
            for (MediaResource resource : ad.resources) {
                // Only the file name is kept, because the files are compared below with the names
                // that listFiles returns.
                used.add(storage.getResourceFile(resource.url).getName());
            }
        }
        File[] files = storage.resourceDirectory.listFiles();
        // listFiles gives null when the directory is missing or cannot be read. Then nothing is
        // deleted.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Stripping the suffix makes "abc.part" match "abc", so an unfinished download of a
            // used resource survives.
            if (!used.contains(file.getName().replace(ConnectionFactory.PART_SUFFIX, ""))) {
                file.delete();
            }
        }
    }
}
