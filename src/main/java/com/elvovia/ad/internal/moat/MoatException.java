package com.elvovia.ad.internal.moat;

// A failed call into the Moat SDK.
public class MoatException extends Exception {

    public MoatException(String message, Throwable cause) {
        super(message, cause);
    }
}
