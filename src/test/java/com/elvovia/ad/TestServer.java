package com.elvovia.ad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.MediaResource;
import com.elvovia.ad.internal.base_url.BaseUrlManager;
import com.elvovia.stub.AdServerStub;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helper: the ad server stand-in on 127.0.0.1 serving a copy of src/test/resources/server/
 * (with ${server} in its text files replaced by its base URL), and the SDK's base URL
 * pointed at it. The ad request path is /ad; put() replaces a served file.
 */
public class TestServer implements AutoCloseable {

    public final AdServerStub stub;

    public TestServer() throws Exception {
        File root = Files.createTempDirectory("server").toFile();
        this.stub = new AdServerStub(root);
        copy(new File(TestServer.class.getResource("/server").toURI()), root);
        System.setProperty(BaseUrlManager.PROPERTY, this.stub.baseUrl());
    }

    /** Serves content at path (e.g. "ad") from now on; ${server} is replaced as in the fixture. */
    public void put(String path, String content) throws IOException {
        File file = new File(this.stub.root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.replace("${server}", this.stub.baseUrl()).getBytes(StandardCharsets.UTF_8));
    }

    /** Answers every request under path with the HTTP status alone, e.g. fail("/403", 403). */
    public void fail(String path, int status) {
        this.stub.server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
    }

    /** The request lines ("GET /path?query") the server got so far. */
    public List<String> requests() {
        return this.stub.requestLog();
    }

    /** Whether the server got a beacon of the slot with the given type (and text, if any). */
    public boolean beacon(String slot, int type, String text) {
        for (String request : requests()) {
            if (request.contains("/beacon?") && request.contains("slot=" + slot + "&")
                    && request.contains("&type=" + type + "&") && request.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper for ms of its clock. */
    public static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits up to 10 s for the condition, running the main looper's due tasks, then asserts it. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /** Whether the SDK is done requesting and has cached ads, with each one's files downloaded. */
    public static boolean cached(SdkCore core) {
        List<Ad> ads = core.adStateCache.getCacheData().inventory.ads;
        for (Ad ad : ads) {
            for (MediaResource resource : ad.resources) {
                if (!core.storage.getCachedResource(resource).isAvailable()) {
                    return false;
                }
            }
        }
        return !ads.isEmpty() && !core.adLauncher.running;
    }

    /** Starts the SDK as an app does and waits until it has cached the fixture's three ads. */
    public static SdkCore startSdk() throws Exception {
        SdkCoreHolder.getInstance().sdkCore = null;
        assertTrue(SdkCoreHolder.start(RuntimeEnvironment.getApplication(), new FiveAdConfig("app-1")).success);
        SdkCore core = SdkCoreHolder.getInstance().sdkCore;
        await(() -> core.adStateCache.getCacheData().inventory.ads.size() == 3 && cached(core));
        return core;
    }

    /** Robolectric never tells a window it is shown; views only count as visible once it is. */
    public static void showWindow(View decor) throws Exception {
        Object root = decor.getViewRootImpl();
        root.getClass().getMethod("dispatchAppVisibility", boolean.class).invoke(root, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An app's listener that adds each callback's name (and an error's code) to calls. */
    public static FiveAdListener recorder(List<String> calls) {
        return new FiveAdListener() {
            public void onLoad(FiveAdInterface ad) { calls.add("load"); }
            public void onError(FiveAdInterface ad, ErrorCode errorCode) { calls.add("error " + errorCode); }
            public void onClick(FiveAdInterface ad) { calls.add("click"); }
            public void onClose(FiveAdInterface ad) { calls.add("close"); }
            public void onImpression(FiveAdInterface ad) { calls.add("impression"); }
            public void onPlay(FiveAdInterface ad) { calls.add("play"); }
            public void onPause(FiveAdInterface ad) { calls.add("pause"); }
            public void onResume(FiveAdInterface ad) { calls.add("resume"); }
            public void onStall(FiveAdInterface ad) { calls.add("stall"); }
            public void onRecover(FiveAdInterface ad) { calls.add("recover"); }
            public void onReplay(FiveAdInterface ad) { calls.add("replay"); }
            public void onViewThrough(FiveAdInterface ad) { calls.add("viewThrough"); }
        };
    }

    @Override
    public void close() {
        this.stub.stop();
        System.clearProperty(BaseUrlManager.PROPERTY);
    }

    private void copy(File from, File to) throws IOException {
        for (File file : from.listFiles()) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                target.mkdirs();
                copy(file, target);
            } else if (file.getName().matches(".*\\.(png|mp4)$")) {
                Files.copy(file.toPath(), target.toPath());
            } else {
                put(this.stub.root.toPath().relativize(target.toPath()).toString(),
                        new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        }
    }
}
