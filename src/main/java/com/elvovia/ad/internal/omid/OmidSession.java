package com.elvovia.ad.internal.omid;

import android.view.View;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.BeaconSender;
import com.elvovia.ad.internal.ad.custom_layout.OmidViewType;
import com.elvovia.ad.internal.ad.third_party.OmidConfig;
import com.elvovia.ad.internal.beacon.ErrorBeacon;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.util.Result;

// The Open Measurement session of one loaded ad: the reflected SDK objects and its error reporter.
public class OmidSession {
    public final Object adSession;
    public final Object adEvents;
    // null for an ad without a movie
    public final Object mediaEvents;
    public final OmidConfig config;
    public final ErrorReporter errorReporter;

    public OmidSession(Object adSession, Object adEvents, Object mediaEvents, OmidConfig config,
            ErrorReporter errorReporter) {
        this.adSession = adSession;
        this.adEvents = adEvents;
        this.mediaEvents = mediaEvents;
        this.config = config;
        this.errorReporter = errorReporter;
    }

    public void recordImpression() {
        Result result = OmidReflection.invoke(OmidReflection.IMPRESSION_OCCURRED, void.class, this.adEvents);
        if (!result.success) {
            this.errorReporter.report(result.error);
        }
    }

    // An ad-owned view over the creative: the session counts it as part of the ad, not as hiding it.
    public void registerView(View view, OmidViewType viewType) {
        Result result = OmidReflection.invoke(
                OmidReflection.ADD_FRIENDLY_OBSTRUCTION, void.class, this.adSession, view, viewType.name());
        if (!result.success) {
            this.errorReporter.report(result.error);
        }
    }

    // Where the failed OM SDK calls of a session go: the log, and an error beacon of the slot.
    public static class ErrorReporter {
        public final Logger logger;
        public final BeaconSender beaconSender;
        public final AdContext slot;

        public ErrorReporter(Logger logger, BeaconSender beaconSender, AdContext slot) {
            this.logger = logger;
            this.beaconSender = beaconSender;
            this.slot = slot;
        }

        public void report(AdException error) {
            this.logger.error(error);
            this.beaconSender.sendError(new ErrorBeacon(null, this.slot, error, null, 0L));
        }
    }
}
