package com.elvovia.ad.internal.cache;

import com.elvovia.ad.internal.AdInventory;
import com.elvovia.ad.internal.media_config.MediaConfig;

// One state of the ad cache: the ads and their conditions, the media config, and when it was made.
public class AdSnapshot {

    public final AdInventory inventory;
    public final MediaConfig mediaConfig;
    public final long timestamp;

    public AdSnapshot(AdInventory inventory, MediaConfig mediaConfig, long timestamp) {
        this.inventory = inventory;
        this.mediaConfig = mediaConfig;
        this.timestamp = timestamp;
    }
}
