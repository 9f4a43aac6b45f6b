/*
 * Drives BeaconTracker with play positions from onTimeUpdate and with visible ratio measurements.
 * Each listener call is recorded as "name@position", and a play time beacon shows its timing as
 * "playTime:visibleRatio:visibleTime". A timing fires, and only once, when its play time, ratio
 * and unbroken visible time are all met. Besides the JSON's timings, the tracker reports 0:0.0:0
 * and -1.0 timings at 0, 2000, 4000 and 6000, quarters of the 8000 ms duration.
 */
package com.elvovia.ad.internal.beacon;

import static org.junit.Assert.assertEquals;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.beacon.BeaconTiming;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BeaconTrackerTest {

    private final List<String> calls = new ArrayList<>();

    private BeaconTracker tracker(String impression, String viewable) throws Exception {
        Ad ad = new Ad(new JSONObject("{id: {campaignId: 1, creativeId: 2}, creativeType: 1, duration: 8000,"
                + " size: {width: 16, height: 9}, impression: {timing: " + impression + ", type: 2},"
                + " viewableImpression: {timing: " + viewable + ", type: 3},"
                + " trackingPixels: [{timing: {playTime: 3000, visibleRatio: 0.9, visibleTime: 0}, url: 'u'}]}"));
        return new BeaconTracker(ad, new Logger(), new BeaconListener() {
            public void onImpression(long position) {
                calls.add("impression@" + position);
            }

            public void onViewableImpression(long position) {
                calls.add("viewable@" + position);
            }

            public void onPlayTimeBeacon(long position, BeaconTiming timing) {
                calls.add(timing + "@" + position);
            }
        });
    }

    @Test
    public void timingsAreReachedOnceByPositionAndByUnbrokenVisibleRuns() throws Exception {
        BeaconTracker tracker = tracker("{playTime: 0, visibleRatio: 0.0, visibleTime: 0}",
                "{playTime: 0, visibleRatio: 0.5, visibleTime: 2000}");
        // shown at all, though nothing is on screen yet
        tracker.onVisibleRatioMeasured(0L, 0.0);
        // A ratio of 0.0 met the -1.0 timing but not the impression's 0.0, so the impression fires
        // only here. It is reported at position 0 since no time update has come yet.
        tracker.onVisibleRatioMeasured(100L, 0.6);
        // a lower ratio or a pause breaks the run toward VIEWABLE
        tracker.onVisibleRatioMeasured(1500L, 0.4);
        tracker.onVisibleRatioMeasured(2000L, 0.6);
        tracker.pause();
        // Without the pause, the run from 2000 would have lasted 2500 ms by now, enough for
        // VIEWABLE; the expected list shows it fires only at 3100.
        tracker.onVisibleRatioMeasured(4500L, 0.6);
        tracker.onTimeUpdate(2000);
        tracker.onVisibleRatioMeasured(5000L, 0.6);
        tracker.onTimeUpdate(3100);
        // The pixel's play time passed at 3100, but the 0.6 ratio then fell short of its 0.9. It
        // fires on this 0.95 measurement, still at position 3100.
        tracker.onVisibleRatioMeasured(6999L, 0.95);
        tracker.onVisibleRatioMeasured(7000L, 0.6);
        // Play jumped from 3100 to 8000, so the 4000 and 6000 timings are reported together at
        // 8000; the update and measurement after this add nothing.
        tracker.onComplete(8000L);
        tracker.onTimeUpdate(8000);
        tracker.onVisibleRatioMeasured(9000L, 1.0);
        assertEquals(Arrays.asList(
                "0:-1.0:0@0",
                "impression@0", "0:0.0:0@0",
                "2000:-1.0:0@2000",
                "3000:0.9:0@3100",
                "viewable@3100", "0:0.5:2000@3100",
                "4000:-1.0:0@8000", "6000:-1.0:0@8000"), this.calls);
    }

    @Test
    public void impressionAndViewableImpressionWaitForTheirOwnPlayTime() throws Exception {
        BeaconTracker tracker = tracker("{playTime: 1000, visibleRatio: -1.0, visibleTime: 0}",
                "{playTime: 1000, visibleRatio: 0.5, visibleTime: 0}");
        tracker.onVisibleRatioMeasured(0L, 1.0);
        tracker.onTimeUpdate(1000);
        // The ratio of 1.0 at 0 already meets both ratios, yet the impression and viewable timings
        // wait for play time 1000, while the 0 ms timings fire at once.
        assertEquals(Arrays.asList("0:0.0:0@0", "0:-1.0:0@0", "impression@1000", "1000:-1.0:0@1000",
                "viewable@1000", "1000:0.5:0@1000"), this.calls);
    }
}
