/*
 * Checks what happens when an app loads a slot. start serves a given ad response, starts a new
 * core and waits until the images of creatives 31 and 32 are on disk; load then builds a reward
 * wrapper and waits for its outcome. Outcomes are read from calls, which a proxy listener fills
 * with callback names, and from the server's count of ad requests. The tests cover an ad whose
 * media file is missing, a slot with no ad under a stale and under a fresh cache, a refused app
 * id, and how each cache policy drops an ad and its file around the impression.
 */
package com.elvovia.ad.internal;

import static com.elvovia.ad.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.FiveAdConfig;
import com.elvovia.ad.FiveAdInterface;
import com.elvovia.ad.FiveAdListener;
import com.elvovia.ad.FiveAdState;
import com.elvovia.ad.RewardAdWrapper;
import com.elvovia.ad.SdkCore;
import com.elvovia.ad.SdkCoreHolder;
import com.elvovia.ad.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

// Loading an ad for a slot from the ads cached from the stand-in server (fixture server/h3-ad).
@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {

    private TestServer server;
    /**
     * Text of the h3-ad response copied into the server root, which tests serve at "ad" either
     * unchanged or edited.
     */
    private String response;
    private SdkCore core;
    private Activity activity;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        this.server = new TestServer();
        this.response = new String(Files.readAllBytes(new File(this.server.stub.root, "h3-ad").toPath()));
        this.activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        this.server.close();
        SdkCoreHolder.getInstance().sdkCore = null;
    }

    private void start(String served) throws Exception {
        this.server.put("ad", served);
        SdkCoreHolder.getInstance().sdkCore = null;
        assertTrue(SdkCoreHolder.start(RuntimeEnvironment.getApplication(), new FiveAdConfig("app-1")).success);
        this.core = SdkCoreHolder.getInstance().sdkCore;
        // Waiting for both image files as well means a later load can fail only for the reason a
        // test sets up.
        await(() -> !this.core.adLauncher.running && !this.core.adStateCache.getCacheData().inventory.ads.isEmpty()
                && image(31).isFile() && image(32).isFile());
    }

    private File image(int creativeId) {
        // The cached file is found by the resource's full URL on the server, creative id included.
        return this.core.storage.getResourceFile(this.server.stub.baseUrl() + "/image.png?ad=" + creativeId);
    }


    // Loads the slot as the reward format does and waits for the outcome; the app's listener
    // records its callbacks in calls.
    private RewardAdWrapper load(String slotId) throws Exception {
        // A proxy whose every method returns null serves as the app's ad object passed to the
        // wrapper.
        FiveAdInterface app = (FiveAdInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FiveAdInterface.class}, (proxy, method, args) -> null);
        RewardAdWrapper ad = new RewardAdWrapper(this.activity, slotId, app);
        ad.setListener((FiveAdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FiveAdListener.class}, (proxy, method, args) -> {
                    // onError's second argument is the error code; callbacks with only the ad
                    // argument record just their name.
                    this.calls.add(method.getName() + (args.length > 1 ? " " + args[1] : ""));
                    return null;
                }));
        // Cleared before loading, so calls holds the callbacks of this load alone.
        this.calls.clear();
        ad.adManager.load(true);
        // Waits for at least one callback and for the state to leave LOADING, so calls and the
        // state agree when the test reads them.
        await(() -> !this.calls.isEmpty() && ad.adManager.getState() != FiveAdState.LOADING);
        return ad;
    }

    private long adRequests() {
        // Counts only the ad requests among all logged requests.
        return this.server.requests().stream().filter(line -> line.startsWith("GET /ad?")).count();
    }

    @Test
    public void slotWithCachedAdLoadsItOnceItsMediaAreDownloaded() throws Exception {
        start(this.response);
        File hidden = new File(image(31).getPath() + ".hidden");
        // Hiding the image while its ad stays cached makes the ad unusable: an ad loads only once
        // all its media are downloaded.
        assertTrue(image(31).renameTo(hidden));
        load("h3-once");
        assertEquals("[onError NO_CACHED_AD]", this.calls.toString());
        // With the file back, the same slot loads on the next try without a new request.
        assertTrue(hidden.renameTo(image(31)));

        RewardAdWrapper ad = load("h3-once");

        assertEquals(FiveAdState.LOADED, ad.adManager.getState());
        assertEquals("[onLoad]", this.calls.toString());
        assertEquals(CreativeType.IMAGE, ad.getCreativeType());
        assertEquals("h3-once", ad.adManager.getLoadedAd().slotContext.slotId);
        // fromCache marks an ad taken from the cache rather than fetched for this load.
        assertTrue(ad.adManager.getLoadedAd().fromCache);
    }

    @Test
    public void slotWithoutAdFailsAndAStaleCacheIsRequestedAgain() throws Exception {
        // The first response's media config is stale at once; the second one's is not.
        start(this.response.replace("1800000", "1"));
        // The new request that the stale cache triggers gets the unchanged response, whose media
        // config is not stale.
        this.server.put("ad", this.response);
        // Only the request made at start has happened so far.
        assertEquals(1, adRequests());

        RewardAdWrapper ad = load("h3-none");
        assertEquals(FiveAdState.ERROR, ad.adManager.getState());
        assertEquals("[onError NO_CACHED_AD]", this.calls.toString());
        // The failed load found a stale cache and asked for ads again, which makes the second
        // request.
        await(() -> adRequests() == 2 && !this.core.adLauncher.running);

        load("h3-none");
        assertEquals("[onError NO_CACHED_AD]", this.calls.toString());
        Thread.sleep(500);
        // With a fresh cache a failed load asks for nothing, so half a second later the count is
        // still 2.
        assertEquals(2, adRequests());
    }

    @Test
    public void refusedAppIdReachesTheAppsLoad() throws Exception {
        this.server.fail("/ad", 403);
        // Start succeeds even though the server refuses the app; the refusal only shows up at
        // load.
        assertTrue(SdkCoreHolder.start(RuntimeEnvironment.getApplication(), new FiveAdConfig("app-1")).success);
        this.core = SdkCoreHolder.getInstance().sdkCore;
        await(() -> !this.core.adLauncher.running);

        load("h3-once");
        // The 403 from the ad request is reported as BAD_APP_ID instead of NO_CACHED_AD.
        assertEquals("[onError BAD_APP_ID]", this.calls.toString());
    }

    @Test
    public void adUsedUpByItsCachePolicyIsNotPickedAgainAndItsFilesGoAtClose() throws Exception {
        start(this.response);
        // The requests made after the impressions fail, so only the impressions change the cache.
        assertTrue(new File(this.server.stub.root, "ad").delete());

        // UNTIL_IMPRESSION: the ad leaves the cache at its impression, its file when it closes.
        RewardAdWrapper once = load("h3-once");
        // Reporting the impression takes the UNTIL_IMPRESSION ad out of the cache.
        once.adManager.onImpression(0);
        await(() -> this.calls.contains("onImpression") && !this.core.adLauncher.running);
        load("h3-once");
        // The ad left the cache at its impression, so the same slot now finds nothing.
        assertEquals("[onError NO_CACHED_AD]", this.calls.toString());
        // The cleanup after an applied response keeps the file of the ad still shown.
        this.core.adRepository.onAdsUpdated();
        // Image 31 survives the cleanup because its ad is still open.
        assertTrue(image(31).isFile());
        once.adManager.closeAd(0);
        // Closing the ad is what deletes its file.
        assertFalse(image(31).exists());

        // START: the ad stays cached, with its file, but may not play again.
        RewardAdWrapper used = load("h3-start");
        assertEquals(FiveAdState.LOADED, used.adManager.getState());
        used.adManager.onImpression(0);
        await(() -> this.calls.contains("onImpression") && !this.core.adLauncher.running);
        load("h3-start");
        // The START ad was used by its impression, so it is not picked again though it is still
        // cached.
        assertEquals("[onError NO_CACHED_AD]", this.calls.toString());
        // The UNTIL_IMPRESSION ad is gone, so this ad is the only one left in the cache.
        assertEquals(1, this.core.adStateCache.getCacheData().inventory.ads.size());
        used.adManager.closeAd(0);
        // Closing does not remove the START ad's file, since the ad stays cached.
        assertTrue(image(32).isFile());
    }
}
