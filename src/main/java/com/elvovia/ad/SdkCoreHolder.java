package com.elvovia.ad;

import android.content.Context;

import com.elvovia.ad.internal.util.Status;

// Holds the one SdkCore of the process; the app creates it with start().
public class SdkCoreHolder {

    private static final SdkCoreHolder instance = new SdkCoreHolder();

    public volatile SdkCore sdkCore;

    public static SdkCoreHolder getInstance() {
        return instance;
    }

    /**
     * Starts the SDK: the app calls this once, before it makes any ad. Builds and initializes the
     * SdkCore, then requests the first ads. A failed start returns the failure and keeps nothing,
     * so a later call tries again; a call after a successful start changes nothing.
     */
    public static synchronized Status start(Context context, FiveAdConfig config) {
        if (instance.sdkCore != null) {
            return Status.ok();
        }
        SdkCore sdkCore = new SdkCore(context, config);
        Status status = sdkCore.initialize();
        if (!status.success) {
            sdkCore.logger.error(status.error);
            return status;
        }
        sdkCore.initialized.set(true);
        instance.sdkCore = sdkCore;
        sdkCore.adLauncher.start();
        return status;
    }
}
