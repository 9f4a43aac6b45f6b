package com.elvovia.ad.internal;

import com.elvovia.ad.FiveAdListener;

// Calls the app listener's onRecover for the held ad; posted to the holder's main-thread handler.
public class NotifyRecoverTask implements Runnable {
    public final ViewListenerHolder holder;

    public NotifyRecoverTask(ViewListenerHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        FiveAdListener listener = this.holder.listener.get();
        if (listener != null) {
            listener.onRecover(this.holder.ad);
        }
    }
}
