package com.elvovia.ad;

// Playback notices a full-screen presentation follows.
public interface PlaybackEvents {

    // Told the clamped playback position and the ad's duration, in ms.
    interface ProgressListener {
        void onProgress(int position, int duration);
    }
}
