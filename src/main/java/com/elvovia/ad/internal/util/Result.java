/*
 * Carries either a value or an AdException, with success telling which; callers check success
 * before reading value or error.
 */
package com.elvovia.ad.internal.util;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;

// The outcome of a step that can fail: a value on success, the error otherwise.
public class Result<T> {

    public final boolean success;
    public final T value;
    public final AdException error;

    /**
     * Protected so that only the factories and subclasses such as Status build one, which keeps
     * the flag consistent with the fields.
     */
    protected Result(boolean success, T value, AdException error) {
        this.success = success;
        this.value = value;
        this.error = error;
    }

    public static <T> Result<T> success(T value) {
        return new Result<>(true, value, null);
    }

    public static <T> Result<T> failure(AdException error) {
        return new Result<>(false, null, error);
    }

    /**
     * Wraps a bare error code in a new AdException.
     */
    public static <T> Result<T> failure(ErrorCode errorCode) {
        return new Result<>(false, null, new AdException(errorCode));
    }
}
