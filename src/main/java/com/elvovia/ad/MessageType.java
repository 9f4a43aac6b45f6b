package com.elvovia.ad;

// The kind of a message that the web script sends through a request URL (key "_").
public enum MessageType {
    ENV(1),
    PING(2),
    AD_REQUEST(3),
    SDK_SPECIFIED(4),
    BEACON(5),
    RELEASE_AD(6),
    LOG_LEVEL_DEBUG(7),
    LOG_LEVEL_WARN(8);

    public final int code;

    MessageType(int code) {
        this.code = code;
    }
}
