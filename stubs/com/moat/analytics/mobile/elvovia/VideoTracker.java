// Stand-in for the Moat analytics SDK (test class path only): the tracker of one video ad. It
// records each call in order ("trackVideoAd", event type names, "volume 1.0", "stopTracking").
package com.moat.analytics.mobile.elvovia;

import android.view.View;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTracker {
    public final String partnerCode;
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public Map<String, String> metadata;
    public Integer duration;
    public View view;

    public VideoTracker(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    public void trackVideoAd(Map<String, String> metadata, Integer duration, View view) {
        if (this.view != null) {
            throw new IllegalStateException("already tracking");
        }
        this.metadata = metadata;
        this.duration = duration;
        this.view = view;
        calls.add("trackVideoAd");
    }

    public void dispatchEvent(String type, Integer position, Double volume) {
        checkTracking();
        calls.add(type);
    }

    public void setPlayerVolume(Double volume) {
        checkTracking();
        calls.add("volume " + volume);
    }

    public void stopTracking() {
        checkTracking();
        calls.add("stopTracking");
    }

    private void checkTracking() {
        if (this.view == null || calls.contains("stopTracking")) {
            throw new IllegalStateException("not tracking");
        }
    }
}
