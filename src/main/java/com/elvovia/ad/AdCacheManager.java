package com.elvovia.ad;

import com.elvovia.ad.internal.AdFetchResult;
import com.elvovia.ad.internal.AdInventory;
import com.elvovia.ad.internal.AdMetadata;
import com.elvovia.ad.internal.AdUpdateListener;
import com.elvovia.ad.internal.AdValidator;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.ad.AdRule;
import com.elvovia.ad.internal.ad.PlayCondition;
import com.elvovia.ad.internal.cache.AdSnapshot;
import com.elvovia.ad.internal.cache.AdStateCache;
import com.elvovia.ad.internal.http.auxcache.AuxiliaryCache;
import com.elvovia.ad.internal.http.auxcache.AuxCacheUpdateTask;
import com.elvovia.ad.internal.http.movcache.MovieCache;
import com.elvovia.ad.internal.http.movcache.MovieCacheUpdateTask;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.util.Clock;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * This class keeps the cached ad state, the ad store and the aux/movie caches in sync
 * when ads are added or removed.
 * </p>
 */

public class AdCacheManager {

    /**
     * Guards lastUpdateTime only; the ad state itself changes through cache.update.
     */
    public final Object lock = new Object();
    public long lastUpdateTime = 0;

    public final AdStateCache cache;
    public final AdFileStore store;
    public final AdValidator adValidator;
    public final AdUpdateListener listener;
    public final AuxiliaryCache auxCache;
    public final MovieCache movCache;

    public final Clock clock;

    /**
     * Construct a new {@link AdCacheManager} instance.
     * @param cache The cache to store the latest ad set.
     * @param store The storage for ads.
     * @param adValidator The object that decides whether an ad can be played.
     * @param listener The callback.
     * @param auxCache The cache for ad images.
     * @param movCache The cache for movie contents.
     * @param clock The clock.
     */

    public AdCacheManager(AdStateCache cache, AdFileStore store, AdValidator adValidator, AdUpdateListener listener, AuxiliaryCache auxCache, MovieCache movCache, Clock clock) {
        this.cache = cache;
        this.store = store;
        this.adValidator = adValidator;
        this.listener = listener;
        this.auxCache = auxCache;
        this.movCache = movCache;
        this.clock = clock;
    }

    /**
     * Diff the ads in this cache to the new set of ads & config received from the server,
     * delete unnecessary ads and report failure if storing the new ad inventory fails.
     * @param result The ads & config received from the server.
     * @return Whether any of the received ads could not be played.
     */

    public Result<Boolean> applyUpdate(AdFetchResult result) {

        // A later timestamp rule for the same ad replaces an earlier one. Delete ids are kept as a
        // list, so repeats are allowed.
        Map<AdId, Long> nextPlayableTimestamps = new HashMap<>();
        List<AdId> deleteIds = new ArrayList<>();
        for (AdRule rule : result.rules) {
            if (rule.type == AdRule.Type.SET_NEXT_PLAYABLE_TIMESTAMP_MS) {
                nextPlayableTimestamps.put(rule.adId, rule.timestamp);
            } else if (rule.type == AdRule.Type.DELETE) {
                deleteIds.add(rule.adId);
            }
        }

        long now = this.clock.now();
        boolean hasUnplayableAds = false;
        List<Ad> newAds = new ArrayList<>();
        for (Ad ad : result.ads) {
            // Every ad in the batch is checked against the same clock reading.
            if (adValidator.isPlayable(ad, now)) {
                newAds.add(ad);
            } else {
                // If there are new ads but we can't play them, let caller know
                hasUnplayableAds = true;
            }
        }

        Map<String, List<PlayCondition>> placeToConditions = new HashMap<>();
        // A null map means no place conditions. The result replaces the stored conditions rather
        // than merging with them.
        if (result.placeConditions != null)
            for (Map.Entry<String, List<PlayCondition>> entry : result.placeConditions.entrySet()) {
                placeToConditions.put(entry.getKey(), entry.getValue());
            }

        final Status status = applyChanges(newAds, deleteIds, nextPlayableTimestamps, placeToConditions, result.mediaConfig);
        // On failure the listener is not notified.
        if (!status.success) {
            return Result.failure(status.error);
        }

        this.listener.onAdsUpdated();

        return Result.success(hasUnplayableAds);
    }

    /**
     * Update the ad pool.
     * Delete the ads in {@code deletedIds} and add new ads in {@code adds}.
     * Update the back end storage & in-memory cache as well.
     *
     * @param adds Array of new ads to add.
     * @param deletedIds Ids of the ads to delete.
     * @param nextPlayableTimestamps Next playable timestamps by ad id.
     * @param placeToConditionsMap Place id to the conditions to play an ad with that place id.
     * @param mediaConfig The media config to store with the ads.
     */

    public Status applyChanges(
            final List<Ad> adds, final List<AdId> deletedIds,
            Map<AdId, Long> nextPlayableTimestamps,
            Map<String, List<PlayCondition>> placeToConditionsMap,
            MediaConfig mediaConfig) {

        // deletedAds part is to just collect the ads that are going to be discarded as part of the update. It is
        // used later when we actually delete those ads.
        final List<Ad> deletedAds = new ArrayList<>();

        // The deleted list is cleared at the start of each apply so it holds only the latest run's
        // matches.
        cache.update(new AdStateCache.Updater() {
            @Override
            public AdSnapshot apply(AdSnapshot prev) {
                // clone the existing status for update
                List<Ad> updatedAds = new ArrayList<>(prev.inventory.ads);
                Map<AdId, Long> updatedNextPlayableTimestamps = new HashMap<>(prev.inventory.nextPlayableTimestamps);
                // collect the deleted ads
                deletedAds.clear();
                for (Ad ad : updatedAds) {
                    if (deletedIds.contains(ad.id)) {
                        // This ad needs deletion
                        deletedAds.add(ad);
                    }
                }
                updatedAds.removeAll(deletedAds); // removed deleted ads
                updatedAds.addAll(adds); // add new ads

                // New timestamps override old ones for the same id. Entries whose id is not in the
                // resulting inventory are then dropped, including new ones for ads not held.
                updatedNextPlayableTimestamps.putAll(nextPlayableTimestamps); // add new nextPlayableTimestamps
                Set<AdId> nextPlayableTimestampsToRemove = new HashSet<>();
                Set<AdId> updatedAdIds = new HashSet<>();
                for (Ad ad : updatedAds) {
                    updatedAdIds.add(ad.id);
                }
                for (AdId adId : updatedNextPlayableTimestamps.keySet()) {
                    if (!updatedAdIds.contains(adId)) {
                        nextPlayableTimestampsToRemove.add(adId);
                    }
                }
                for (AdId adId : nextPlayableTimestampsToRemove) {
                    updatedNextPlayableTimestamps.remove(adId);
                }
                // Place conditions replace the previous ones wholesale.
                AdInventory updatedData = new AdInventory(updatedAds, updatedNextPlayableTimestamps, placeToConditionsMap);
                return new AdSnapshot(updatedData, mediaConfig, clock.now());
            }
        });

        final long now = this.clock.now();

        // Update the last update time, and save previous value
        long previousLastUpdateTime;
        // The read and write happen together under the lock, so the value kept here is the one
        // whose metadata is deleted below.
        synchronized (lock) {
            previousLastUpdateTime = this.lastUpdateTime;
            this.lastUpdateTime = now;
        }

        // Do the aux cache update w/ new ad list.
        this.auxCache.handler.post(new AuxCacheUpdateTask(this.auxCache, adds));
        // Both caches receive only the added ads; removed ads are not passed to them.
        this.movCache.handler.post(new MovieCacheUpdateTask(this.movCache, adds));

        // Delete stored files for the ads that have been removed.
        for (Ad ad : deletedAds) {
            ((LocalAdFileStore) store).deleteAd(ad);
        }

        // Store each new ad.
        for (Ad ad : adds) {
            // store must be a LocalAdFileStore or the cast fails. The first failed save stops the rest,
            // and by then the in-memory cache and lastUpdateTime already hold the new state.
            Status status = ((LocalAdFileStore) store).saveAd(ad);
            if (!status.success) {
                return status;
            }
        }

        // Store the metadata, with the next playable timestamps of every ad now held
        AdMetadata metadata = new AdMetadata(cache.getCacheData().inventory.nextPlayableTimestamps, placeToConditionsMap, mediaConfig);
        // New metadata is saved under the new time before the old file is deleted. A failed save
        // returns early, so the previous metadata stays on disk.
        Status status = ((LocalAdFileStore) store).saveMetadata(metadata, now);
        if (!status.success) {
            return status;
        }

        // Delete the stored metadata of the previous update
        ((LocalAdFileStore) store).deleteMetadata(previousLastUpdateTime);

        return Status.ok();
    }

    /**
     * Remove the given ad from the local cache.
     * @param removeAd The ad to remove.
     */
    public void removeAd(Ad removeAd) {
        List<AdId> removeIds = Collections.singletonList(removeAd.id);
        removeAds(removeIds);
    }

    /**
     * Disable the ad with the specified id from being played again.
     *
     * @param adId The id of the ad to disable.
     */
    public void disableAd(final AdId adId) {
        this.cache.update(new AdStateCache.Updater() {
            @Override
            public AdSnapshot apply(AdSnapshot prev) {
                // clone the existing status for update
                Map<AdId, Long> updatedNextPlayableTimestamps = new HashMap<>(prev.inventory.nextPlayableTimestamps);
                // The ad stays in the inventory; only its next playable timestamp is set to this
                // fixed value.
                updatedNextPlayableTimestamps.put(adId, 4102444800000L);
                AdInventory updatedData = new AdInventory(prev.inventory.ads, updatedNextPlayableTimestamps, prev.inventory.placeConditions);
                return new AdSnapshot(updatedData, prev.mediaConfig, clock.now());
            }
        });
    }

    /**
     * Replace the cached state with the given one.
     *
     * @param state The state to restore the cache to.
     * @param lastUpdateTime The update time of the state.
     */
    public void restoreState(final AdSnapshot state, long lastUpdateTime) {
        // The whole snapshot is replaced and prev is ignored. Nothing is written to storage.
        synchronized (lock) {
            this.lastUpdateTime = lastUpdateTime;
        }
        cache.update(new AdStateCache.Updater() {
            @Override
            public AdSnapshot apply(AdSnapshot prev) {
                return state;
            }
        });
    }

    /**
     * Remove the ads by id.
     * @param removeAdIds The ad ids to be removed.
     */
    public final void removeAds(final Collection<AdId> removeAdIds) {
        final List<Ad> removeAdsList = new ArrayList<>(); // This stores the ads to be removed

        cache.update(new AdStateCache.Updater() {
            @Override
            public AdSnapshot apply(AdSnapshot prev) {
                List<Ad> updatedAds = new ArrayList<>(prev.inventory.ads);
                Map<AdId, Long> updatedNextPlayableTimestamps = new HashMap<>(prev.inventory.nextPlayableTimestamps);
                // Cleared at the start of each apply so only the latest run's matches get their
                // files deleted.
                removeAdsList.clear(); // First reinitialize the removeAdsList
                for (Ad ad : updatedAds) {
                    if (removeAdIds.contains(ad.id)) {
                        removeAdsList.add(ad);
                    }
                }
                updatedAds.removeAll(removeAdsList);
                // Timestamps are dropped for every given id, even ids with no ad in the inventory.
                for (AdId id : removeAdIds) {
                    updatedNextPlayableTimestamps.remove(id);
                }
                AdInventory updatedData = new AdInventory(updatedAds, updatedNextPlayableTimestamps, prev.inventory.placeConditions);
                return new AdSnapshot(updatedData, prev.mediaConfig, clock.now());
            }
        });

        // Delete stored files for the ads that have been removed.
        for (Ad ad : removeAdsList) {
            ((LocalAdFileStore) store).deleteAd(ad);
        }
    }
}
