package com.elvovia.ad.internal.omid;

import android.view.View;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ad.custom_layout.OmidViewType;
import com.elvovia.ad.internal.ad.third_party.OmidConfig;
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

    // Where the failed OM SDK calls of a session go.
    public static class ErrorReporter {
        public final Logger logger;

        public ErrorReporter(Logger logger) {
            this.logger = logger;
        }

        public void report(AdException error) {
            this.logger.error(error);
        }
    }
}
