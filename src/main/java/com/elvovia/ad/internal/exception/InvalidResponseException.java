package com.elvovia.ad.internal.exception;

import com.elvovia.ad.internal.ErrorCode;

// Thrown while reading a server response that is well-formed JSON but not a valid answer.
public class InvalidResponseException extends RuntimeException {

    public final ErrorCode errorCode;

    public InvalidResponseException(ErrorCode errorCode, String message) {
        super(errorCode.name() + ": " + message);
        this.errorCode = errorCode;
    }
}
