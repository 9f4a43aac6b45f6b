package com.elvovia.ad;

// The app's callbacks for one ad. They run on the main thread.
public interface FiveAdListener {

    // Why an ad failed, as the app sees it.
    enum ErrorCode {
        NETWORK_ERROR(1),
        NO_FILL(2),
        NO_CACHED_AD(3),
        BAD_APP_ID(4),
        STORAGE_ERROR(5),
        INTERNAL_ERROR(6),
        INVALID_STATE(7),
        PLAYER_ERROR(8),
        CONTENT_UNAVAILABLE(9);

        public final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int toInt() {
            return this.value;
        }
    }

    void onLoad(FiveAdInterface ad);

    void onError(FiveAdInterface ad, ErrorCode errorCode);

    void onClick(FiveAdInterface ad);

    void onClose(FiveAdInterface ad);

    void onImpression(FiveAdInterface ad);

    void onPlay(FiveAdInterface ad);

    void onPause(FiveAdInterface ad);

    void onResume(FiveAdInterface ad);

    void onStall(FiveAdInterface ad);

    void onRecover(FiveAdInterface ad);

    void onReplay(FiveAdInterface ad);

    void onViewThrough(FiveAdInterface ad);
}
