package com.elvovia.ad.internal;

import com.elvovia.ad.Logger;

// Receives the errors of background work that no caller waits for, logs them, and holds the last
// ad request's error so that a load finding no ad can tell the app why.
public class StateHolder {

    public final Logger logger;
    public volatile AdException lastError;

    public StateHolder(Logger logger) {
        this.logger = logger;
    }

    public void onError(String tag, AdException e) {
        this.lastError = e;
        this.logger.warn(tag, String.valueOf(e));
    }
}
