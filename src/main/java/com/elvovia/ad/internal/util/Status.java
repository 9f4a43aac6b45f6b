/*
 * Narrows Result to Void, so methods that only succeed or fail share the same success and error
 * fields.
 */
package com.elvovia.ad.internal.util;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;

// The outcome of a step that can fail and has no value.
public class Status extends Result<Void> {

    /**
     * ok returns this same instance on every call, with no allocation.
     */
    private static final Status OK = new Status(true, null);

    private Status(boolean success, AdException error) {
        super(success, null, error);
    }

    public static Status ok() {
        return OK;
    }

    public static Status error(AdException error) {
        return new Status(false, error);
    }

    public static Status error(ErrorCode errorCode) {
        return new Status(false, new AdException(errorCode));
    }
}
