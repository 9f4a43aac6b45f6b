package com.elvovia.ad.internal.handler;

import android.os.HandlerThread;
import android.os.Looper;

// A small pool of named looper threads, started on first use and handed out in turn.
public class WorkerHandler {

    public final String name;
    private final HandlerThread[] threads;
    private int next;

    public WorkerHandler(String name, int size) {
        this.name = name;
        this.threads = new HandlerThread[size];
    }

    // The looper of the next thread in the pool; null when that thread has died.
    public synchronized Looper getLooper() {
        int i = this.next;
        this.next = (i + 1) % this.threads.length;
        if (this.threads[i] == null) {
            this.threads[i] = new HandlerThread(this.name + "-" + i);
            this.threads[i].start();
        }
        return this.threads[i].isAlive() ? this.threads[i].getLooper() : null;
    }
}
