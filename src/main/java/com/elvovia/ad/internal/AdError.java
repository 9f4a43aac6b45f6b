package com.elvovia.ad.internal;

// An AdException raised while fetching or loading ad content.
public class AdError extends AdException {

    public AdError(ErrorCode errorType, Throwable cause) {
        super(errorType, cause);
    }
}
