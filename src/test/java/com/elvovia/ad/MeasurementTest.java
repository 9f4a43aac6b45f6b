/*
 * Enables Moat in the served media config and adds Moat and OMID settings to two ads, then plays
 * one through an AdContainer and one through FiveAdInFeed, reading back what TrackerFactory and
 * AdSession recorded. MoatBridge.status is checked after each of two starts. The test checks the
 * partner code, metadata filled from slot and creative ids, the verification script URL with the
 * server's base URL, and the order of events in each recorder, letting other calls come between
 * them.
 */
package com.elvovia.ad;

import static com.elvovia.ad.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.moat.MoatBridge;
import com.elvovia.ad.internal.moat.MoatStatus;
import com.iab.omid.library.elvovia.AdSession;
import com.moat.analytics.mobile.elvovia.TrackerFactory;
import com.moat.analytics.mobile.elvovia.VideoTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

// Moat and Open Measurement of a played ad, through the SDK stand-ins on the test class path.
@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {

    /**
     * JSON fragments that open the id of two ads in the served ad file; THIRD_PARTY is spliced in
     * right after each, so the replace needs the file to spell them exactly this way.
     */
    private static final String AD_1 = "\"id\": {\"campaignId\": 1, \"creativeId\": 11},";
    private static final String AD_5 = "\"id\": {\"campaignId\": 5, \"creativeId\": 51},";
    /**
     * Moat settings with a partner code, a start timing and a metadata value templated from slot
     * and creative ids, plus OMID settings whose verification URL uses ${server}, which the test
     * expects to become the server's base URL.
     */
    private static final String THIRD_PARTY = "\"thirdParty\": {"
            + "\"moat\": {\"partnerCode\": \"p-1\", \"startTiming\": \"Impression\","
            + " \"metadata\": [{\"key\": \"slot\", \"value\": \"{{SLOT_ID}}-{{CREATIVE_ID}}\"}]},"
            + "\"omid\": {\"impressionType\": \"onePixel\", \"verificationScriptUrls\": [\"${server}/verify.js\"]}},";

    private TestServer server;

    @Before
    public void setUp() throws Exception {
        this.server = new TestServer();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 0));
        // The recorders are static lists, so they are cleared to count only this test's trackers
        // and sessions.
        TrackerFactory.trackers.clear();
        AdSession.sessions.clear();
    }

    @After
    public void tearDown() {
        this.server.close();
        SdkCoreHolder.getInstance().sdkCore = null;
    }


    // A start of the app in a new process, once the ads are cached.
    private void start() throws Exception {
        // Clearing the holder makes start build a new core, and the wait lets the stored ads and
        // files be in place.
        SdkCoreHolder.getInstance().sdkCore = null;
        assertTrue(SdkCoreHolder.start(RuntimeEnvironment.getApplication(), new FiveAdConfig("app-1")).success);
        SdkCore core = SdkCoreHolder.getInstance().sdkCore;
        await(() -> TestServer.cached(core));
    }

    // The calls hold the expected ones in this order (pauses and resumes may come between).
    private static void inOrder(List<String> calls, String... expected) {
        // at counts the expected calls matched in order; a call advances it only when it equals
        // the next one expected. With calls [start, pause, stop] and expected (start, stop), at
        // reaches 2 and the check passes; the whole list is the failure message.
        int at = 0;
        for (String call : calls) {
            at += at < expected.length && call.equals(expected[at]) ? 1 : 0;
        }
        assertEquals(calls.toString(), expected.length, at);
    }

    @Test
    public void playedAdIsMeasuredByMoatAndOmid() throws Exception {
        String ad = new String(Files.readAllBytes(new File(getClass().getResource("/server/ad").toURI()).toPath()),
                StandardCharsets.UTF_8);
        // Rewrites the served file: moatEnabled becomes true and both ads get THIRD_PARTY.
        this.server.put("ad", ad.replace("\"moatEnabled\": false", "\"moatEnabled\": true")
                .replace(AD_1, AD_1 + THIRD_PARTY).replace(AD_5, AD_5 + THIRD_PARTY));
        start();
        // The first start finds Moat present but disabled.
        assertEquals(MoatStatus.EXISTS_AND_DISABLED, MoatBridge.status);
        // Moat runs from the next start, with the media config stored by the first.
        start();
        assertEquals(MoatStatus.EXISTS_AND_ENABLED, MoatBridge.status);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestServer.showWindow(activity.getWindow().getDecorView());
        FrameLayout frame = new FrameLayout(activity);
        // 320x200 frame; layout-slot plays creative 51, as the metadata check shows.
        activity.setContentView(frame, new FrameLayout.LayoutParams(320, 200));
        AdController controller = new AdContainer(activity, "layout-slot", null, frame, false, false).adController;
        controller.load(false);
        await(() -> controller.getState() == FiveAdState.LOADED);
        // Runs the main looper through 16 s of virtual time, past the 15000 ms movie.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16000));
        BaseAdView view = controller.videoViewRef.get();
        // closeAd at 15000, then idle so the stop and finish events get recorded.
        controller.closeAd(15000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, TrackerFactory.trackers.size());
        VideoTracker tracker = TrackerFactory.trackers.get(0);
        assertEquals("p-1", tracker.partnerCode);
        // "{{SLOT_ID}}-{{CREATIVE_ID}}" became layout-slot-51.
        assertEquals("layout-slot-51", tracker.metadata.get("slot"));
        inOrder(tracker.calls, "trackVideoAd", "AD_EVT_START", "AD_EVT_FIRST_QUARTILE", "AD_EVT_MID_POINT",
                "AD_EVT_THIRD_QUARTILE", "AD_EVT_COMPLETE", "AD_EVT_STOPPED", "stopTracking");

        assertEquals(1, AdSession.sessions.size());
        AdSession session = AdSession.sessions.get(0);
        // ${server} was replaced with this server's base URL.
        assertEquals(Arrays.asList(this.server.stub.baseUrl() + "/verify.js"), session.verificationScriptUrls);
        // mediaStart carries the duration in seconds, 15000 ms as 15.0.
        inOrder(session.calls, "registerAdView", "start", "loaded", "mediaStart 15.0 1.0", "impressionOccurred",
                "firstQuartile", "midpoint", "thirdQuartile", "complete", "finish");
        // The session's ad view is the one the controller showed.
        assertSame(view, session.adView);

        // The in-feed controller reports to the same Moat facade.
        FiveAdInFeed feed = new FiveAdInFeed(activity, "infeed-slot");
        activity.setContentView(feed);
        feed.loadAd();
        // The in-feed ad adds a second tracker; its events end at COMPLETE since it is not closed
        // here.
        await(() -> TrackerFactory.trackers.size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16000));
        inOrder(TrackerFactory.trackers.get(1).calls, "trackVideoAd", "AD_EVT_START", "AD_EVT_FIRST_QUARTILE",
                "AD_EVT_MID_POINT", "AD_EVT_THIRD_QUARTILE", "AD_EVT_COMPLETE");
    }
}
