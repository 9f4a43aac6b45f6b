package com.elvovia.ad;

import android.util.Log;

// A Runnable whose work may throw: run() calls execute() and logs what it throws.
public abstract class Task implements Runnable {

    public abstract void execute() throws Exception;

    @Override
    public final void run() {
        try {
            this.execute();
        } catch (Throwable t) {
            Log.e("com.elvovia.ad", String.valueOf(t.getMessage()), t);
        }
    }
}
