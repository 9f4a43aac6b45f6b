package com.elvovia.ad;

// The kind of an SDK_SPECIFIED message (key "__"): both stream a cached resource of an ad instance.
public enum SdkSpecifiedType {
    STREAM_PRIVATE_RESOURCE(1),
    STREAM_SHARED_RESOURCE(2);

    public final int code;

    SdkSpecifiedType(int code) {
        this.code = code;
    }
}
