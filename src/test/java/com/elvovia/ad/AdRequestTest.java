/*
 * Drives SdkCore against a local TestServer to check the ad request path end to end. A launcher
 * start fetches the inventory, caches each ad's media and an "ad." file per ad, and applies the
 * DELETE and next-playable-time rules from later responses; a second SdkCore on the same
 * application then reads that state back. Other tests call the cache manager and ad remover
 * directly, run AdRequestTask against failing URLs to map each failure to an ErrorCode, and count
 * the requests made when a start comes while a request is still open. Each core is recorded so
 * tearDown can stop its cache threads.
 */
package com.elvovia.ad;

import static com.elvovia.ad.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.StateHolder;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.base_url.BaseUrlManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {

    /**
     * Same campaign and creative pairs that the rule JSON in the first test names, so ad() finds
     * the entries those rules act on.
     */
    private static final AdId MOVIE_AD = new AdId(1, 11);
    private static final AdId IMAGE_AD = new AdId(2, 21);

    private TestServer server;
    /**
     * Every core built by start(), including the restarted one, so tearDown can quit its cache
     * handler threads.
     */
    private final List<SdkCore> cores = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        this.server = new TestServer();
    }

    @After
    public void tearDown() {
        this.server.close();
        // The cache threads of each SdkCore would outlive the test.
        for (SdkCore core : this.cores) {
            core.auxCache.handlerThread.quit();
            core.movCache.handlerThread.quit();
        }
    }

    /**
     * Builds a core for app id "app-1" on the Robolectric application and requires initialize to
     * succeed; it does not start the launcher, so a restarted core sees what the earlier one
     * stored.
     */
    private SdkCore start() {
        SdkCore core = new SdkCore(RuntimeEnvironment.getApplication(), new FiveAdConfig("app-1"));
        this.cores.add(core);
        assertTrue(core.initialize().success);
        return core;
    }

    /**
     * Linear search of the current inventory by AdId equality; null means the ad is absent, which
     * the removal checks assert on.
     */
    private static Ad ad(SdkCore core, AdId id) {
        for (Ad ad : core.adStateCache.getCacheData().inventory.ads) {
            if (ad.id.equals(id)) {
                return ad;
            }
        }
        return null;
    }

    /**
     * Resource files are looked up by full URL, so the path is appended to the base URL from a new
     * BaseUrlManager; the query is part of the key, which keeps "/image.png" and "/image.png?ad=2"
     * apart.
     */
    private static File file(SdkCore core, String path) {
        return core.storage.getResourceFile(new BaseUrlManager().getBaseUrl() + path);
    }

    /**
     * Per-ad file in the LocalAdFileStore directory, named "ad." followed by the AdId's string
     * form; the cast assumes the core uses that store.
     */
    private static File adFile(SdkCore core, AdId id) {
        return new File(((LocalAdFileStore) core.fileStore).directory, "ad." + id);
    }

    @Test
    public void startFetchesAdsMediaAndKeepsThemOverRulesAndRestart() throws Exception {
        SdkCore core = start();
        core.adLauncher.start();
        // The launcher fetches in the background, so the test polls until both media files exist
        // before checking anything else.
        await(() -> file(core, "/movie.mp4").isFile() && file(core, "/image.png?ad=2").isFile());
        // The first request the server logged is the ad request carrying the app id and the sdk
        // parameter.
        assertTrue(this.server.requests().get(0).startsWith("GET /ad?app=app-1&sdk=20201125"));
        assertTrue(ad(core, MOVIE_AD) != null && ad(core, IMAGE_AD) != null);
        assertTrue(adFile(core, MOVIE_AD).isFile() && adFile(core, IMAGE_AD).isFile());
        assertTrue(file(core, "/image.png").isFile());

        // The next response deletes the movie ad, gives the image ad a next playable time of 5000
        // and turns media off by default.
        this.server.put("ad", "{\"rules\": [{\"type\": \"DELETE\", \"adId\": {\"campaignId\": 1, \"creativeId\": 11}},"
                + " {\"type\": \"SET_NEXT_PLAYABLE_TIMESTAMP_MS\", \"adId\": {\"campaignId\": 2, \"creativeId\": 21}, \"timestamp\": 5000}],"
                + " \"mediaConfig\": {\"defaultEnabled\": false, \"refreshIntervalMs\": 1000, \"moatEnabled\": false}}");
        // Waits for the first run to end so the next start makes a new request that receives the
        // rules.
        await(() -> !core.adLauncher.running);
        core.adLauncher.start();
        // After the DELETE rule the movie ad leaves the inventory, and its movie and the plain
        // /image.png are deleted, while the image ad keeps its own "?ad=2" file.
        await(() -> ad(core, MOVIE_AD) == null && !file(core, "/movie.mp4").exists() && !file(core, "/image.png").exists());
        assertFalse(adFile(core, MOVIE_AD).exists());
        assertTrue(file(core, "/image.png?ad=2").isFile());
        // an update without rules keeps the stored next playable time
        this.server.put("ad", "{\"mediaConfig\": {\"defaultEnabled\": false, \"refreshIntervalMs\": 1000, \"moatEnabled\": false}}");
        // Count taken before the start so the wait below needs a request made after it, not an
        // earlier one.
        int requests = this.server.requests().size();
        core.adLauncher.start();
        await(() -> this.server.requests().size() > requests && !core.adLauncher.running);

        // A second core on the same application reads the stored inventory: the image ad and its
        // timestamp 5000 survive the rule-less update, the deleted movie ad stays gone, and
        // defaultEnabled false leaves the SDK disabled.
        SdkCore restarted = start();
        assertTrue(ad(restarted, IMAGE_AD) != null);
        assertNull(ad(restarted, MOVIE_AD));
        assertEquals(Long.valueOf(5000), restarted.adStateCache.getCacheData().inventory.nextPlayableTimestamps.get(IMAGE_AD));
        assertFalse(restarted.isEnabled());
    }

    @Test
    public void adRemoverDropsAdsWithTheirFiles() throws Exception {
        SdkCore core = start();
        core.adLauncher.start();
        await(() -> file(core, "/movie.mp4").isFile() && ad(core, IMAGE_AD) != null);

        // disableAd keeps the ad in the inventory and only sets its next playable time to the
        // fixed value asserted below.
        core.cacheManager.disableAd(IMAGE_AD);
        assertEquals(Long.valueOf(4102444800000L), core.adStateCache.getCacheData().inventory.nextPlayableTimestamps.get(IMAGE_AD));
        assertTrue(ad(core, IMAGE_AD) != null);

        // removeAdsWith takes the movie of the movie ad; the ad entry and its ad file are gone
        // when it returns, but the media file is deleted later, hence the wait.
        core.adRemover.removeAdsWith(ad(core, MOVIE_AD).movie);
        assertNull(ad(core, MOVIE_AD));
        assertFalse(adFile(core, MOVIE_AD).exists());
        await(() -> !file(core, "/movie.mp4").exists());

        // removeAd drops the ad, its next-playable entry and its ad file before it returns.
        core.cacheManager.removeAd(ad(core, IMAGE_AD));
        assertNull(ad(core, IMAGE_AD));
        assertNull(core.adStateCache.getCacheData().inventory.nextPlayableTimestamps.get(IMAGE_AD));
        assertFalse(adFile(core, IMAGE_AD).exists());
    }

    @Test
    public void failedRequestsReachTheErrorHandlerWithTheirCode() throws Exception {
        SdkCore core = start();
        // Each path becomes the base URL in turn: /403 and /503 answer with those status codes,
        // /missing has nothing registered, and the bodies under empty/ad and bad/ad are empty and
        // a truncated JSON array.
        this.server.fail("/403", 403);
        this.server.fail("/503", 503);
        this.server.put("empty/ad", "");
        this.server.put("bad/ad", "{\"ads\": [");
        String base = this.server.stub.baseUrl();
        String[] paths = {"/403", "/503", "/missing", "/empty", "/bad"};
        // Expected ErrorCode for the path at the same index.
        ErrorCode[] codes = {ErrorCode.BAD_APP_ID, ErrorCode.NETWORK_SERVER_ERROR, ErrorCode.NETWORK_CLIENT_ERROR,
                ErrorCode.NO_FILL, ErrorCode.NETWORK_RESPONSE_ERROR};
        for (int i = 0; i < paths.length; i++) {
            final List<ErrorCode> errors = new ArrayList<>();
            // Handler that records the errorType of each AdException it gets; only this task uses
            // it, the core keeps its own.
            StateHolder handler = new StateHolder(core.logger) {
                @Override
                public void onError(String tag, AdException e) {
                    errors.add(e.errorType);
                }
            };
            System.setProperty(BaseUrlManager.PROPERTY, base + paths[i]);
            AdRequestTask task = new AdRequestTask(core.contextManager, core.beaconUrlBuilder, core.responseParser,
                    core.cacheManager, core.httpClient, handler, core.logger, core.adLauncher);
            // execute returns false for each failure, and each failure reaches onError twice with
            // the same code, which the two-element list checks; the path is the assertion message,
            // so a failure names it.
            assertFalse(task.execute());
            assertEquals(paths[i], List.of(codes[i], codes[i]), errors);
        }
        // None of the failed responses added ads to the inventory.
        assertTrue(core.adStateCache.getCacheData().inventory.ads.isEmpty());
    }

    @Test
    public void secondStartWhileARequestRunsQueuesNothing() throws Exception {
        SdkCore core = start();
        // Latch that holds the server's answer until the test has made its second start.
        CountDownLatch release = new CountDownLatch(1);
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        // The handler logs the path, then blocks until release before answering 404 with no body,
        // so the first run stays in flight.
        this.server.stub.server.createContext("/slow", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        System.setProperty(BaseUrlManager.PROPERTY, this.server.stub.baseUrl() + "/slow");
        core.adLauncher.start();
        await(() -> requests.size() == 1);
        // Second start while the first request is still blocked in the handler.
        core.adLauncher.start();
        release.countDown();
        await(() -> !core.adLauncher.running);
        // Two requests after the first run and the start made during it; with the next start
        // bringing the count to 4, that is two requests per run and none added by the second
        // start.
        assertEquals(2, requests.size());

        core.adLauncher.start();
        await(() -> requests.size() == 4);
    }
}
