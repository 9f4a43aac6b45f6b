/*
 * Creates a custom-layout ad and places its view inside a caller-supplied FrameLayout. The
 * constructor takes the shared SdkCore from SdkCoreHolder and asks its context manager for an ad
 * context for the slot, mute flag and test flag. It then builds a ContentLayout view and an
 * AdController that ties that context, the view and the callback together. scaleWidth reads the
 * view's custom layout scale, but only once the controller reports the LOADED state.
 */
package com.elvovia.ad;

import android.content.Context;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutScale;
import com.elvovia.ad.internal.context.AdContext;

public class AdContainer {
    public static final FiveAdFormat format = FiveAdFormat.CUSTOM_LAYOUT;

    public final SdkCore config;
    public final AdContext adSession;
    public final AdController adController;
    public final ContentLayout adView;

    // Scales the given width by the custom layout's ratio; returns 0 until the ad is loaded.
    public int scaleWidth(int videoWidth) {
        CustomLayoutScale layoutScale = this.adView.customLayoutScale;
        FiveAdState adState = this.adController.getState();

        if (adState != FiveAdState.LOADED || layoutScale == null) {
            return 0;
        }
        // Multiplying before dividing keeps integer truncation to the final step; for example,
        // scaledSize 9, baseSize 16 and width 320 give 2880 / 16 = 180.
        return (layoutScale.scaledSize * videoWidth) / layoutScale.baseSize;
    }

    /**
     * @param frameLayout a view where this adContainer appends children
     */
    public AdContainer(
            Context context,
            String slotId,
            FiveAdInterface callback,
            FrameLayout frameLayout,
            boolean isMuted,
            boolean isTestMode) {

        this.config = SdkCoreHolder.getInstance().sdkCore;

        this.adSession = config.contextManager.createContext(slotId, format, isMuted, isTestMode);
        this.adView = new ContentLayout(context, config);
        this.adController = new AdController(context, config, this.adSession, this.adView, callback);

        // The controller and view already exist at this point, so a failed addView is logged
        // through the SDK logger and then rethrown, which aborts construction.
        try {
            frameLayout.addView(adView);
        } catch (Exception e) {
            this.config.logger.logThrowable(e);
            throw e;
        }
    }
}
