package com.elvovia.ad;

import android.util.Log;

// Logs errors caught in view callbacks, where no SDK logger is at hand.
public class ErrorLogger {

    public static void log(Throwable throwable) {
        Log.e("com.elvovia.ad", String.valueOf(throwable.getMessage()), throwable);
    }
}
