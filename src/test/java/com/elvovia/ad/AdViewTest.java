/*
 * Shows ads through AdContainer in a 320x180 frame at the top of a scrolling list, with the SDK
 * started from TestServer. The movie test drives MoviePlayerView through play, off-screen pause,
 * resume and completion, checking listener calls and beacon requests; another makes the player
 * fail on the cached movie; the image test checks ImageCreativeView's bitmap and impression. The
 * last test works out getVisibleRatio under covering views, scrolling and lost window focus.
 * Listener callbacks land in calls, and beacons are read from the server's request log.
 */
package com.elvovia.ad;

import static com.elvovia.ad.TestServer.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.elvovia.ad.internal.ad.custom_layout.OmidViewType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

// The movie and image ad views as an app shows them through a custom layout ad (AdContainer).
@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

    private TestServer server;
    private SdkCore core;
    private Activity activity;
    /**
     * Kept so tests can scroll the list and lay views over the ad frame.
     */
    private ScrollView scroll;
    private FrameLayout frame;
    /**
     * Callback names recorded by the listener from TestServer.recorder, in arrival order.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        this.server = new TestServer();
        this.core = TestServer.startSdk();
        this.activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestServer.showWindow(this.activity.getWindow().getDecorView());
        // the ad frame at the top of a long scrolling list
        this.scroll = new ScrollView(this.activity);
        this.scroll.setVerticalScrollBarEnabled(false);
        LinearLayout list = new LinearLayout(this.activity);
        list.setOrientation(LinearLayout.VERTICAL);
        this.frame = new FrameLayout(this.activity);
        // A 320x180 frame above a 2000-high spacer in a 400-high viewport: scrolling to 1000 takes
        // the frame fully out of view, and scrolling to 120 leaves 60 of its 180 rows visible.
        list.addView(this.frame, new LinearLayout.LayoutParams(320, 180));
        list.addView(new View(this.activity), new LinearLayout.LayoutParams(320, 2000));
        this.scroll.addView(list);
        this.activity.setContentView(this.scroll, new FrameLayout.LayoutParams(320, 400));
    }

    @After
    public void tearDown() {
        this.server.close();
        SdkCoreHolder.getInstance().sdkCore = null;
    }

    // Waits for background work; visible times are measured on the wall clock, so it goes on too.
    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of play(20) followed by a 50 ms sleep, about 10 s of wall time, before
        // the final check fails the test.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            play(20);
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private AdContainer load(String slotId) throws Exception {
        // The container is built on the shared frame, and the wait ends as soon as the state
        // leaves LOADING, so both LOADED and ERROR end it and the error test can use it too.
        final AdContainer container = new AdContainer(this.activity, slotId, null, this.frame, false, false);
        container.adController.setListener(TestServer.recorder(calls));
        container.adController.load(false);
        await(() -> container.adController.getState() != FiveAdState.LOADING);
        return container;
    }

    /**
     * ShadowMediaPlayer matches media by data source, so this is the absolute path where storage
     * keeps "/movie.mp4?ad=5" from this server.
     */
    private DataSource cachedMovie() {
        return DataSource.toDataSource(
                this.core.storage.getResourceFile(this.server.stub.baseUrl() + "/movie.mp4?ad=5").getAbsolutePath());
    }

    /**
     * Matching "&type=X&" with both ampersands keeps type 2 from matching a longer value such as
     * 20; it requires type not to be the last parameter.
     */
    private boolean beaconSent(String type) {
        for (String request : this.server.requests()) {
            if (request.startsWith("GET /beacon?") && request.contains("&type=" + type + "&")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void movieAdPlaysPausesOffScreenResumesAndCompletes() throws Exception {
        // The cached movie reports 15000 ms, so play(15000) after resuming reaches its end.
        ShadowMediaPlayer.addMediaInfo(cachedMovie(), new ShadowMediaPlayer.MediaInfo(15000, 0));
        AdContainer container = load("view-slot");
        MoviePlayerView view = (MoviePlayerView) container.adController.videoViewRef.get();

        play(3000);
        assertTrue(view.isPlaying());
        assertTrue(calls.toString(), calls.contains("play"));
        // the visible ratio and the progress reached the beacon tracker: an impression, and a
        // viewable impression after 2 s played in view
        await(() -> beaconSent("2") && beaconSent("3"));

        // Scrolling by 1000 puts the 180-high frame above the viewport, which pauses the player.
        this.scroll.scrollTo(0, 1000);
        play(500);
        assertEquals(MoviePlayerView.PlayerState.PAUSED, view.state);
        assertTrue(calls.contains("pause"));
        // The position must stay frozen over 2 s while the ad is off screen.
        int pausedAt = view.getPlaybackPosition();
        play(2000);
        assertEquals(pausedAt, view.getPlaybackPosition());

        // Back at the top the frame is fully visible again and playback resumes.
        this.scroll.scrollTo(0, 0);
        play(500);
        assertTrue(view.isPlaying());
        assertTrue(calls.contains("resume"));
        play(15000);
        assertTrue(view.isPlaybackCompleted());
        // viewThrough must fire exactly once, then the type-4 beacon is awaited.
        assertEquals(1, calls.stream().filter("viewThrough"::equals).count());
        await(() -> beaconSent("4"));
    }

    @Test
    public void movieThatCannotBePlayedIsDroppedAndReported() throws Exception {
        // Opening the cached movie throws, so the player error path runs.
        ShadowMediaPlayer.addException(cachedMovie(), new IOException("broken file"));
        AdContainer container = load("view-slot");
        play(500);
        assertTrue(calls.toString(), calls.contains("error " + FiveAdListener.ErrorCode.PLAYER_ERROR));
        // load's wait accepts ERROR, so the state can be checked right after.
        assertEquals(FiveAdState.ERROR, container.adController.getState());
        // the ad holding the movie is gone from the cache
        assertEquals(2, this.core.adStateCache.getCacheData().inventory.ads.size());
    }

    @Test
    public void imageAdShowsItsImageAndReportsImpression() throws Exception {
        AdContainer container = load("image-view-slot");
        final ImageCreativeView view = (ImageCreativeView) container.adController.videoViewRef.get();
        // The image view appears later than the load, so its existence is polled before reading
        // the drawable.
        await(() -> view.imageView != null);
        BitmapDrawable drawable = (BitmapDrawable) view.imageView.getDrawable();
        assertTrue(drawable.getBitmap().getWidth() > 0);
        // The image sits in the view's own container.
        assertEquals(view.container, view.imageView.getParent());
        play(1000);
        assertTrue(calls.toString(), calls.contains("impression"));
        await(() -> beaconSent("2"));
    }

    @Test
    public void visibleRatioCountsCoveringViewsButNotTheAdsOwn() throws Exception {
        AdContainer container = load("image-view-slot");
        BaseAdView view = container.adController.videoViewRef.get();
        play(100);
        // Frame fully in the viewport with nothing over it.
        assertEquals(1.0, view.getVisibleRatio(), 0.01);

        // a view laid over the upper half hides it
        View cover = new View(this.activity);
        // A 320x90 view over the 320x180 frame hides 90 of 180 rows, giving 0.5.
        this.frame.addView(cover, new FrameLayout.LayoutParams(320, 90));
        play(100);
        assertEquals(0.5, view.getVisibleRatio(), 0.01);
        // unless it is one of the ad's own views
        view.trackViewForMeasurement(cover, OmidViewType.OTHER);
        // Once tracked as the ad's own view it no longer counts as cover; the ratio is read with
        // no play step in between.
        assertEquals(1.0, view.getVisibleRatio(), 0.01);

        // scrolled two thirds out of the list
        this.scroll.scrollTo(0, 120);
        play(100);
        // The frame's top is at -120, so 180 - 120 = 60 rows remain: 60/180, about 0.33.
        assertEquals(60.0 / 180, view.getVisibleRatio(), 0.01);

        // Without window focus the ratio is exactly 0 and playback stops.
        view.setWindowFocus(false);
        assertEquals(0.0, view.getVisibleRatio(), 0.0);
        assertFalse(view.isPlaying());
    }
}
