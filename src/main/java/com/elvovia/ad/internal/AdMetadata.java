package com.elvovia.ad.internal;

import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.ad.PlayCondition;
import com.elvovia.ad.internal.media_config.MediaConfig;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

// What is saved beside the cached ads: next playable times, place conditions and the media config.
public class AdMetadata implements Serializable {

    public final Map<AdId, Long> nextPlayableTimestamps;
    public final Map<String, List<PlayCondition>> placeConditions;
    public final MediaConfig mediaConfig;

    public AdMetadata(Map<AdId, Long> nextPlayableTimestamps, Map<String, List<PlayCondition>> placeConditions, MediaConfig mediaConfig) {
        this.nextPlayableTimestamps = nextPlayableTimestamps;
        this.placeConditions = placeConditions;
        this.mediaConfig = mediaConfig;
    }
}
