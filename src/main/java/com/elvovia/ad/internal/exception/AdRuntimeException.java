package com.elvovia.ad.internal.exception;

import com.elvovia.ad.internal.ErrorCode;

// An unchecked SDK error carrying its code and the value that caused it.
public class AdRuntimeException extends RuntimeException {

    public final ErrorCode errorCode;
    public final int value;

    public AdRuntimeException(ErrorCode errorCode, int value) {
        super(errorCode.name() + ": " + value);
        this.errorCode = errorCode;
        this.value = value;
    }
}
