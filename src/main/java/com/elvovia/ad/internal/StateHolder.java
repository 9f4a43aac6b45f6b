package com.elvovia.ad.internal;

import com.elvovia.ad.Logger;

// Receives the errors of background work that no caller waits for, and logs them.
public class StateHolder {

    public final Logger logger;

    public StateHolder(Logger logger) {
        this.logger = logger;
    }

    public void onError(String tag, AdException e) {
        this.logger.warn(tag, String.valueOf(e));
    }
}
