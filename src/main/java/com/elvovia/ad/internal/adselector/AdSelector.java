package com.elvovia.ad.internal.adselector;

import com.elvovia.ad.internal.AdValidator;
import com.elvovia.ad.internal.BeaconSender;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.AdInventory;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.MediaResource;
import com.elvovia.ad.internal.ad.MoviePlayerType;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.context.AdContextManager;
import com.elvovia.ad.internal.context.AdResources;
import com.elvovia.ad.internal.context.ContextSource;
import com.elvovia.ad.internal.http.auxcache.AuxiliaryCache;
import com.elvovia.ad.internal.http.movcache.MovieCache;
import com.elvovia.ad.internal.util.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a cached ad for a slot with the selection policy, among the ads whose media the image and
 * movie caches have downloaded, and makes the loaded ad of the picked ad. Used by the ad
 * loader and by web views.
 */
public class AdSelector {
    public final AdContextManager contextManager;
    public final AdValidator validator;
    public final ContextSource contextSource;
    public final BeaconSender beaconSender;
    public final AdSelectionPolicy policy;
    public final AuxiliaryCache auxCache;
    public final MovieCache movieCache;

    public AdSelector(AdContextManager contextManager, AdValidator validator, ContextSource contextSource,
            BeaconSender beaconSender, AdSelectionPolicy policy, AuxiliaryCache auxCache, MovieCache movieCache) {
        this.contextManager = contextManager;
        this.validator = validator;
        this.contextSource = contextSource;
        this.beaconSender = beaconSender;
        this.policy = policy;
        this.auxCache = auxCache;
        this.movieCache = movieCache;
    }

    // The ad picked for the slot from the current cache; when none fits, NO_CACHED_AD, or the last
    // ad request's error when that request left the cache empty.
    public Result<Ad> select(AdContext slot) {
        AdInventory inventory = this.contextManager.cache.getCacheData().inventory;
        List<Ad> downloaded = new ArrayList<>();
        for (Ad ad : inventory.ads) {
            if (isDownloaded(ad)) {
                downloaded.add(ad);
            }
        }
        Ad ad = this.policy.select(
                new AdInventory(downloaded, inventory.nextPlayableTimestamps, inventory.placeConditions),
                slot.slotId, this.contextManager.clock.now());
        if (ad == null) {
            AdException requestError = this.policy.stateHolder.lastError;
            return requestError != null && inventory.ads.isEmpty() ? Result.failure(requestError) : Result.failure(ErrorCode.NO_CACHED_AD);
        }
        return Result.success(ad);
    }

    // Whether every media item of the ad is downloaded; the movie the partial cache player plays
    // while it downloads need not be.
    private boolean isDownloaded(Ad ad) {
        for (MediaResource resource : ad.resources) {
            boolean streamed = ad.moviePlayerType == MoviePlayerType.PARTIAL_CACHE_PLAYER && resource.equals(ad.movie);
            if (!streamed && !this.contextManager.storage.getCachedResource(resource).isAvailable()) {
                return false;
            }
        }
        return true;
    }

    public LoadedAd createInstance(Ad ad, AdContext slot, boolean fromCache) {
        AdContextManager manager = this.contextManager;
        return new LoadedAd(
                ad,
                slot,
                Ad.getFormatConfig(ad, slot.slotId),
                manager.config,
                new AdResources(ad, manager.cache, manager.storage),
                manager.omidManager.createSession(ad, slot),
                fromCache);
    }
}
