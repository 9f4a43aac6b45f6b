/*
 * Moves the video view back into the controller's inline layout through its presenter, but only
 * when both exist. The view's playback is updated in every case, including when no reattachment
 * happens.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.context.LoadedAd;

// After full screen closes, hands the video view back to the inline custom layout.
public class ExitFullScreenTask implements Runnable {
    public final AdController controller;
    public final BaseAdView videoView;
    public final LoadedAd loadedAd;

    public ExitFullScreenTask(AdController controller, BaseAdView videoView, LoadedAd loadedAd) {
        this.controller = controller;
        this.videoView = videoView;
        this.loadedAd = loadedAd;
    }

    @Override
    public void run() {
        ContentLayout layout = this.controller.adLayout;
        if (layout != null && this.controller.adPresenter != null) {
            this.controller.adPresenter.attach(layout);
        }
        // This runs even when no reattachment happened.
        this.videoView.updatePlayback();
    }
}
