package com.elvovia.ad.internal;

import com.elvovia.ad.FiveAdListener;

// Calls the app listener's onReplay for the held ad; posted to the holder's main-thread handler.
public class NotifyReplayTask implements Runnable {
    public final ViewListenerHolder holder;

    public NotifyReplayTask(ViewListenerHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        FiveAdListener listener = this.holder.listener.get();
        if (listener != null) {
            listener.onReplay(this.holder.ad);
        }
    }
}
