package com.elvovia.ad;

// A Runnable whose work may throw: run() calls execute() and logs what it throws.
public abstract class Task implements Runnable {

    public abstract void execute() throws Exception;

    @Override
    public final void run() {
        try {
            this.execute();
        } catch (Throwable t) {
            ErrorLogger.log(t);
        }
    }
}
