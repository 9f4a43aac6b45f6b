package com.elvovia.ad;

import android.util.Log;

// The SDK's log: every part of the library writes its errors and traces through one instance.
public class Logger {

    public void log(String tag, String message) {
        Log.i(tag, message);
    }

    public void log(Throwable throwable) {
        logThrowable(throwable);
    }

    public void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public void logError(Throwable throwable) {
        logThrowable(throwable);
    }

    public void logThrowable(Throwable throwable) {
        ErrorLogger.log(throwable);
    }

    public void error(Throwable throwable) {
        logThrowable(throwable);
    }

    public void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
