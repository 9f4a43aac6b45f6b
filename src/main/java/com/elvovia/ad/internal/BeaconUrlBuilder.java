/*
 * Each builder starts from the base URL that BaseUrlManager gives at call time, adds a path (/ad,
 * /beacon or /error) and appends query parameters through Uri.Builder, which encodes each value.
 * Beacon and error URLs share appendSlot for the slot and ad ids, and end with a ts read from the
 * Clock when the URL is built. The fields are set once in the constructor; settings and config are
 * not read by these methods.
 */
package com.elvovia.ad.internal;

import android.net.Uri;

import java.util.Map;

import com.elvovia.ad.FiveAdConfig;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.base_url.BaseUrlManager;
import com.elvovia.ad.internal.beacon.Beacon;
import com.elvovia.ad.internal.beacon.ErrorBeacon;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.util.Clock;

// Builds the URLs the SDK calls on the ad server: the ad request, and the beacons.
public class BeaconUrlBuilder {

    public final BaseUrlManager baseUrlManager;
    public final Settings settings;
    public final FiveAdConfig config;
    /**
     * This AdContext, which gives the screen size and orientation, is a different class from the
     * context AdContext the methods take as the slot.
     */
    public final com.elvovia.ad.internal.AdContext adContext;
    public final Clock clock;

    public BeaconUrlBuilder(BaseUrlManager baseUrlManager, Settings settings, FiveAdConfig config,
            com.elvovia.ad.internal.AdContext adContext, Clock clock) {
        this.baseUrlManager = baseUrlManager;
        this.settings = settings;
        this.config = config;
        this.adContext = adContext;
        this.clock = clock;
    }

    /** The ad request URL: the app, the SDK version and the screen. */
    public String build(AdContext context) {
        // The app id comes from the context passed in, while width, height and orientation come
        // from the adContext field, read when the URL is built.
        return Uri.parse(this.baseUrlManager.getBaseUrl() + "/ad").buildUpon()
                .appendQueryParameter("app", context.appId)
                .appendQueryParameter("sdk", "20201125")
                .appendQueryParameter("w", String.valueOf(this.adContext.getScreenWidth()))
                .appendQueryParameter("h", String.valueOf(this.adContext.getScreenHeight()))
                .appendQueryParameter("o", String.valueOf(this.adContext.getOrientation()))
                .build().toString();
    }

    /** A beacon's URL: what happened to which ad in which slot, and how the ad was shown then. */
    public String buildUrl(Beacon beacon) {
        Uri.Builder builder = Uri.parse(this.baseUrlManager.getBaseUrl() + "/beacon").buildUpon();
        appendSlot(builder, beacon.slot, beacon.ad);
        // type is sent as the beacon type's numeric code and mode as the enum constant's name;
        // booleans become 1 or 0, and who sent the beacon becomes sdk or user.
        builder.appendQueryParameter("type", String.valueOf(beacon.type.code))
                .appendQueryParameter("mode", beacon.mode.name())
                .appendQueryParameter("sound", beacon.soundOn ? "1" : "0")
                .appendQueryParameter("cache", beacon.fromCache ? "1" : "0")
                .appendQueryParameter("pos", String.valueOf(beacon.position))
                .appendQueryParameter("imp", String.valueOf(beacon.impressionTime))
                .appendQueryParameter("vr", String.valueOf(beacon.maxVisibleRatio))
                .appendQueryParameter("button", beacon.buttonPressed ? "1" : "0")
                .appendQueryParameter("by", beacon.sentBySdk ? "sdk" : "user");
        if (beacon.timing != null) {
            builder.appendQueryParameter("timing", beacon.timing.toString());
        }
        // Extras follow the standard parameters; appendQueryParameter adds and never replaces, so
        // an extra whose key is already used makes that key appear twice.
        if (beacon.extras != null) {
            for (Map.Entry<String, String> extra : beacon.extras.entrySet()) {
                builder.appendQueryParameter(extra.getKey(), extra.getValue());
            }
        }
        // ts is the time the URL was built, so a beacon stored by BeaconSender and resent later
        // still carries the time of its first attempt.
        return builder.appendQueryParameter("ts", String.valueOf(this.clock.now())).build().toString();
    }

    /** An error beacon's URL: the error code, the slot and the ad when one was loaded. */
    public String buildErrorUrl(ErrorBeacon beacon) {
        Uri.Builder builder = Uri.parse(this.baseUrlManager.getBaseUrl() + "/error").buildUpon();
        appendSlot(builder, beacon.slot, beacon.loadedAd != null ? beacon.loadedAd.ad : null);
        builder.appendQueryParameter("code", String.valueOf(beacon.exception.errorType.value));
        // soundOn may be null, and then no sound parameter is sent at all rather than a default.
        if (beacon.soundOn != null) {
            builder.appendQueryParameter("sound", beacon.soundOn ? "1" : "0");
        }
        return builder.appendQueryParameter("pos", String.valueOf(beacon.position))
                .appendQueryParameter("ts", String.valueOf(this.clock.now()))
                .build().toString();
    }

    private static void appendSlot(Uri.Builder builder, AdContext slot, Ad ad) {
        // With no slot neither app nor slot is added; a slot without an id adds app alone. An ad
        // with campaign 12 and creative 3 adds campaign=12&creative=3.
        if (slot != null) {
            builder.appendQueryParameter("app", slot.appId);
            if (slot.slotId != null) {
                builder.appendQueryParameter("slot", slot.slotId);
            }
        }
        if (ad != null) {
            builder.appendQueryParameter("campaign", String.valueOf(ad.id.campaignId))
                    .appendQueryParameter("creative", String.valueOf(ad.id.creativeId));
        }
    }
}
