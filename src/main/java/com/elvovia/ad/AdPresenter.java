package com.elvovia.ad;

import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Moves an ad's video view into whichever content layout shows it now: the inline custom layout,
 * or a full-screen pane.
 */
public class AdPresenter {
    public final BaseAdView adView;

    public AdPresenter(BaseAdView adView) {
        this.adView = adView;
    }

    public void attach(ContentLayout layout) {
        ViewUtils.removeFromParent(this.adView);
        layout.videoFrame.addView(this.adView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.adView.setCustomLayout(layout.videoCrop);
    }
}
