// Stand-in for the Open Measurement SDK (test class path only): the measurement session of one ad.
// Every session made is kept, and it records in order every call made to it and to its ad and
// media events ("start", "registerAdView", "loaded", "impressionOccurred", "firstQuartile", ...).
package com.iab.omid.library.elvovia;

import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdSession {
    public static final List<AdSession> sessions = new CopyOnWriteArrayList<>();

    public final String partnerName;
    public final String partnerVersion;
    public final List<String> verificationScriptUrls;
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public View adView;
    public boolean started;
    public boolean finished;

    private AdSession(String partnerName, String partnerVersion, List<String> verificationScriptUrls) {
        this.partnerName = partnerName;
        this.partnerVersion = partnerVersion;
        this.verificationScriptUrls = verificationScriptUrls;
    }

    public static AdSession create(String partnerName, String partnerVersion, List<String> verificationScriptUrls) {
        if (Omid.activatedWith == null) {
            throw new IllegalStateException("OM SDK not activated");
        }
        AdSession session = new AdSession(partnerName, partnerVersion, verificationScriptUrls);
        sessions.add(session);
        return session;
    }

    public void registerAdView(View view) {
        this.adView = view;
        calls.add("registerAdView");
    }

    public void addFriendlyObstruction(View view, String purpose) {
        calls.add("addFriendlyObstruction " + purpose);
    }

    public void start() {
        if (started) {
            throw new IllegalStateException("already started");
        }
        started = true;
        calls.add("start");
    }

    public void finish() {
        finished = true;
        calls.add("finish");
    }

    // An event of the running session.
    void record(String event) {
        if (!started || finished) {
            throw new IllegalStateException(event + " outside a running session");
        }
        calls.add(event);
    }
}
