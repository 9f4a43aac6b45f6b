package com.elvovia.ad.internal.ad;

// Which player plays the ad's movie: the platform MediaPlayer, or the player that streams a
// partly cached movie on its own looper.
public enum MoviePlayerType {
    MEDIA_PLAYER,
    PARTIAL_CACHE_PLAYER
}
