package com.elvovia.ad.internal.context;

import com.elvovia.ad.FiveAdFormat;

/**
 * Which app, slot and format an ad is for, with the slot's mute and test flags. The default
 * context (the ad request's) has no slot and no format.
 */
public class AdContext {
    public final String appId;
    public final String slotId;
    public final FiveAdFormat format;
    public final boolean isMuted;
    public final boolean isTestMode;

    public AdContext(String appId, String slotId, FiveAdFormat format, boolean isMuted, boolean isTestMode) {
        this.appId = appId;
        this.slotId = slotId;
        this.format = format;
        this.isMuted = isMuted;
        this.isTestMode = isTestMode;
    }
}
