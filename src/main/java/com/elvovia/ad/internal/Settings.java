package com.elvovia.ad.internal;

import android.content.Context;
import android.content.SharedPreferences;

// The SDK's preferences on this device, one instance per process.
public class Settings {

    private static Settings instance;

    public final SharedPreferences preferences;

    private Settings(Context context) {
        this.preferences = context.getSharedPreferences("com.elvovia.ad", Context.MODE_PRIVATE);
    }

    public static synchronized Settings getInstance(Context context) {
        if (instance == null) {
            instance = new Settings(context.getApplicationContext());
        }
        return instance;
    }
}
