package com.elvovia.ad.internal;

import android.os.Handler;
import android.os.Looper;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.adselector.AdSelector;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.util.Result;

/**
 * Loads an ad for a slot: picks one of the cached ads with the selector and makes its loaded-ad
 * context. The work and the callback run on the main thread, after load has returned, so the
 * callback may build views.
 */
public class AdLoader {
    public final AdSelector selector;
    public final Handler handler;

    public AdLoader(AdSelector selector) {
        this.selector = selector;
        this.handler = new Handler(Looper.getMainLooper());
    }

    // fromCache is carried into the loaded ad and reported with its beacons.
    public void load(final boolean fromCache, final AdContext slot, final AdLoaderCallback callback) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Result<Ad> selected = AdLoader.this.selector.select(slot);
                if (!selected.success) {
                    callback.onLoadFailed(selected.error);
                    return;
                }
                callback.onAdLoaded(AdLoader.this.selector.createInstance(selected.value, slot, fromCache));
            }
        });
    }
}
