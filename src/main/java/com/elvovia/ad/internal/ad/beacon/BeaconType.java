package com.elvovia.ad.internal.ad.beacon;

// The kinds of first-party beacon, each with the int code the ad server and the web script use.
public enum BeaconType {
    LOAD(1),
    IMPRESSION(2),
    VIMP(3),
    VIEW_THROUGH(4),
    PAUSE(5),
    RESUME(6),
    REPLAY(7),
    CLOSE(8),
    REDIRECT(9),
    QUESTIONNAIRE(10),
    OPEN_URL(11),
    ENTER_FULL_SCREEN(12),
    EXIT_FULL_SCREEN(13),
    SEEK(14),
    STALLED(15),
    RECOVERED(16);

    public final int code;

    BeaconType(int code) {
        this.code = code;
    }

    public static BeaconType fromCode(int code) {
        for (BeaconType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown beacon type: " + code);
    }
}
