/*
 * Forwards each loaded ad to FiveAdW320H180.handleAdLoaded, together with the FiveAdW320H180
 * instance given at construction.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.AdLoadListener;
import com.elvovia.ad.internal.context.LoadedAd;

public class W320H180ListenerAdapter implements AdLoadListener {

    public final FiveAdW320H180 w320h180;

    public W320H180ListenerAdapter(FiveAdW320H180 w320h180) {
        this.w320h180 = w320h180;
    }

    @Override
    public void onAdLoaded(LoadedAd loadedAd) {
        FiveAdW320H180.handleAdLoaded(this.w320h180, loadedAd);
    }
}
