/*
 * Fans one system event out to controllers held only by weak references, and as a
 * SystemEventListener itself it can be registered with the monitor.
 */
package com.elvovia.ad.internal.system;

import com.elvovia.ad.internal.util.WeakReferenceSet;

import java.lang.ref.WeakReference;

// The controllers that want system events; held weakly, so a dropped controller leaves by itself.
public class SystemEventsRegistry implements SystemEventListener {

    private final WeakReferenceSet<SystemEventListener> listeners = new WeakReferenceSet<>();

    public void register(SystemEventListener listener) {
        synchronized (this.listeners) {
            // toSet also prunes collected entries, and this check keeps a listener from being
            // added twice.
            if (!this.listeners.toSet().contains(listener)) {
                this.listeners.references.add(new WeakReference<>(listener));
            }
        }
    }

    @Override
    public void onMediaStateUpdate() {
        Iterable<SystemEventListener> current;
        synchronized (this.listeners) {
            current = this.listeners.toSet();
        }
        for (SystemEventListener listener : current) {
            listener.onMediaStateUpdate();
        }
    }
}
