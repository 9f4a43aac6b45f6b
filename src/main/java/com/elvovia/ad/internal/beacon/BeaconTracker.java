package com.elvovia.ad.internal.beacon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.beacon.BeaconConfig;
import com.elvovia.ad.internal.ad.beacon.BeaconTiming;
import com.elvovia.ad.internal.ad.beacon.TrackingPixel;

// Follows one ad's play position and visible ratio, and calls the listener back once at each timing
// the ad names (impression, viewable impression, its beacons and trackers), at the impression kinds
// of ImpressionBeacons and at the quartiles of a movie.
public class BeaconTracker {
    public static final String TAG = "com.elvovia.ad.beacon";

    public final Ad ad;
    public final Logger logger;
    public final BeaconListener listener;
    // null for an ad without a duration
    public final BeaconTiming firstQuartileTiming;
    public final BeaconTiming midpointTiming;
    public final BeaconTiming thirdQuartileTiming;

    // The timings not reached yet, each with the time its current visible run began (-1: none).
    public final Map<BeaconTiming, Long> pending = new LinkedHashMap<>();
    public long position = 0L;
    public long lastMeasuredTime = 0L;
    // Set by pause and at the end of the movie; the next time update clears it.
    public boolean paused = false;

    public BeaconTracker(Ad ad, Logger logger, BeaconListener listener) {
        this.ad = ad;
        this.logger = logger;
        this.listener = listener;
        if (ad.duration != null) {
            int duration = ad.duration.intValue();
            this.firstQuartileTiming = new BeaconTiming(duration / 4, -1.0, 0L);
            this.midpointTiming = new BeaconTiming(duration / 2, -1.0, 0L);
            this.thirdQuartileTiming = new BeaconTiming(duration * 3 / 4, -1.0, 0L);
        } else {
            this.firstQuartileTiming = null;
            this.midpointTiming = null;
            this.thirdQuartileTiming = null;
        }
        track(ad.impression.timing);
        track(ad.viewableImpression.timing);
        track(ImpressionBeacons.ONE_PIXEL);
        track(ImpressionBeacons.VIEWABLE);
        track(ImpressionBeacons.OTHER);
        track(this.firstQuartileTiming);
        track(this.midpointTiming);
        track(this.thirdQuartileTiming);
        for (BeaconConfig config : ad.beaconConfigs) {
            track(config.timing);
        }
        if (ad.trackingPixels != null) {
            for (TrackingPixel pixel : ad.trackingPixels) {
                track(pixel.timing);
            }
        }
    }

    private void track(BeaconTiming timing) {
        if (timing != null && !this.pending.containsKey(timing)) {
            this.pending.put(timing, -1L);
        }
    }

    public void onTimeUpdate(int position) {
        List<BeaconTiming> reached;
        long at;
        synchronized (this) {
            this.position = position;
            this.paused = false;
            reached = takeReached();
            at = this.position;
        }
        notifyReached(reached, at);
    }

    // A visible ratio measured at wall time `time`. A run of visibility ends at a lower ratio or a pause.
    public void onVisibleRatioMeasured(long time, double visibleRatio) {
        List<BeaconTiming> reached;
        long at;
        synchronized (this) {
            this.lastMeasuredTime = time;
            for (Map.Entry<BeaconTiming, Long> entry : this.pending.entrySet()) {
                if (this.paused || visibleRatio <= entry.getKey().visibleRatio) {
                    entry.setValue(-1L);
                } else if (entry.getValue() < 0) {
                    entry.setValue(time);
                }
            }
            reached = takeReached();
            at = this.position;
        }
        notifyReached(reached, at);
    }

    public synchronized void pause() {
        this.paused = true;
        for (Map.Entry<BeaconTiming, Long> entry : this.pending.entrySet()) {
            entry.setValue(-1L);
        }
    }

    // The movie played to its end at `position`: the play timings up to it are reached.
    public void onComplete(long position) {
        List<BeaconTiming> reached;
        long at;
        synchronized (this) {
            this.position = Math.max(this.position, position);
            reached = takeReached();
            at = this.position;
        }
        pause();
        notifyReached(reached, at);
    }

    private List<BeaconTiming> takeReached() {
        List<BeaconTiming> reached = new ArrayList<>();
        for (Map.Entry<BeaconTiming, Long> entry : this.pending.entrySet()) {
            BeaconTiming timing = entry.getKey();
            long runStart = entry.getValue();
            boolean visible = timing.visibleRatio < 0
                    || (runStart >= 0 && this.lastMeasuredTime - runStart >= timing.visibleTime);
            if (visible && this.position >= timing.playTime) {
                reached.add(timing);
            }
        }
        for (BeaconTiming timing : reached) {
            this.pending.remove(timing);
        }
        return reached;
    }

    private void notifyReached(List<BeaconTiming> reached, long position) {
        for (BeaconTiming timing : reached) {
            this.logger.debug(TAG, "timing reached: " + timing);
            if (timing.equals(this.ad.impression.timing)) {
                this.listener.onImpression(position);
            }
            if (timing.equals(this.ad.viewableImpression.timing)) {
                this.listener.onViewableImpression(position);
            }
            this.listener.onPlayTimeBeacon(position, timing);
        }
    }
}
