package com.elvovia.ad.internal.context;

import com.elvovia.ad.FiveAdConfig;
import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.internal.cache.AdStateCache;
import com.elvovia.ad.internal.omid.OmidManager;
import com.elvovia.ad.internal.storage.LocalFileStorage;
import com.elvovia.ad.internal.util.Clock;

/**
 * Makes the contexts ads are requested and shown in, and holds what a loaded ad is built from:
 * the app config, the ad cache, the file storage, Open Measurement and the clock.
 */
public class AdContextManager {
    public final FiveAdConfig config;
    public final AdStateCache cache;
    public final LocalFileStorage storage;
    public final OmidManager omidManager;
    public final Clock clock;

    public AdContextManager(FiveAdConfig config, AdStateCache cache, LocalFileStorage storage,
            OmidManager omidManager, Clock clock) {
        this.config = config;
        this.cache = cache;
        this.storage = storage;
        this.omidManager = omidManager;
        this.clock = clock;
    }

    public AdContext createContext(String slotId, FiveAdFormat format, boolean isMuted, boolean isTestMode) {
        return new AdContext(this.config.appId, slotId, format, isMuted, isTestMode);
    }

    // The default context: the app's, without a slot. Ad requests are built from it.
    public AdContext getRequestContext() {
        return new AdContext(this.config.appId, null, null, false, false);
    }
}
