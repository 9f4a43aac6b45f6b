package com.elvovia.ad.internal.cache;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

// Holds the current AdSnapshot; updates are atomic and each new snapshot is handed to the listeners.
public class AdStateCache {

    /** Makes the next snapshot from the current one; it may run more than once for one update. */
    public interface Updater {
        AdSnapshot apply(AdSnapshot prev);
    }

    /** Told of every new snapshot. */
    public interface Listener {
        void onCacheUpdated(AdSnapshot snapshot);
    }

    public final AtomicReference<AdSnapshot> current;
    public final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public AdStateCache(AdSnapshot initial) {
        this.current = new AtomicReference<>(initial);
    }

    public AdSnapshot getCacheData() {
        return this.current.get();
    }

    public void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    public void update(Updater updater) {
        AdSnapshot prev;
        AdSnapshot next;
        do {
            prev = this.current.get();
            next = updater.apply(prev);
        } while (!this.current.compareAndSet(prev, next));
        for (Listener listener : this.listeners) {
            listener.onCacheUpdated(next);
        }
    }
}
