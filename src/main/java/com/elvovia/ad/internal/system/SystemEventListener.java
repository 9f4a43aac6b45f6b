package com.elvovia.ad.internal.system;

// Told when the screen turns on or off or the app comes to or leaves the foreground, so playback
// can be checked again.
public interface SystemEventListener {

    void onMediaStateUpdate();
}
