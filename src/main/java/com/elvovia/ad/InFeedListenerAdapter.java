/*
 * Forwards each loaded ad to FiveAdInFeed.handleAdLoaded, together with the feed instance given at
 * construction.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.AdLoadListener;
import com.elvovia.ad.internal.context.LoadedAd;

public class InFeedListenerAdapter implements AdLoadListener {
    public final FiveAdInFeed feed;

    public InFeedListenerAdapter(FiveAdInFeed feed) {
        this.feed = feed;
    }

    @Override
    public void onAdLoaded(LoadedAd loadedAd) {
        FiveAdInFeed.handleAdLoaded(this.feed, loadedAd);
    }
}
