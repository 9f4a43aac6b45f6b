/*
 * Turns on the Open Measurement SDK as soon as a cache update holds any ad with an omid config,
 * and builds a measurement session per ad. activate() is synchronized and remembers success, so
 * concurrent callers activate the SDK once and later calls return at once. createSession checks
 * activation itself, then creates AdSession, AdEvents and, for movie creatives, MediaEvents
 * through OmidReflection, returning null at the first step that fails after sending that failure
 * to the session's ErrorReporter.
 */
package com.elvovia.ad.internal.omid;

import android.content.Context;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.BeaconSender;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.third_party.OmidConfig;
import com.elvovia.ad.internal.cache.AdSnapshot;
import com.elvovia.ad.internal.cache.AdStateCache;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.storage.LocalFileStorage;
import com.elvovia.ad.internal.util.Result;

/**
 * Open Measurement for the SDK: activates the OM SDK, when it is on the class path, as soon as the
 * cache holds an ad that asks for measurement, and makes the session of each such ad.
 */
public class OmidManager implements AdStateCache.Listener {
    /**
     * Passed with PARTNER_VERSION to AdSession.create.
     */
    public static final String PARTNER_NAME = "Elvovia";
    public static final String PARTNER_VERSION = "20201125";

    public final Context appContext;
    public final LocalFileStorage storage;
    public final BeaconSender beaconSender;
    public final Logger logger;
    /**
     * Read and written only inside synchronized activate().
     */
    public boolean activated = false;

    public OmidManager(Context appContext, LocalFileStorage storage, BeaconSender beaconSender, Logger logger) {
        this.appContext = appContext;
        this.storage = storage;
        this.beaconSender = beaconSender;
        this.logger = logger;
    }

    @Override
    public void onCacheUpdated(AdSnapshot snapshot) {
        // One ad with an omid config is enough; ads without thirdParty are skipped.
        for (Ad ad : snapshot.inventory.ads) {
            if (ad.thirdParty != null && ad.thirdParty.omid != null) {
                activate();
                return;
            }
        }
    }

    // Whether the OM SDK is there and active.
    public synchronized boolean activate() {
        // Once set it stays true for the life of this manager.
        if (this.activated) {
            return true;
        }
        // No logging when the SDK is absent; each later call checks again.
        if (!OmidReflection.isSdkPresent()) {
            return false;
        }
        // With void.class only a void activate method taking one argument matches.
        Result result = OmidReflection.invokeStatic("Omid", "activate", void.class, this.appContext);
        if (!result.success) {
            // Left inactive, so the next activate() tries again.
            this.logger.error(result.error);
            return false;
        }
        this.activated = true;
        return true;
    }

    // The session of an ad that asks for one; null without the OM SDK or when a step fails.
    public OmidSession createSession(Ad ad, AdContext slot) {
        // Activates here too, so a session can be made before any cache update arrived.
        if (ad.thirdParty == null || ad.thirdParty.omid == null || !activate()) {
            return null;
        }
        OmidConfig config = ad.thirdParty.omid;
        OmidSession.ErrorReporter errorReporter = new OmidSession.ErrorReporter(this.logger, this.beaconSender, slot);
        // Object.class matches any factory returning an object.
        Result adSession = OmidReflection.invokeStatic("AdSession", "create", Object.class,
                PARTNER_NAME, PARTNER_VERSION, config.verificationScriptUrls);
        if (!adSession.success) {
            errorReporter.report(adSession.error);
            return null;
        }
        Result adEvents = OmidReflection.invokeStatic("AdEvents", "create", Object.class, adSession.value);
        if (!adEvents.success) {
            errorReporter.report(adEvents.error);
            return null;
        }
        Object mediaEvents = null;
        // Only movie creatives get MediaEvents; for others it stays null.
        if (ad.creativeType == CreativeType.MOVIE) {
            Result result = OmidReflection.invokeStatic("MediaEvents", "create", Object.class, adSession.value);
            if (!result.success) {
                errorReporter.report(result.error);
                return null;
            }
            mediaEvents = result.value;
        }
        return new OmidSession(adSession.value, adEvents.value, mediaEvents, config, errorReporter);
    }
}
