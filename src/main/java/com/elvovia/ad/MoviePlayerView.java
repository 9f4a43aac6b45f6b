/*
 * Video creative view that drives a MoviePlayer through the PlayerState machine and forwards
 * playback events to an AdLifecycleListener. The constructor picks PartialCacheMoviePlayer when
 * the API level, the ad's player type and a live player looper allow it, and otherwise
 * MediaPlayerBackedMoviePlayer; both render into a MovieView inside the container. Attaching,
 * becoming visible, gaining window focus and onVisible all call prepareMovie, which acts only from
 * IDLE. The player's prepare callback then moves the state to FIRST_FRAME_RENDERED or
 * PREPARED_FOR_REPLAY. updatePlayback, run periodically by the base class, starts, pauses and
 * resumes the movie according to the visible ratio, suspension and auto play.
 */
package com.elvovia.ad;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.LayoutSpec;
import com.elvovia.ad.internal.ad.MoviePlayerType;
import com.elvovia.ad.internal.cache.CachedResource;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.movie.MediaPlayerBackedMoviePlayer;
import com.elvovia.ad.internal.movie.MovieDataSource;
import com.elvovia.ad.internal.movie.MoviePlayer;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.storage.LocalFileStorage;
import com.elvovia.ad.internal.view.ContainerView;
import com.elvovia.ad.internal.view.MovieView;

public class MoviePlayerView extends BaseAdView
        implements MovieView.Callback, MoviePlayer.Listener {

    /**
     * Appending the identity hash makes log lines from separate instances distinguishable.
     */
    public final String logTag = MoviePlayerView.class.getName() + System.identityHashCode(this);

    public final Logger logger;
    public final LocalFileStorage storage;
    public final MoviePlayer moviePlayer;

    /**
     * The inverse of the constructor flag; while it is true, updatePlayback pauses a playing movie
     * and never starts or resumes one.
     */
    public boolean autoPlayDisabled;

    public final AdLifecycleListener eventListener;

    public final AdRemover adRemover;

    public boolean audioEnabled = true;

    /**
     * Blocks playback in the same way as autoPlayDisabled; it is flipped by toggleSuspended and
     * cleared by clearSuspended and replay.
     */
    public boolean suspended;

    public enum PlayerState {
        ERROR,
        IDLE,
        PREPARING,
        FIRST_FRAME_RENDERED,
        PLAYING,
        PAUSED,
        PLAYBACK_COMPLETED,
        PREPARING_FOR_REPLAY,
        PREPARED_FOR_REPLAY,
    }

    public PlayerState state;

    public MoviePlayerView(Context context, SdkCore sdkCore, LoadedAd loadedAd, AdLifecycleListener eventListener,
            LayoutSpec layoutConfig, boolean autoPlayEnabled) {
        super(context, loadedAd, layoutConfig);

        this.adRemover = sdkCore.adRemover;
        this.logger = sdkCore.logger;
        this.storage = sdkCore.storage;
        this.eventListener = eventListener;
        this.suspended = false;
        this.autoPlayDisabled = !autoPlayEnabled;

        ContainerView container = this.container;

        // Find the movie asset we want to play.
        CachedResource video =
                this.storage.getCachedResource(loadedAd.ad.movie.url);

        MovieDataSource movieDataSource = new MovieDataSource(context, sdkCore.logger);

        // Use the partial cache player when the ad asks for it and a player looper is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && loadedAd.ad.moviePlayerType == MoviePlayerType.PARTIAL_CACHE_PLAYER) {

            Looper playerLooper = sdkCore.playerHandler.getLooper();
            // If the player looper is gone, the error is logged and construction falls through to
            // the MediaPlayer-backed player; the early return skips that path when the partial
            // cache player is built.
            if (playerLooper != null) {
                MovieView view =
                        new MovieView(context, this, this, container,
                                sdkCore.movieViewConfig, loadedAd.ad.movieViewOptions, movieDataSource);

                this.moviePlayer =
                        new PartialCacheMoviePlayer(
                                this,
                                video,
                                loadedAd,
                                sdkCore.partialCachePlayerConfig,
                                view,
                                movieDataSource,
                                playerLooper,
                                sdkCore.logger);
                this.state = PlayerState.IDLE;
                return;
            }

            sdkCore.logger.logError(
                    this.logTag,
                    "LooperPool thread is not alive. fallback to MediaPlayerBackedMoviePlayer");
        }

        MovieView view =
                new MovieView(context, this, this, container,
                        sdkCore.movieViewConfig, loadedAd.ad.movieViewOptions, movieDataSource);
        this.moviePlayer = new MediaPlayerBackedMoviePlayer(this, video, view, movieDataSource);
        this.state = PlayerState.IDLE;
    }

    @Override
    public void toggleSuspended() {
        synchronized (this.lock) {
            suspended = !suspended;
        }

        this.handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        MoviePlayerView.this.updatePlayback();
                    }
                });
    }

    @Override
    public void clearSuspended() {
        synchronized (this.lock) {
            if (!this.suspended) {
                return;
            }
            this.suspended = false;
        }
        this.updatePlayback();
    }

    /**
     * Only IDLE moves to PREPARING and starts player preparation; calls in any other state are
     * logged and ignored, so the many triggers do not prepare twice.
     */
    public final void prepareMovie() {
        if (this.state != PlayerState.IDLE) {
            this.logger.debug(this.logTag,
                    String.format("prepareOnVisibilityChange unexpected state: %s", this.state));
            return;
        }
        this.state = PlayerState.PREPARING;

        this.moviePlayer.prepare();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        this.prepareMovie();
    }

    /** Called when the view hierarchy is unloaded. */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            // The player is interrupted only on API 24 and above, and any failure is logged
            // instead of escaping from the detach callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.moviePlayer.interrupt();
            }
        } catch (Throwable t) {
            this.logger.logThrowable(t);
        }
    }

    /** Called When the visibility of this AdView changes */
    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            this.prepareMovie();
        }
    }

    /** Called when the window becomes visible or invisible */
    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            this.prepareMovie();
        }
    }

    /**
     * When the error type's removesCreative flag is set, ads using this movie are removed through
     * adRemover first. The state then becomes ERROR, which isPlayerActive treats as inactive and
     * prepareMovie does not leave. The listener receives the error with the current position, and
     * any failure along the way is only logged.
     */
    public final void handleError(AdException adException) {
        try {
            if (adException.errorType.removesCreative) {
                this.adRemover.removeAdsWith(this.loadedAd.ad.movie);
            }
            this.logger.logError(this.logTag, adException.toString());

            this.state = PlayerState.ERROR;

            this.eventListener.onError(adException, this.moviePlayer.getCurrentPosition());
        } catch (Throwable t) {
            this.logger.logThrowable(t);
        }
    }

    @Override
    public void setWindowFocus(boolean hasWindowFocus) {
        super.setWindowFocus(hasWindowFocus);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!hasWindowFocus) {
                this.moviePlayer.interrupt();
            } else {
                this.prepareMovie();
            }
        }
    }

    @Override
    public void onMoviePlayerPrepare(MoviePlayer player) {
        PlayerState nextState;
        if (this.state == PlayerState.PREPARING) {
            nextState = PlayerState.FIRST_FRAME_RENDERED;
        } else if (this.state == PlayerState.PREPARING_FOR_REPLAY) {
            nextState = PlayerState.PREPARED_FOR_REPLAY;
        } else {
            this.logger.debug(this.logTag,
                    String.format("onMoviePlayerPrepare unexpected state: %s", this.state));
            return;
        }
        this.state = nextState;
        this.moviePlayer.setAudioEnabled(this.audioEnabled);
        this.eventListener.onReady();

        this.updatePlayback();
    }

    public void reportPosition(int playbackPosition) {
        this.eventListener.onResume(playbackPosition);
    }

    /**
     * Dispatches the current playback position to the event listener.
     */
    @Override
    public void onMovieProgress(MoviePlayer player) {
        int newPlaybackPosition = player.getCurrentPosition();
        this.eventListener.onMovieTimeUpdate(newPlaybackPosition);
    }

    public void reportProgress(int playbackPosition) {
        this.eventListener.onViewThrough(playbackPosition);
    }

    /**
     * Starts, resumes or pauses the movie depending on how much of the view is visible and
     * whether playback is suspended or auto play is disabled, then reports the visible ratio.
     */
    @Override
    public void updatePlayback() {

        // Playback is eligible only when ViewUtils.isWithinRange accepts the visible ratio against
        // the ad's threshold, and playback is neither suspended nor blocked by disabled auto play.
        double threshold = this.loadedAd.ad.visibilityThreshold;
        double visibleRatio = this.getVisibleRatio();

        boolean isPlayBackEligible =
                ViewUtils.isWithinRange(visibleRatio, threshold) && !this.suspended && !this.autoPlayDisabled;

        // if this is playing but the new playback state is not playing
        // then pause the movie.
        if (this.state == PlayerState.PLAYING && !isPlayBackEligible) {
            this.state = PlayerState.PAUSED;
            this.moviePlayer.pause();
            this.eventListener.onPause(this.moviePlayer.getCurrentPosition());
        } else if (this.state == PlayerState.FIRST_FRAME_RENDERED && isPlayBackEligible) {
            this.state = PlayerState.PLAYING;
            this.moviePlayer.play();
            this.eventListener.onVideoStart();
        } else if (this.state == PlayerState.PAUSED && isPlayBackEligible) {
            this.state = PlayerState.PLAYING;
            this.moviePlayer.play();
            int resumePosition = this.moviePlayer.getCurrentPosition();
            this.reportPosition(resumePosition);
        } else if (this.state == PlayerState.PREPARED_FOR_REPLAY && isPlayBackEligible) {
            this.state = PlayerState.PLAYING;
            this.moviePlayer.play();
        }

        // The time update is sent only while playing, but the visible ratio is reported on every
        // call with the wall-clock time, whatever the state.
        if (this.state == PlayerState.PLAYING) {
            int currentPlaybackPosition = this.moviePlayer.getCurrentPosition();
            this.eventListener.onMovieTimeUpdate(currentPlaybackPosition);
        }
        this.eventListener.onVisibleRatioChange(System.currentTimeMillis(), visibleRatio);
    }

    @Override
    public void onMovieBuffering(MoviePlayer player) {
        int playbackPosition = player.getCurrentPosition();
        this.eventListener.onStalled(playbackPosition);
    }

    @Override
    public void onMovieRendered(MoviePlayer player) {
        int playbackPosition = player.getCurrentPosition();
        this.eventListener.onRecovered(playbackPosition);
    }

    // Seeks the movie to value ms.
    @Override
    public void setProgress(int value) {
        this.moviePlayer.seekTo(value);
    }

    @Override
    public void onMoviePlayerComplete(MoviePlayer player) {
        if (this.state != PlayerState.PLAYING) {
            this.logger.debug(this.logTag,
                    String.format("onMoviePlayerComplete unexpected state: %s", this.state));
            return;
        }

        this.state = PlayerState.PLAYBACK_COMPLETED;
        this.reportProgress(this.moviePlayer.getCurrentPosition());
    }

    @Override
    public int getPlaybackPosition() {
        return this.moviePlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return this.moviePlayer.getDuration();
    }

    @Override
    public int getCreativeDuration() {
        return this.loadedAd.ad.duration;
    }

    @Override
    public boolean isPlayerActive() {
        // PREPARING and every later state count as active; only IDLE and ERROR do not.
        return this.state != PlayerState.IDLE && this.state != PlayerState.ERROR;
    }

    @Override
    public void setAudioEnabled(boolean enabled) {
        // An unchanged value returns early without calling the player; the stored value is also
        // pushed to the player again after each preparation.
        if (this.audioEnabled == enabled) {
            return;
        }
        this.audioEnabled = enabled;
        this.moviePlayer.setAudioEnabled(enabled);
    }

    @Override
    public void onVisible() {
        this.prepareMovie();
    }

    @Override
    public void pausePlayback() {
        this.moviePlayer.interrupt();
    }

    @Override
    public void replay() {
        state = PlayerState.PREPARING_FOR_REPLAY;
        suspended = false;
        this.moviePlayer.prepareForReplay();
    }

    @Override
    public boolean isPlaying() {
        return this.state == PlayerState.PLAYING;
    }

    @Override
    public boolean isPlaybackCompleted() {
        return this.state == PlayerState.PLAYBACK_COMPLETED;
    }

    @Override
    public boolean isAudioEnabled() {
        return this.audioEnabled;
    }
}
