package com.elvovia.ad.internal.movie;

import android.view.Surface;

import com.elvovia.ad.internal.AdException;

/**
 * Plays one cached movie onto a MovieView. prepare() and prepareForReplay() end in
 * Listener.onMoviePlayerPrepare; positions and durations are in milliseconds.
 */
public interface MoviePlayer {

    // What a player reports to the view that owns it, on the main thread.
    interface Listener {
        void onMoviePlayerPrepare(MoviePlayer player);

        // Sent periodically while playing.
        void onMovieProgress(MoviePlayer player);

        // Playback stalled waiting for data.
        void onMovieBuffering(MoviePlayer player);

        // Frames are drawn again after a stall.
        void onMovieRendered(MoviePlayer player);

        void onMoviePlayerComplete(MoviePlayer player);

        void handleError(AdException adException);
    }

    void prepare();

    // Rewinds to the start; a player that was interrupted is opened again.
    void prepareForReplay();

    void play();

    void pause();

    // Frees the decoder at once; the position is kept and play() opens the movie again there.
    void interrupt();

    void seekTo(int position);

    void setAudioEnabled(boolean enabled);

    // The MovieView hands over its drawing surface, or null when the surface is gone.
    void setSurface(Surface surface);

    int getCurrentPosition();

    int getDuration();
}
