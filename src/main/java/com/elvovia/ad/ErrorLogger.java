package com.elvovia.ad;

import android.util.Log;

// Logs a caught error: Logger and Task write through it, and view callbacks, where no SDK logger
// is at hand, call it directly.
public class ErrorLogger {

    public static void log(Throwable throwable) {
        Log.e("com.elvovia.ad", String.valueOf(throwable.getMessage()), throwable);
    }
}
