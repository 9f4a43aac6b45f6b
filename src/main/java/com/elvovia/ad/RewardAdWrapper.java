/*
 * Shows a rewarded video for one slot. The constructor takes the shared SdkCore from
 * SdkCoreHolder, creates a VIDEO_REWARD context for the slot id and builds an AdController around
 * it. The listener, the creative queries and show all go through that controller.
 */
package com.elvovia.ad;

import android.app.Activity;

import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.LoadedAd;

public class RewardAdWrapper {
    public static final FiveAdFormat REWARD_FORMAT = FiveAdFormat.VIDEO_REWARD;
    public final AdContext adSlot;
    public final AdController adManager;

    public RewardAdWrapper(Activity act, String slotId, FiveAdInterface adInterface) {
        SdkCore sdkCore = SdkCoreHolder.getInstance().sdkCore;

        this.adSlot = sdkCore.contextManager.createContext(slotId, REWARD_FORMAT, false, true);
        this.adManager = new AdController(act, sdkCore, this.adSlot, null, adInterface);
    }

    public void setListener(FiveAdListener listener) {
        this.adManager.setListener(listener);
    }

    public String getCreativeId() {
        LoadedAd loadedAd = this.adManager.loadedAdRef.get();
        // Reads loadedAdRef directly and gives null while no ad is loaded.
        return loadedAd == null ? null : String.valueOf(loadedAd.ad.id.creativeId);
    }

    public CreativeType getCreativeType() {
        LoadedAd loadedAd = this.adManager.getLoadedAd();
        // NOT_LOADED stands in for the creative type until getLoadedAd returns an ad.
        return loadedAd == null ? CreativeType.NOT_LOADED : loadedAd.ad.creativeType;
    }

    public boolean show(Activity activity) {
        FiveAdState state = this.adManager.getState();
        // Only the LOADED state can enter full screen, and only while the video view is still
        // referenced; every other case returns false.
        switch (state) {
            case LOADED:
                {
                    BaseAdView view = this.adManager.videoViewRef.get();
                    if (view != null) {
                        int playbackPosition = view.getPlaybackPosition();
                        // Full screen resumes from the view's current playback position.
                        this.adManager.enterFullScreen(activity, playbackPosition);
                        return true;
                    }
                    break;
                }
            default:
                break;
        }
        return false;
    }
}
