package com.elvovia.ad.internal.moat;

import android.content.Context;

import com.elvovia.ad.internal.media_config.MediaConfig;

// Starts the Moat SDK at SDK start when it is on the class path and the media config enables it.
public class MoatManager {

    public static void initialize(Context appContext, MediaConfig mediaConfig) {
        if (!MoatBridge.isSdkPresent()) {
            MoatBridge.status = MoatStatus.NOT_EXISTS;
            return;
        }
        if (mediaConfig == null || !mediaConfig.moatEnabled) {
            MoatBridge.status = MoatStatus.EXISTS_AND_DISABLED;
            return;
        }
        try {
            MoatBridge.start(appContext);
            MoatBridge.status = MoatStatus.EXISTS_AND_ENABLED;
        } catch (MoatException e) {
            MoatBridge.status = MoatStatus.EXISTS_AND_DISABLED;
        }
    }
}
