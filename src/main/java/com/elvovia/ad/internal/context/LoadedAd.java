package com.elvovia.ad.internal.context;

import com.elvovia.ad.FiveAdConfig;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.omid.OmidSession;

/**
 * One loaded ad: the ad picked for a slot, the slot's context and format config, its files, its
 * Open Measurement session (null without one), whether it was loaded from the cache, and the time
 * of its impression (0 until then).
 */
public class LoadedAd {
    public final Ad ad;
    public final AdContext slotContext;
    public final FormatConfig formatConfig;
    public final FiveAdConfig config;
    public final AdResources resources;
    public final OmidSession omidSession;
    public final boolean fromCache;
    private volatile long impressionTime = 0L;

    public LoadedAd(Ad ad, AdContext slotContext, FormatConfig formatConfig, FiveAdConfig config,
            AdResources resources, OmidSession omidSession, boolean fromCache) {
        this.ad = ad;
        this.slotContext = slotContext;
        this.formatConfig = formatConfig;
        this.config = config;
        this.resources = resources;
        this.omidSession = omidSession;
        this.fromCache = fromCache;
    }

    public long getImpressionTime() {
        return this.impressionTime;
    }

    public void setImpressionTime(long impressionTime) {
        this.impressionTime = impressionTime;
    }
}
