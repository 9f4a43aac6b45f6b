package com.elvovia.ad.internal;

import android.content.Context;

// The SDK's settings on this device, one instance per process; no setting is read yet.
public class Settings {

    private static Settings instance;

    public static synchronized Settings getInstance(Context context) {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }
}
