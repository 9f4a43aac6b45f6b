package com.elvovia.ad.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvovia.ad.SdkCoreHolder;
import com.elvovia.ad.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

// Runs the example under Robolectric, the host: the ad server stand-in serves the fixture ads, the
// SDK fetches them, then the example activity starts and its ads play for 20 s of looper time.
// Run with: mvn -B -q test -Dtest=ExampleRun
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        try (TestServer server = new TestServer()) {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 0));
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class);
            // The activity starts the SDK, which fetches the ads; once they are cached, the user loads.
            controller.setup();
            TestServer.await(() -> !SdkCoreHolder.getInstance().sdkCore.adLauncher.running);
            TestServer.showWindow(controller.get().getWindow().getDecorView());
            controller.get().loadAds();
            // The reward ad's full screen is a dialog window of its own.
            TestServer.await(() -> ShadowDialog.getLatestDialog() != null);
            TestServer.showWindow(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Thread.sleep(20);
            }
        }
    }
}
