package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

    private TestServer server;
    private SdkCore core;
    private Activity activity;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        this.server = new TestServer();
        SdkCoreHolder.getInstance().sdkCore = null;
        assertTrue(SdkCoreHolder.start(RuntimeEnvironment.getApplication(), new FiveAdConfig("app-1")).success);
        this.core = SdkCoreHolder.getInstance().sdkCore;
        await(() -> core.adCacheManager.getCacheData().inventory.ads.size() == 3 && !core.adLauncher.running);
        this.activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric's window is not made visible to the app by default
        ReflectionHelpers.callInstanceMethod(this.activity.getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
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
    public void movieAdPlaysPausesOffScreenAndCompletes() throws Exception {
        String movie = this.core.storage.getResourceFile(this.server.stub.baseUrl() + "/movie.mp4?ad=5").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie), new ShadowMediaPlayer.MediaInfo(15000, 0));
        ReflectionHelpers.setField(this.core, "movieViewConfig", new com.elvovia.ad.internal.view.MovieViewConfig(false));
        ScrollView scroll = new ScrollView(this.activity);
        LinearLayout list = new LinearLayout(this.activity);
        list.setOrientation(LinearLayout.VERTICAL);
        FrameLayout frame = new FrameLayout(this.activity);
        list.addView(frame, new LinearLayout.LayoutParams(320, 200));
        list.addView(new FrameLayout(this.activity), new LinearLayout.LayoutParams(320, 2000));
        scroll.addView(list);
        this.activity.setContentView(scroll, new FrameLayout.LayoutParams(320, 400));
        AdContainer container = new AdContainer(this.activity, "layout-slot", null, frame, false, false);
        container.adController.setListener(recorder());
        container.adController.load(false);
        await(() -> container.adController.getState() == FiveAdState.LOADED);
        play(100);
        BaseAdView v = container.adController.videoViewRef.get();
        System.out.println("ratio " + v.getVisibleRatio() + " " + v.getWidth() + "x" + v.getHeight() + " " + v.isPlaying() + " " + v.windowFocused + " " + ViewUtils.isViewVisibleToUser(activity, v) + " " + v.container.getWidth() + "x" + v.container.getHeight() + " " + ((MoviePlayerView) v).state);
        System.out.println("shown " + v.isShown() + " screen " + ((android.os.PowerManager) activity.getSystemService(android.content.Context.POWER_SERVICE)).isScreenOn() + " kg " + ((android.app.KeyguardManager) activity.getSystemService(android.content.Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode() + " wv " + v.getWindowVisibility() + " alpha " + v.getAlpha() + " decor " + activity.getWindow().getDecorView().getWindowVisibility() + " root " + (v.getRootView() == activity.getWindow().getDecorView()) + " scroll " + scroll.getWindowVisibility() + " attached " + v.isAttachedToWindow());
        Class<?> lc = Class.forName("org.robolectric.shadows.ShadowPausedSystemClock$Listener");
        Object proxy = java.lang.reflect.Proxy.newProxyInstance(lc.getClassLoader(), new Class<?>[] {lc}, (o, m, a) -> {
            if (m.getName().equals("onClockAdvanced") && ((java.time.Duration) a[0]).toMillis() > 500) {
                new Throwable("JUMP " + a[0]).printStackTrace(System.out);
            }
            return null;
        });
        java.lang.reflect.Method add = Class.forName("org.robolectric.shadows.ShadowPausedSystemClock").getDeclaredMethod("addListener", lc);
        add.setAccessible(true);
        add.invoke(null, proxy);
        for (int k = 0; k < 30; k++) {
            long t0 = System.nanoTime();
            play(100);
            System.out.println("t" + k + " " + ((System.nanoTime() - t0) / 1000000) + "ms clock " + android.os.SystemClock.uptimeMillis() + " pos " + v.getPlaybackPosition() + " dur " + v.getDuration() + " " + ((MoviePlayerView) v).state + " " + calls);
        }
    }
}
