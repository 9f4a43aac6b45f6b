/*
 * Drives ads end to end under Robolectric against a local TestServer: each test loads an ad for a
 * slot, advances playback with play, then checks the listener calls, the beacons the server
 * received and the view tree. setUp gives every movie a 15000 ms duration, starts the SDK and
 * shows the activity's window. tearDown closes the server and clears the shared SDK core, so no
 * state carries into the next test.
 */
package com.elvovia.ad;

import static com.elvovia.ad.TestServer.await;
import static com.elvovia.ad.TestServer.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvovia.ad.internal.movie.MediaPlayerBackedMoviePlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The Robolectric runner supplies the Android framework on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AdControllerTest {

    private TestServer server;
    private Activity activity;
    /**
     * Listener events in order as text, appended by the recorder; assertions compare its whole
     * string or its tail.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        this.server = new TestServer();
        // Every source reports 15000 ms with no prepare delay, so play(16000) always runs past
        // view-through.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 0));
        TestServer.startSdk();
        this.activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestServer.showWindow(this.activity.getWindow().getDecorView());
    }

    @After
    public void tearDown() {
        this.server.close();
        SdkCoreHolder.getInstance().sdkCore = null;
    }

    /**
     * Depth-first search for the first view of the given type, and when text is non-null, the
     * first whose text matches; matching by text casts to TextView.
     */
    private static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        // For a view that is not a ViewGroup the loop condition fails at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private AdContainer loadedContainer() throws Exception {
        FrameLayout frame = new FrameLayout(this.activity);
        // A fixed 320x200 frame gives the slot a known width.
        this.activity.setContentView(frame, new FrameLayout.LayoutParams(320, 200));
        AdContainer container = new AdContainer(this.activity, "layout-slot", null, frame, false, false);
        container.adController.setListener(TestServer.recorder(this.calls));
        // Before load the container scales to 0; after load the same call gives 200.
        assertEquals(0, container.scaleWidth(320));
        container.adController.load(false);
        // Blocks the test until the controller reaches LOADED.
        await(() -> container.adController.getState() == FiveAdState.LOADED);
        return container;
    }

    private static View button(ContentLayout layout) {
        // Returns the first placed view that is not the video frame; the tests use it as the
        // layout's action button.
        for (View v : layout.placements.keySet()) {
            if (v != layout.videoFrame) {
                return v;
            }
        }
        return null;
    }

    /**
     * An EXACTLY spec makes measure take exactly the given size, as after a rotation.
     */
    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    private Bitmap image(String path) {
        SdkCore core = SdkCoreHolder.getInstance().sdkCore;
        // Decodes the cached file of a server URL through the SDK's own view cache, so a test can
        // compare it by identity with the bitmap a view shows.
        return core.viewCache.decode(core.storage.getCachedResource(this.server.stub.baseUrl() + path));
    }

    @Test
    public void customLayoutPlaysRedirectsAndCloses() throws Exception {
        AdContainer container = loadedContainer();
        AdController controller = container.adController;
        // 16:10 layout units: a 320 wide slot needs 200.
        assertEquals(200, container.scaleWidth(320));
        // 16000 ms passes the 15000 ms duration, so view-through fires.
        play(16000);
        // The slot's continue mode replays after view-through.
        assertEquals("[load, play, viewThrough, replay]", this.calls.toString());
        // Waits for beacons of types 1, 2 and 4 for this slot, with no required query text.
        await(() -> this.server.beacon("layout-slot", 1, "")
                && this.server.beacon("layout-slot", 2, "") && this.server.beacon("layout-slot", 4, ""));

        MediaPlayer player = ((MediaPlayerBackedMoviePlayer) ((MoviePlayerView) controller.videoViewRef.get()).moviePlayer).mediaPlayer;
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        // Buffering start then end give the stall and recover calls, which land at indexes 4 and 5
        // after the first four.
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        play(100);
        assertEquals("[stall, recover]", this.calls.subList(4, 6).toString());

        // Sound turned off through the controller reaches the video view, and
        // updateSoundSetting(true) turns it back on in both.
        controller.setSoundOn(false);
        assertFalse(controller.videoViewRef.get().isAudioEnabled());
        controller.updateSoundSetting(true);
        assertTrue(controller.isSoundOn() && controller.videoViewRef.get().isAudioEnabled());

        // The layout's REDIRECT button opens the landing page through the REDIRECT beacon.
        button(container.adView).performClick();
        await(() -> shadowOf(this.activity.getApplication()).peekNextStartedActivity() != null);
        Intent browser = shadowOf(this.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser intent's URL names the slot, campaign, creative and beacon type in its
        // query.
        assertTrue(browser.getDataString().contains("slot=layout-slot&campaign=5&creative=51&type=9&"));

        // Closing at 15000 ms sends beacon type 8 and the close call, clears the video view and
        // detaches the ad view.
        controller.closeAd(15000);
        play(100);
        await(() -> this.server.beacon("layout-slot", 8, ""));
        assertEquals("close", this.calls.get(this.calls.size() - 1));
        assertEquals(FiveAdState.CLOSED, controller.getState());
        assertNull(controller.videoViewRef.get());
        assertNull(container.adView.getParent());
    }

    @Test
    public void rewardShowsOnlyWhenLoadedInFullScreenAndClosesAfterPlay() throws Exception {
        // An 800 ms prepare delay keeps the duration unknown until play(1000) moves past it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 800));
        RewardAdWrapper reward = new RewardAdWrapper(this.activity, "reward-slot", null);
        reward.setListener(TestServer.recorder(this.calls));
        assertEquals(CreativeType.NOT_LOADED, reward.getCreativeType());
        // With nothing loaded, show refuses and returns false.
        assertFalse(reward.show(this.activity));
        reward.adManager.load(false);
        await(() -> reward.adManager.getState() == FiveAdState.LOADED);
        assertEquals("51", reward.getCreativeId());
        assertEquals(CreativeType.MOVIE, reward.getCreativeType());

        // Shown as an app's onLoad shows it: the player still prepares, so it knows no duration yet.
        assertEquals(0, reward.adManager.videoViewRef.get().getDuration());
        assertTrue(reward.show(this.activity));
        play(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TestServer.showWindow(dialog.getWindow().getDecorView());
        // Waits for beacon type 12 sent in FULL_SCREEN mode.
        await(() -> this.server.beacon("reward-slot", 12, "mode=FULL_SCREEN"));
        View content = dialog.getWindow().getDecorView();
        // The video plays in the dialog, under a close button and the control bar.
        assertSame(reward.adManager.fullScreenView.primaryView.contentLayout.videoFrame, reward.adManager.videoViewRef.get().getParent());
        // The close button is found by its text.
        assertTrue(find(content, TextView.class, "Close") != null);
        PlayerControlView bar = (PlayerControlView) find(content, PlayerControlView.class, null);
        assertEquals(2, bar.buttonViews.size());
        // The fourth child of the bar's first row shows the total, 15000 ms as 00:15.
        assertEquals("00:15", ((TextView) ((ViewGroup) bar.getChildAt(0)).getChildAt(3)).getText().toString());

        // Back does nothing while the reward plays; a drag on the bar seeks, with a SEEK beacon.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        SeekBar seekBar = bar.seekBar;
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // A SeekBar's default maximum is 100, so progress 50 is half of 15000 ms, which is the
        // st=7500 awaited below.
        drag.onProgressChanged(seekBar, 50, true);
        drag.onStopTrackingTouch(seekBar);
        await(() -> this.server.beacon("reward-slot", 14, "st=7500"));
        // The pause button pauses, and a second tap resumes.
        find(content, TextView.class, "Pause").performClick();
        play(100);
        find(content, TextView.class, "Pause").performClick();

        // After view-through the end screen shows: replay plays again, back then closes the ad.
        play(16000);
        // Turned to landscape, the next measure sizes the end screen's buttons for it.
        RuntimeEnvironment.setQualifiers("+land");
        reward.adManager.fullScreenView.secondaryView.measure(exactly(470), exactly(320));
        // In landscape the replay button is 141 wide for a 470 wide measure.
        assertEquals(141, find(dialog.getWindow().getDecorView(), TextView.class, "Replay").getLayoutParams().width);
        find(dialog.getWindow().getDecorView(), TextView.class, "Replay").performClick();
        play(16000);
        // pause and resume come from the two Pause taps, and the second viewThrough follows the
        // replay.
        assertEquals("[load, play, pause, resume, viewThrough, replay, viewThrough]", this.calls.toString());
        await(() -> this.server.beacon("reward-slot", 7, ""));
        // After view-through, back is no longer blocked and closes the dialog.
        dialog.onBackPressed();
        play(100);
        assertFalse(dialog.isShowing());
        await(() -> this.server.beacon("reward-slot", 8, ""));
        assertEquals("close", this.calls.get(this.calls.size() - 1));
    }

    @Test
    public void fullScreenLayoutActionsPauseResumeAndCloseBackInline() throws Exception {
        AdContainer container = loadedContainer();
        AdController controller = container.adController;
        play(1000);
        // A click on the inline video frame opens full screen.
        container.adView.videoFrame.performClick();
        play(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TestServer.showWindow(dialog.getWindow().getDecorView());
        ContentLayout layout = controller.fullScreenView.primaryView.contentLayout;
        // The first tap pauses and the second resumes, and they send beacons 5 and 6 in
        // FULL_SCREEN mode.
        button(layout).performClick();
        play(100);
        button(layout).performClick();
        play(100);
        assertEquals("[load, play, pause, resume]", this.calls.toString());
        await(() -> this.server.beacon("layout-slot", 5, "mode=FULL_SCREEN")
                && this.server.beacon("layout-slot", 6, "mode=FULL_SCREEN"));

        // The video's CLOSE action leaves full screen and hands the video back to the layout.
        layout.videoFrame.performClick();
        play(100);
        assertFalse(dialog.isShowing());
        await(() -> this.server.beacon("layout-slot", 13, "mode=NORMAL"));
        // Leaving full screen drops the controller's full-screen view, and the ad stays LOADED.
        assertNull(controller.fullScreenView);
        assertSame(container.adView.videoFrame, controller.videoViewRef.get().getParent());
        assertEquals(FiveAdState.LOADED, controller.getState());
    }

    @Test
    public void fullScreenBackgroundAndOverlaysFollowTheScreen() throws Exception {
        // Starts in landscape, so the first background shown is the landscape one.
        RuntimeEnvironment.setQualifiers("+land");
        AdContainer container = loadedContainer();
        container.adView.videoFrame.performClick();
        play(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TestServer.showWindow(dialog.getWindow().getDecorView());
        BaseFullscreenAdView primary = container.adController.fullScreenView.primaryView;
        // Checked by identity against the bitmap decoded from the landscape image URL.
        assertSame(image("/image.png?ad=5l"), ((BitmapDrawable) primary.backgroundImage.getDrawable()).getBitmap());

        // Turned to portrait: the next measure shows the portrait background and sizes the close
        // button for portrait.
        RuntimeEnvironment.setQualifiers("+port");
        primary.measure(exactly(320), exactly(470));
        assertSame(image("/image.png?ad=5p"), ((BitmapDrawable) primary.backgroundImage.getDrawable()).getBitmap());
        // In portrait the close button is 32 wide.
        assertEquals(32, find(dialog.getWindow().getDecorView(), TextView.class, "Close").getLayoutParams().width);
    }

    @Test
    public void closeBeforeLoadAndASlotWithoutLayoutEndInError() throws Exception {
        FrameLayout frame = new FrameLayout(this.activity);
        AdContainer container = new AdContainer(this.activity, "movie-slot", null, frame, false, false);
        container.adController.setListener(TestServer.recorder(this.calls));
        // Closing before any load reports INVALID_STATE.
        container.adController.closeAd(0);
        play(100);
        // The ad of this slot has no custom layout config, so it cannot load into a layout.
        AdContainer noLayout = new AdContainer(this.activity, "movie-slot", null, frame, false, false);
        noLayout.adController.setListener(TestServer.recorder(this.calls));
        noLayout.adController.load(false);
        // The load of a slot without a layout ends in ERROR and reports INTERNAL_ERROR.
        await(() -> noLayout.adController.getState() == FiveAdState.ERROR);
        play(100);
        // The two errors arrive in order, one from each container.
        assertEquals("[error INVALID_STATE, error INTERNAL_ERROR]", this.calls.toString());
    }
}
