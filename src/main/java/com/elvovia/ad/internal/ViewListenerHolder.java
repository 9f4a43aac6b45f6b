package com.elvovia.ad.internal;

import android.os.Handler;
import android.os.Looper;

import com.elvovia.ad.FiveAdInterface;
import com.elvovia.ad.FiveAdListener;

import java.util.concurrent.atomic.AtomicReference;

// Holds the app's listener for one ad, and the main-thread handler its callbacks run on.
public class ViewListenerHolder {
    public final FiveAdInterface ad;
    public final AtomicReference<FiveAdListener> listener = new AtomicReference<>(null);
    public final Handler handler = new Handler(Looper.getMainLooper());

    public ViewListenerHolder(FiveAdInterface ad) {
        this.ad = ad;
    }

    // Tells the app, on the main thread, that its ad was clicked.
    public void notifyClick() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                FiveAdListener l = listener.get();
                if (l != null) {
                    l.onClick(ad);
                }
            }
        });
    }
}
