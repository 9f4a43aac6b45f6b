package com.elvovia.ad.internal.ad;

// How long a cached ad lives. UNTIL_IMPRESSION: the whole ad is dropped from the cache at its
// impression, whatever its CacheOption says. Without a policy the CacheOption decides.
public enum CachePolicy {
    UNTIL_IMPRESSION
}
