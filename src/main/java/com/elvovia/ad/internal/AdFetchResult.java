package com.elvovia.ad.internal;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdRule;
import com.elvovia.ad.internal.ad.PlayCondition;
import com.elvovia.ad.internal.media_config.MediaConfig;

import java.util.List;
import java.util.Map;

// An ad server response as parsed: the new ads, the rules on cached ads, the place conditions and the media config.
public class AdFetchResult {

    public final List<Ad> ads;
    public final List<AdRule> rules;
    public final Map<String, List<PlayCondition>> placeConditions;
    public final MediaConfig mediaConfig;

    public AdFetchResult(List<Ad> ads, List<AdRule> rules, Map<String, List<PlayCondition>> placeConditions, MediaConfig mediaConfig) {
        this.ads = ads;
        this.rules = rules;
        this.placeConditions = placeConditions;
        this.mediaConfig = mediaConfig;
    }
}
