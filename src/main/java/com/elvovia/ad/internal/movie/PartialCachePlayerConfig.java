package com.elvovia.ad.internal.movie;

// Settings of the partial cache player: how long a read may wait for the download to go on.
public class PartialCachePlayerConfig {

    public final int stallTimeoutMs;

    public PartialCachePlayerConfig(int stallTimeoutMs) {
        this.stallTimeoutMs = stallTimeoutMs;
    }
}
