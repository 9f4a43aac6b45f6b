package com.elvovia.ad.internal.util;

// The SDK's source of wall-clock time, in milliseconds.
public class Clock {

    public long now() {
        return System.currentTimeMillis();
    }
}
