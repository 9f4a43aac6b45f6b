package com.elvovia.ad.internal;

import com.elvovia.ad.FiveAdListener;

// An SDK error: the detailed internal code and, where known, its cause.
public class AdException extends Exception {

    public final ErrorCode errorType;

    public AdException(ErrorCode errorType) {
        this(errorType, null, null);
    }

    public AdException(ErrorCode errorType, String message) {
        this(errorType, message, null);
    }

    public AdException(ErrorCode errorType, Throwable cause) {
        this(errorType, null, cause);
    }

    public AdException(ErrorCode errorType, String message, Throwable cause) {
        super(message == null ? errorType.name() : errorType.name() + ": " + message, cause);
        this.errorType = errorType;
    }

    // The code the app sees.
    public FiveAdListener.ErrorCode getErrorCode() {
        return this.errorType.code;
    }
}
