package com.elvovia.ad.internal;

import com.elvovia.ad.FiveAdListener;

// Calls the app listener's onError with the code for the held ad; posted to the main-thread handler.
public class NotifyErrorTask implements Runnable {
    public final ViewListenerHolder holder;
    public final FiveAdListener.ErrorCode errorCode;

    public NotifyErrorTask(ViewListenerHolder holder, FiveAdListener.ErrorCode errorCode) {
        this.holder = holder;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        FiveAdListener listener = this.holder.listener.get();
        if (listener != null) {
            listener.onError(this.holder.ad, this.errorCode);
        }
    }
}
