/*
 * Loads a single ad from the "ad-beacons" file through SdkCoreHolder and drives its AdController
 * by hand, feeding player callbacks with chosen times and ratios, then reads the server's request
 * log for the beacon types and track URLs they cause. A second test makes /beacon answer 500 to
 * see which failed beacons are stored and which arrive once the handler is removed. A third checks
 * that a click sends the redirect beacon and opens the landing page.
 */
package com.elvovia.ad;

import static com.elvovia.ad.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.beacon.Beacon;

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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Beacons of a loaded ad, fed the calls its player makes, as the stand-in ad server sees them.
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    /**
     * Beacon query prefix for this slot and ad; callers add the type and a trailing "&" so type 1
     * does not also match 10.
     */
    private static final String AD = "/beacon?app=app-1&slot=beacon-slot&campaign=4&creative=41&type=";

    private TestServer server;
    private SdkCore core;
    private AdController controller;

    @Before
    public void setUp() throws Exception {
        this.server = new TestServer();
        this.server.put("ad", new String(
                Files.readAllBytes(new File(this.server.stub.root, "ad-beacons").toPath()), StandardCharsets.UTF_8));
        // Every media source reports 8000 ms, the time the onViewThrough call below uses.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        // Cleared so start builds a fresh core rather than reusing one from an earlier test.
        SdkCoreHolder.getInstance().sdkCore = null;
        assertTrue(SdkCoreHolder.start(RuntimeEnvironment.getApplication(), new FiveAdConfig("app-1")).success);
        this.core = SdkCoreHolder.getInstance().sdkCore;
        // Waits for the single ad and its files to be cached before loading.
        await(() -> this.core.adStateCache.getCacheData().inventory.ads.size() == 1 && TestServer.cached(this.core));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The reward wrapper's controller is used directly, with no view on screen.
        this.controller = new RewardAdWrapper(activity, "beacon-slot", null).adManager;
        this.controller.load(false);
        // The type-1 beacon is sent by the load, so each test starts with it already logged.
        await(() -> this.controller.getState() == FiveAdState.LOADED && logged(AD + "1&"));
    }

    @After
    public void tearDown() {
        this.server.close();
        SdkCoreHolder.getInstance().sdkCore = null;
    }


    /**
     * Matches the request line's method and the start of its path and query.
     */
    private boolean logged(String request) {
        for (String line : this.server.requests()) {
            if (line.startsWith("GET " + request)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void playedAdSendsItsBeaconsTrackersAndAnswer() throws Exception {
        // first visible pixel: impression; over half visible for 2 s: viewable impression
        this.controller.onVideoStart();
        this.controller.onVisibleRatioChange(1000L, 1.0);
        this.controller.onMovieTimeUpdate(2000);
        // A ratio of 0.8 at 3000 keeps the ad over half visible; view-through at 8000 matches the
        // media length.
        this.controller.onVisibleRatioChange(3000L, 0.8);
        this.controller.onMovieTimeUpdate(6500);
        this.controller.onViewThrough(8000);
        this.controller.onChoice(3);
        // Beacon types 1 to 4 of this ad and its load, imp, q3 and vt track URLs.
        await(() -> logged(AD + "1&") && logged(AD + "2&") && logged(AD + "3&") && logged(AD + "4&")
                && logged("/track?e=load") && logged("/track?e=imp") && logged("/track?e=q3") && logged("/track?e=vt"));
        // The choice beacon is type 10 and carries the chosen value as ch.
        await(() -> logged(AD + "10&") && this.server.requests().toString().contains("&ch=3&"));
    }

    @Test
    public void failedBeaconIsSentAgainOnceTheServerIsBackButARedirectIsNot() throws Exception {
        List<String> failed = new CopyOnWriteArrayList<>();
        // While this handler is registered each beacon gets 500 and its query is recorded.
        this.server.stub.server.createContext("/beacon", exchange -> {
            failed.add(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        Beacon redirect = this.controller.createBeacon(BeaconType.REDIRECT, 0L);
        // Redirect beacon marked not to retry, sent directly through the core's beaconSender.
        redirect.retryOnFailure = false;
        this.core.beaconSender.send(redirect);
        this.controller.onChoice(1);
        // Both beacons fail, yet only one is stored for sending again, the ch=1 choice.
        await(() -> failed.size() == 2 && this.core.storage.loadFailedBeacons().size() == 1);

        // With the handler removed, the server answers /beacon normally; the stored ch=1 beacon
        // arrives and the store empties, the new ch=2 one is sent too, and type 9 never shows up,
        // so the redirect was not stored.
        this.server.stub.server.removeContext("/beacon");
        this.controller.onChoice(2);
        await(() -> logged(AD + "10&") && this.server.requests().toString().contains("ch=1")
                && this.core.storage.loadFailedBeacons().isEmpty());
        assertTrue(this.server.requests().toString().contains("ch=2"));
        assertFalse(logged(AD + "9&"));
    }

    @Test
    public void clickSendsTheRedirectBeaconAndOpensTheLandingPage() throws Exception {
        // The click leads to the type-9 beacon, a request carrying button=1&by=sdk, and a started
        // activity.
        this.controller.handleClick(true);
        await(() -> logged(AD + "9&") && this.server.requests().toString().contains("button=1&by=sdk")
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The started intent is a VIEW of the landing URL on this server.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(this.server.stub.baseUrl() + "/landing?c=4", opened.getDataString());
    }
}
