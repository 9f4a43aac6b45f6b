package com.elvovia.ad;

// The app-facing ad object; the listener's callbacks hand it back to the app.
public interface FiveAdInterface {
}
