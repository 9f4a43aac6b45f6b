package com.elvovia.ad.internal;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.ad.PlayCondition;

import java.util.List;
import java.util.Map;

// The cached ads, the time from which each ad may play again, and the play conditions of each place.
public class AdInventory {

    public final List<Ad> ads;
    public final Map<AdId, Long> nextPlayableTimestamps;
    public final Map<String, List<PlayCondition>> placeConditions;

    public AdInventory(List<Ad> ads, Map<AdId, Long> nextPlayableTimestamps, Map<String, List<PlayCondition>> placeConditions) {
        this.ads = ads;
        this.nextPlayableTimestamps = nextPlayableTimestamps;
        this.placeConditions = placeConditions;
    }
}
