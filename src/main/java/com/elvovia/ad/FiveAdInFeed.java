package com.elvovia.ad;

import android.content.Context;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.context.LoadedAd;

/**
 * An in-feed video ad: the view an app adds to its layout. It plays the ad at the width the layout
 * gives it and at the ad's own aspect ratio, then shows the end card the ad asks for.
 */
public class FiveAdInFeed extends FrameLayout implements FiveAdInterface {
    public final String slotId;
    public final LegacyAdController adController;

    public FiveAdInFeed(Context context, String slotId) {
        super(context);
        this.slotId = slotId;
        this.adController = new LegacyAdController(
                context, SdkCoreHolder.getInstance().sdkCore, slotId, FiveAdFormat.IN_FEED, this, this);
    }

    public void setListener(FiveAdListener listener) {
        this.adController.setListener(listener);
    }

    public void loadAd() {
        this.adController.load(true, new InFeedListenerAdapter(this));
    }

    // The loader calls this on the main thread: the video view is built and started.
    static void handleAdLoaded(FiveAdInFeed feed, LoadedAd loadedAd) {
        feed.adController.startInContainer(loadedAd, loadedAd.ad.size.width, loadedAd.ad.size.height);
    }
}
