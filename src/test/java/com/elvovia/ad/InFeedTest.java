/*
 * Plays the in-feed and W320H180 ads end to end with 15000 ms media, checking which corner buttons
 * LegacyAdController shows before and after view-through, the listener call sequence and the
 * beacons the server receives. The slots differ in what follows view-through: an HTML page whose
 * callback URLs the WebViewClient intercepts, an image with a click area, a confirm dialog, or a
 * replay with no end card. Redirects are seen as activities started from the test activity.
 */
package com.elvovia.ad;

import static com.elvovia.ad.TestServer.await;
import static com.elvovia.ad.TestServer.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The in-feed and W320H180 ads as an app uses them, on ads served by the stand-in: play, legacy
// corner buttons, end cards after view-through and what their taps do.
@RunWith(RobolectricTestRunner.class)
public class InFeedTest {

    /**
     * Prefix of the HTML end card's links; the WebViewClient acts on URLs under it instead of
     * loading them.
     */
    private static final String CALLBACK = "https://callback.adsdk.example/";

    private TestServer server;
    private Activity activity;
    /**
     * Listener callback names in order, for every ad in a test.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        this.server = new TestServer();
        // 15000 ms for every source, so play(16000) runs past the end to view-through.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 0));
        TestServer.startSdk();
        this.activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        this.server.close();
        SdkCoreHolder.getInstance().sdkCore = null;
    }

    // Puts the ad on screen; the window is made visible as the system would after resume.
    private void show(View ad) throws Exception {
        this.activity.setContentView(ad);
        TestServer.showWindow(this.activity.getWindow().getDecorView());
    }

    /**
     * Waits for an activity start, takes it off the queue and returns its data URL.
     */
    private String redirectedTo() throws Exception {
        await(() -> shadowOf(this.activity).peekNextStartedActivity() != null);
        return shadowOf(this.activity).getNextStartedActivity().getDataString();
    }

    private LegacyAdController playInFeed(String slot) throws Exception {
        FiveAdInFeed feed = new FiveAdInFeed(this.activity, slot);
        // The feed is on screen before loading, and the listener is set before loadAd so "load" is
        // recorded.
        show(feed);
        feed.setListener(TestServer.recorder(this.calls));
        feed.loadAd();
        await(() -> this.calls.contains("play"));
        return feed.adController;
    }

    @Test
    public void inFeedPlaysToItsHtmlEndCardWhoseUrlsAreActedOn() throws Exception {
        LegacyAdController controller = playInFeed("infeed-slot");
        // While playing: skip (ALL_TIME) and the sound toggle (BEFORE_VIEW_THROUGH), no replay.
        assertNull(controller.topLeftView);
        assertNotNull(controller.topRightView.getParent());
        // The first bottom-right child is the sound toggle; one tap turns audio off.
        controller.bottomRightLayout.getChildAt(0).performClick();
        assertFalse(controller.adView.get().audioEnabled);
        assertFalse("the choice is kept for the next ad", controller.environment.isEnabled());
        play(16000);
        // Exactly these three calls in this order, so nothing else was reported before
        // view-through.
        assertEquals(Arrays.asList("load", "play", "viewThrough"), this.calls);
        // Beacon types 1, 2 and 4 for this slot, the last with pos=15000, the movie's end.
        assertTrue(this.server.beacon("infeed-slot", 1, "")
                && this.server.beacon("infeed-slot", 2, "") && this.server.beacon("infeed-slot", 4, "pos=15000"));

        HtmlAdView endCard = (HtmlAdView) controller.viewContainer;
        WebView webView = endCard.webView;
        // The end card's HTML as passed to loadDataWithBaseURL: its image points at a local file,
        // its link at the click callback, and no "{{" template marker remains.
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<img src='file://") && page.contains("href='" + CALLBACK + "click'"));
        assertFalse(page.contains("{{"));
        // The web view sits in the ad view in place of the video.
        assertEquals(webView.getParent(), controller.adView.get());
        // After view-through: replay (AFTER_VIEW_THROUGH) and skip (ALL_TIME), no sound toggle.
        assertNull(controller.topRightView);
        assertNotNull(endCard.replayButton.getParent());
        assertNotNull(endCard.skipButton.getParent());
        assertNull(endCard.toggleLayout.getParent());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A URL outside the callback prefix returns false, so the web view loads it itself;
        // callback URLs return true and are acted on.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://adsdk.example/other"));
        assertTrue(client.shouldOverrideUrlLoading(webView, CALLBACK + "click"));
        // click redirects through a beacon URL on this server.
        assertTrue(redirectedTo().startsWith(this.server.stub.baseUrl() + "/beacon?"));
        assertTrue(client.shouldOverrideUrlLoading(webView, CALLBACK + "choice2"));
        // choice2 sends the type-10 beacon with ch=2.
        await(() -> this.server.beacon("infeed-slot", 10, "ch=2"));
        // closeDeprecated closes the ad: state CLOSED, "close" as the last call, the container
        // detached and a type-8 beacon.
        assertTrue(client.shouldOverrideUrlLoading(webView, CALLBACK + "closeDeprecated"));
        play(100);
        assertEquals(FiveAdState.CLOSED, controller.getState());
        assertEquals("close", this.calls.get(this.calls.size() - 1));
        assertNull(controller.container.getParent());
        await(() -> this.server.beacon("infeed-slot", 8, ""));
    }

    @Test
    public void w320h180KeepsItsFrameAndShowsTheImageEndCard() throws Exception {
        FiveAdW320H180 ad = new FiveAdW320H180(this.activity, "w320-slot");
        show(ad);
        ad.setListener(TestServer.recorder(this.calls));
        ad.loadAd();
        await(() -> this.calls.contains("play"));
        // Height follows the 320:180 ratio of the width; at width 320 it is 180.
        assertEquals(ad.getWidth() * 180 / 320, ad.getHeight());
        play(16000);
        assertTrue(this.calls.contains("viewThrough"));

        ImageAdView endCard = (ImageAdView) ad.adController.viewContainer;
        // The end card's image is placed in the ad view, and its click area redirects through a
        // beacon URL.
        assertEquals(ad.adController.adView.get(), endCard.imageView.getParent());
        endCard.clickArea.performClick();
        assertTrue(redirectedTo().startsWith(this.server.stub.baseUrl() + "/beacon?"));
    }

    @Test
    public void confirmDialogEndCardClosesTheAd() throws Exception {
        LegacyAdController controller = playInFeed("dialog-slot");
        play(16000);
        // After view-through this slot shows an AlertDialog, whose negative button closes the ad.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Get the app", shadowOf(dialog).getTitle());
        assertEquals("Cancell", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        play(100);
        assertEquals(FiveAdState.CLOSED, controller.getState());
        assertTrue(this.calls.contains("close"));
    }

    @Test
    public void videoTapRedirectsAndReplayConfigReplaysInsteadOfAnEndCard() throws Exception {
        LegacyAdController controller = playInFeed("replay-slot");
        // A tap on the video redirects once its enabledAfterMs has played.
        controller.adView.get().container.performClick();
        // A tap right after play starts does nothing, so no activity has started.
        assertNull(shadowOf(this.activity).peekNextStartedActivity());
        play(2000);
        controller.adView.get().container.performClick();
        assertTrue(redirectedTo().startsWith(this.server.stub.baseUrl() + "/beacon?"));
        // 2000 + 14000 = 16000 ms passes the 15000 ms end; this slot replays instead of showing an
        // end card, so viewContainer stays null and a type-7 beacon is sent.
        play(14000);
        assertNull(controller.viewContainer);
        assertTrue(this.calls.containsAll(Arrays.asList("viewThrough", "replay")));
        await(() -> this.server.beacon("replay-slot", 7, ""));
        play(1000);
        // After the replay the video plays again.
        assertTrue(controller.adView.get().isPlaying());
    }
}
