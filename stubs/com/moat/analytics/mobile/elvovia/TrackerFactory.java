// Stand-in for the Moat analytics SDK (test class path only): makes the video trackers and keeps
// every one it made, so a test can read back what each was told.
package com.moat.analytics.mobile.elvovia;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackerFactory {
    public static final List<VideoTracker> trackers = new CopyOnWriteArrayList<>();
    private static final TrackerFactory INSTANCE = new TrackerFactory();

    public static TrackerFactory getInstance() {
        return INSTANCE;
    }

    public VideoTracker createTracker(String partnerCode) {
        if (Moat.startedWith == null) {
            throw new IllegalStateException("Moat not started");
        }
        VideoTracker tracker = new VideoTracker(partnerCode);
        trackers.add(tracker);
        return tracker;
    }
}
