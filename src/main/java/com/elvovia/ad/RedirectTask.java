package com.elvovia.ad;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.RedirectType;
import com.elvovia.ad.internal.beacon.Beacon;
import com.elvovia.ad.internal.context.LoadedAd;

// The click-through of a controller's ad, run on its own thread: sends the REDIRECT beacon and opens
// the destination the ad's RedirectType asks for (the beacon URL in a browser, the app, or the
// landing page after a beacon sent by the SDK).
public class RedirectTask extends Task {
    // One of the two controllers is set.
    public final AdController controller;
    public final LegacyAdController legacyController;
    public final SdkCore sdkCore;
    public final Beacon beacon;
    public final LoadedAd loadedAd;
    // Whether the app was told of the click before the redirect.
    public final boolean clickNotified;

    public RedirectTask(AdController controller, Beacon beacon, LoadedAd loadedAd, boolean clickNotified) {
        this(controller, null, controller.dependencies, beacon, loadedAd, clickNotified);
    }

    public RedirectTask(LegacyAdController controller, Beacon beacon, LoadedAd loadedAd, boolean clickNotified) {
        this(null, controller, controller.environment, beacon, loadedAd, clickNotified);
    }

    private RedirectTask(
            AdController controller,
            LegacyAdController legacyController,
            SdkCore sdkCore,
            Beacon beacon,
            LoadedAd loadedAd,
            boolean clickNotified) {
        this.controller = controller;
        this.legacyController = legacyController;
        this.sdkCore = sdkCore;
        this.beacon = beacon;
        this.loadedAd = loadedAd;
        this.clickNotified = clickNotified;
    }

    @Override
    public void execute() {
        Ad ad = this.loadedAd.ad;
        // The browser opens the beacon URL, and the ad server sends it on to the landing page.
        this.beacon.sentBySdk = false;
        Intent browserIntent =
                new Intent(Intent.ACTION_VIEW, Uri.parse(this.sdkCore.beaconUrlBuilder.buildUrl(this.beacon)));
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent intent = browserIntent;
        boolean appLink = false;
        if (ad.redirectType == RedirectType.BEACON) {
            sendBeacon();
            String landingUrl = this.controller != null
                    ? this.controller.expandMacros(this.controller.getLandingUrl())
                    : this.legacyController.replaceMacros(ad.landingUrl);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (ad.redirectType == RedirectType.REDIRECT_TO_APP && ad.appUrl != null) {
            sendBeacon();
            try {
                intent = Intent.parseUri(ad.appUrl, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appLink = true;
            } catch (Throwable t) {
                this.sdkCore.logger.error(t);
            }
        }
        final Intent target = intent;
        final boolean fallBack = appLink;
        new Handler(Looper.getMainLooper()).post(new Task() {
            @Override
            public void execute() {
                if (!fallBack) {
                    startActivity(target);
                    return;
                }
                // an app link that no app takes falls back to the browser
                try {
                    startActivity(target);
                } catch (Throwable t) {
                    sdkCore.logger.error(t);
                    startActivity(browserIntent);
                }
            }
        });
    }

    private void sendBeacon() {
        this.beacon.sentBySdk = true;
        this.sdkCore.beaconSender.send(this.beacon);
    }

    private void startActivity(Intent intent) {
        if (this.controller != null) {
            AdController.startIntent(this.controller, intent);
        } else {
            LegacyAdController.startActivity(this.legacyController, intent);
        }
    }
}
