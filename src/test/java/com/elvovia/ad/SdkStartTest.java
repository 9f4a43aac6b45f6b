/*
 * Checks SdkCoreHolder.start end to end against the local test server. A first start creates the
 * ad folder with its version file and fetches ads. A later start in a "new process" (holder
 * cleared) rebuilds the core from what was saved, a version mismatch wipes the folder, and a
 * refused Play services version leaves no core. It also checks that a sound choice made on one ad
 * controller is seen by later controllers and survives a restart, and that screen and app
 * visibility events reach listeners registered with the core. Each test builds its own TestServer
 * and clears the holder before and after, so no core carries over between tests.
 */
package com.elvovia.ad;

import static com.elvovia.ad.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.system.SystemEventListener;
import com.elvovia.ad.internal.util.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The SDK's own folder under the app's files directory; the tests read its sdk.version file
     * and count its entries.
     */
    private final File adFolder = new File(this.app.getFilesDir(), "com.elvovia.ad");
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        this.server = new TestServer();
        // Starting from a null core makes SdkCoreHolder.start build a new one instead of reusing a
        // core from an earlier test.
        SdkCoreHolder.getInstance().sdkCore = null;
    }

    @After
    public void tearDown() {
        this.server.close();
        SdkCoreHolder.getInstance().sdkCore = null;
    }

    // A start of the app in a new process.
    private SdkCore start() {
        SdkCoreHolder.getInstance().sdkCore = null;
        // start must report success; a failure here ends the calling test before it reads the
        // core.
        assertTrue(SdkCoreHolder.start(this.app, new FiveAdConfig("app-1")).success);
        return SdkCoreHolder.getInstance().sdkCore;
    }


    private String version() throws Exception {
        // Reads the whole version file as UTF-8 text, so it throws if start did not write the
        // file.
        return new String(Files.readAllBytes(new File(this.adFolder, "sdk.version").toPath()), StandardCharsets.UTF_8);
    }

    private static int ads(SdkCore core) {
        // Counts the ads in the inventory of the core's cache, whether they were fetched or
        // restored from disk.
        return core.adStateCache.getCacheData().inventory.ads.size();
    }

    private void installPlayServices(int versionCode) {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = versionCode;
        // Registers the package with Robolectric's package manager, so the SDK's check at start
        // sees that version code.
        shadowOf(this.app.getPackageManager()).installPackage(gms);
    }

    @Test
    public void startMakesTheAdFolderRequestsAdsAndTheNextStartRestoresThem() throws Exception {
        assertFalse(this.adFolder.exists());
        SdkCore first = start();
        assertEquals("20201125", version());
        // the new folder is the app's own: no other user may write to it
        assertFalse(Files.getPosixFilePermissions(this.adFolder.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        // start() asks for the first ads itself; a second start() changes nothing.
        await(() -> !first.adLauncher.running);
        // The count is taken only once the launcher stops, so it is the result of the finished
        // first request.
        int saved = ads(first);
        assertTrue(saved > 0);
        assertTrue(SdkCoreHolder.start(this.app, new FiveAdConfig("app-1")).success);
        // With a core already held, start succeeds without building a new one, and the same
        // instance stays.
        assertEquals(first, SdkCoreHolder.getInstance().sdkCore);

        // With the server down, only the saved ads can fill the new cache.
        this.server.fail("/ad", 500);
        SdkCore second = start();
        assertNotSame(first, second);
        // The new core has as many ads as the first one saved, though every ad request now gets a
        // 500.
        assertEquals(saved, ads(second));

        // Files of another SDK version are wiped, the version file with them.
        Files.write(new File(this.adFolder, "sdk.version").toPath(), "20190101".getBytes(StandardCharsets.UTF_8));
        SdkCore third = start();
        // The mismatched folder is cleared before anything is restored, and the server still
        // fails, so the third core has no ads.
        assertEquals(0, ads(third));
        assertEquals("20201125", version());
        // Only the rewritten version file is left in the folder.
        assertEquals(1, this.adFolder.list().length);
    }

    @Test
    public void buggyPlayServicesIsRefusedAndALaterStartTriesAgain() {
        installPlayServices(4325000);
        Status status = SdkCoreHolder.start(this.app, new FiveAdConfig("app-1"));
        assertFalse(status.success);
        // The refusal comes back in the returned Status, not as an exception.
        assertEquals(ErrorCode.INITIALIZATION_ERROR_UNSUPPORTED_PLAY_SERVICE_VERSION, status.error.errorType);
        // A refused start keeps no core, which is what lets the next start try again.
        assertNull(SdkCoreHolder.getInstance().sdkCore);

        installPlayServices(4400000);
        // With the higher version code installed, start succeeds; the helper asserts it.
        start();
    }

    @Test
    public void soundChoiceOfEitherControllerReachesNewControllersAndTheNextStart() {
        start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RewardAdWrapper reward = new RewardAdWrapper(activity, "movie-slot", null);
        // A new controller plays with sound unless a choice has been made.
        assertTrue(reward.adManager.isSoundOn());

        reward.adManager.updateSoundSetting(false);
        // Turning sound off on one reward controller changes what every newly built controller
        // starts with.
        assertFalse(new RewardAdWrapper(activity, "movie-slot", null).adManager.isSoundOn());

        // The fresh core must read the choice back, so the choice is stored beyond the life of a
        // core.
        start();
        FiveAdInFeed inFeed = new FiveAdInFeed(activity, "movie-slot");
        assertFalse(inFeed.adController.soundEnabled.get());
        // Setting sound on the in-feed controller reaches reward controllers too, so both formats
        // share one setting.
        inFeed.adController.setSound(true, inFeed);
        assertTrue(new RewardAdWrapper(activity, "movie-slot", null).adManager.isSoundOn());
    }

    @Test
    public void screenAndAppVisibilityEventsReachRegisteredControllers() {
        SdkCore core = start();
        int[] events = {0};
        SystemEventListener controller = () -> events[0]++;
        core.systemEventsRegistry.register(controller);
        // The same listener registered twice still gets each event once, as the count of 1 below
        // shows.
        core.systemEventsRegistry.register(controller);

        this.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events[0]);

        // The app's first activity comes to the foreground, then leaves it.
        Robolectric.buildActivity(Activity.class).setup().stop();
        // Coming to the foreground and leaving it each add one event to the earlier one: 1 + 2 =
        // 3.
        assertEquals(3, events[0]);
    }
}
