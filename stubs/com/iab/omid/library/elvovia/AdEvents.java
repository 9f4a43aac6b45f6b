// Stand-in for the Open Measurement SDK (test class path only): the ad events of a session,
// recorded in the session's call list.
package com.iab.omid.library.elvovia;

public class AdEvents {
    public final AdSession session;

    private AdEvents(AdSession session) {
        this.session = session;
    }

    public static AdEvents create(AdSession session) {
        return new AdEvents(session);
    }

    public void loaded() {
        session.record("loaded");
    }

    public void impressionOccurred() {
        session.record("impressionOccurred");
    }
}
