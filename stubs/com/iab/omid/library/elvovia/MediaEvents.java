// Stand-in for the Open Measurement SDK (test class path only): the media (video) events of a
// session, recorded in the session's call list.
package com.iab.omid.library.elvovia;

public class MediaEvents {
    public final AdSession session;

    private MediaEvents(AdSession session) {
        this.session = session;
    }

    public static MediaEvents create(AdSession session) {
        return new MediaEvents(session);
    }

    /**
     * Accepts any values, unlike the OM SDK, which throws for a duration of zero or less or a
     * volume outside 0 to 1.
     */
    public void start(float duration, float volume) {
        session.record("mediaStart " + duration + " " + volume);
    }

    public void firstQuartile() {
        session.record("firstQuartile");
    }

    public void midpoint() {
        session.record("midpoint");
    }

    public void thirdQuartile() {
        session.record("thirdQuartile");
    }

    public void complete() {
        session.record("complete");
    }

    public void pause() {
        session.record("pause");
    }

    public void resume() {
        session.record("resume");
    }

    public void bufferStart() {
        session.record("bufferStart");
    }

    public void bufferFinish() {
        session.record("bufferFinish");
    }

    public void volumeChange(float volume) {
        session.record("volumeChange " + volume);
    }

    public void adUserInteraction(InteractionType interaction) {
        session.record("adUserInteraction " + interaction);
    }

    public void playerStateChange(PlayerState state) {
        session.record("playerStateChange " + state);
    }
}
