package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AdControllerTest {

    private TestServer server;
    private Activity activity;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        this.server = new TestServer();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 0));
        SdkCoreHolder.getInstance().sdkCore = null;
        assertTrue(SdkCoreHolder.start(RuntimeEnvironment.getApplication(), new FiveAdConfig("app-1")).success);
        SdkCore core = SdkCoreHolder.getInstance().sdkCore;
        await(() -> core.adCacheManager.getCacheData().inventory.ads.size() == 3 && !core.adLauncher.running);
        this.activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        this.server.close();
        SdkCoreHolder.getInstance().sdkCore = null;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private FiveAdListener recorder() {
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

    @Test
    public void customLayoutLoadsPlaysAndCloses() throws Exception {
        FrameLayout frame = new FrameLayout(this.activity);
        this.activity.setContentView(frame);
        AdContainer container = new AdContainer(this.activity, "layout-slot", null, frame, false, false);
        container.adController.setListener(recorder());
        assertEquals(0, container.scaleWidth(320));
        container.adController.load(false);
        await(() -> container.adController.getState() == FiveAdState.LOADED);
        assertEquals(200, container.scaleWidth(320));
        frame.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 320, 200);
        play(16000);
        System.out.println(calls);
        System.out.println(server.requests());
    }
}
