/*
 * Public calls set the shared volatile fields at once and queue the MediaPlayer work onto
 * playerHandler through runOnPlayer, so every MediaPlayer call except the one in
 * getCurrentPosition runs on the player looper. open() builds a fresh MediaPlayer, records an
 * OpenMode and prepares it asynchronously; onPrepared then either reports readiness or, for
 * RESUME, seeks back to the saved position and restarts. release() saves the position, drops the
 * player and closes the data source, which is what lets a later play() or a new surface reopen
 * where playback stopped. Listener callbacks go through notifyListener to the main thread.
 */
package com.elvovia.ad.internal.movie;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.cache.CachedResource;
import com.elvovia.ad.internal.view.MovieView;

import java.io.IOException;

/**
 * Plays the cached movie file with android.media.MediaPlayer on the main thread. interrupt()
 * releases the MediaPlayer; play(), or a new surface while playing, opens the movie again and
 * goes on where it stopped.
 */
public class MediaPlayerBackedMoviePlayer implements MoviePlayer, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    /**
     * Delay before the first progress callback after start() and between later ones.
     */
    public static final int PROGRESS_INTERVAL_MS = 250;

    // Why the MediaPlayer is being opened, which decides what happens once it is prepared.
    public enum OpenMode {
        /**
         * First open from prepare(); onPrepared resets position to 0 and sends
         * onMoviePlayerPrepare.
         */
        PREPARE,
        /**
         * Open from prepareForReplay() when no player exists; handled in onPrepared like PREPARE.
         */
        REPLAY,
        /**
         * Reopen after release(); onPrepared sends no prepare callback and instead seeks to the
         * saved position.
         */
        RESUME,
    }

    public final Listener listener;
    public final CachedResource video;
    public final MovieView view;
    public final MovieDataSource dataSource;
    // The thread the MediaPlayer lives on; the listener is always called on the main thread.
    public final Handler playerHandler;
    public final Handler mainHandler;

    /**
     * Null after release() and between a failed open and the next one.
     */
    public volatile MediaPlayer mediaPlayer;
    /**
     * True only from onPrepared of the current player until release().
     */
    public volatile boolean prepared;
    /**
     * Read and written only on the player thread, so it needs no volatile.
     */
    public OpenMode openMode;
    /**
     * The wanted state, set at once on the caller's thread and read later on the player thread, so
     * a pause() queued after a play() wins.
     */
    public volatile boolean playing;
    public volatile boolean audioEnabled = true;
    /**
     * Last known position in ms; it outlives release() so a RESUME open can seek back to it.
     */
    public volatile int position;
    /**
     * Stays 0 until the first onPrepared.
     */
    public volatile int duration;
    /**
     * Kept so each new MediaPlayer made by open() gets the surface too.
     */
    public Surface surface;

    public final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Stops the self-reposting chain once playback is no longer wanted.
            if (!MediaPlayerBackedMoviePlayer.this.playing) {
                return;
            }
            notifyListener(new Runnable() {
                @Override
                public void run() {
                    MediaPlayerBackedMoviePlayer.this.listener.onMovieProgress(MediaPlayerBackedMoviePlayer.this);
                }
            });
            // Reposts itself, giving one callback about every 250 ms while playing.
            MediaPlayerBackedMoviePlayer.this.playerHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public MediaPlayerBackedMoviePlayer(Listener listener, CachedResource video, MovieView view,
            MovieDataSource dataSource) {
        // The public constructor puts the MediaPlayer on the main looper.
        this(listener, video, view, dataSource, Looper.getMainLooper());
    }

    /**
     * Lets a subclass run the MediaPlayer on its own looper thread.
     */
    protected MediaPlayerBackedMoviePlayer(Listener listener, CachedResource video, MovieView view,
            MovieDataSource dataSource, Looper playerLooper) {
        this.listener = listener;
        this.video = video;
        this.view = view;
        this.dataSource = dataSource;
        this.playerHandler = new Handler(playerLooper);
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Hands this player to the view, which later passes back its surface through setSurface.
        view.setPlayer(this);
    }

    // Hands the movie to the MediaPlayer.
    protected void setDataSource(MediaPlayer mediaPlayer) throws IOException {
        // Reads straight from the cached file on disk.
        mediaPlayer.setDataSource(this.video.getLocalPath());
    }

    @Override
    public void prepare() {
        runOnPlayer(new Runnable() {
            @Override
            public void run() {
                open(OpenMode.PREPARE);
            }
        });
    }

    @Override
    public void prepareForReplay() {
        runOnPlayer(new Runnable() {
            @Override
            public void run() {
                MediaPlayerBackedMoviePlayer self = MediaPlayerBackedMoviePlayer.this;
                self.playing = false;
                self.position = 0;
                // Released earlier, so the movie is opened again; position is already 0.
                if (self.mediaPlayer == null) {
                    open(OpenMode.REPLAY);
                    return;
                }
                // Prepared: rewinds and reports readiness at once. While still preparing nothing
                // is done here and the pending onPrepared acts on its own mode; a pending RESUME
                // then seeks to the position just reset to 0.
                if (self.prepared) {
                    self.mediaPlayer.seekTo(0);
                    notifyPrepared();
                }
            }
        });
    }

    @Override
    public void play() {
        // Set before posting so the playing check below sees a pause() that was queued after this
        // call.
        this.playing = true;
        runOnPlayer(new Runnable() {
            @Override
            public void run() {
                MediaPlayerBackedMoviePlayer self = MediaPlayerBackedMoviePlayer.this;
                // Released player: reopen in RESUME mode. While a PREPARE or REPLAY open is still
                // pending nothing starts here, as onPrepared in those modes only reports
                // readiness.
                if (self.mediaPlayer == null) {
                    open(OpenMode.RESUME);
                } else if (self.prepared && self.playing) {
                    start();
                }
            }
        });
    }

    @Override
    public void pause() {
        this.playing = false;
        runOnPlayer(new Runnable() {
            @Override
            public void run() {
                MediaPlayerBackedMoviePlayer self = MediaPlayerBackedMoviePlayer.this;
                // Removed first so no progress callback follows the pause.
                self.playerHandler.removeCallbacks(self.progressTask);
                if (self.mediaPlayer != null && self.prepared && self.mediaPlayer.isPlaying()) {
                    self.mediaPlayer.pause();
                    // Saved so a later RESUME open goes on from here.
                    self.position = self.mediaPlayer.getCurrentPosition();
                }
            }
        });
    }

    @Override
    public void interrupt() {
        runOnPlayer(new Runnable() {
            @Override
            public void run() {
                // release() leaves playing and position as they are, so play() or a new surface
                // reopens in RESUME mode.
                release();
            }
        });
    }

    @Override
    public void seekTo(final int position) {
        // Stored at once so getCurrentPosition and a later RESUME open use it before the player is
        // prepared.
        this.position = position;
        runOnPlayer(new Runnable() {
            @Override
            public void run() {
                MediaPlayerBackedMoviePlayer self = MediaPlayerBackedMoviePlayer.this;
                // Unprepared players only keep the stored value; a PREPARE open still resets it to
                // 0 in onPrepared.
                if (self.mediaPlayer != null && self.prepared) {
                    self.mediaPlayer.seekTo(position);
                }
            }
        });
    }

    @Override
    public void setAudioEnabled(boolean enabled) {
        this.audioEnabled = enabled;
        runOnPlayer(new Runnable() {
            @Override
            public void run() {
                applyVolume();
            }
        });
    }

    @Override
    public void setSurface(final Surface surface) {
        runOnPlayer(new Runnable() {
            @Override
            public void run() {
                MediaPlayerBackedMoviePlayer self = MediaPlayerBackedMoviePlayer.this;
                // A null surface detaches the current player from the view.
                self.surface = surface;
                if (self.mediaPlayer != null) {
                    self.mediaPlayer.setSurface(surface);
                } else if (surface != null && self.playing) {
                    // shown again after interrupt() stopped it while playing
                    open(OpenMode.RESUME);
                }
            }
        });
    }

    @Override
    public int getCurrentPosition() {
        // Local copy, since the player thread can null the field at any time.
        MediaPlayer mediaPlayer = this.mediaPlayer;
        // Unprepared or released: the stored position is returned unchanged.
        if (mediaPlayer != null && this.prepared) {
            try {
                this.position = mediaPlayer.getCurrentPosition();
            } catch (IllegalStateException e) {
                // released on the player thread meanwhile: the last known position stands
            }
        }
        return this.position;
    }

    @Override
    public int getDuration() {
        return this.duration;
    }

    public void open(OpenMode mode) {
        // Frees any earlier player, and closes its data source, before a new one is made.
        release();
        this.openMode = mode;
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        // Stored before preparing so onPrepared can tell this player from stale ones.
        this.mediaPlayer = mediaPlayer;
        try {
            // Sent down the same failure path as a bad data source.
            if (this.video == null) {
                throw new IOException("the movie is not cached");
            }
            setDataSource(mediaPlayer);
            if (this.surface != null) {
                mediaPlayer.setSurface(this.surface);
            }
            applyVolume();
            // Preparation finishes later in onPrepared, delivered on the looper of the thread that
            // made the MediaPlayer, here the player thread.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Drops the half-built player; reportError also clears playing, so a new surface does
            // not retry.
            release();
            reportError(new AdException(ErrorCode.MOVIE_PLAYER_DATA_SOURCE_ERROR, e));
        }
    }

    public void release() {
        // Runs even with no player, so a stray progress chain always stops.
        this.playerHandler.removeCallbacks(this.progressTask);
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer == null) {
            return;
        }
        // Only a prepared player has a meaningful position; otherwise the stored one is kept.
        if (this.prepared) {
            this.position = mediaPlayer.getCurrentPosition();
        }
        this.prepared = false;
        // Cleared before release() so other methods stop using it; getCurrentPosition guards
        // against a copy taken before this.
        this.mediaPlayer = null;
        mediaPlayer.release();
        this.dataSource.close();
    }

    /**
     * Callers call this only with a non-null, prepared player.
     */
    public void start() {
        this.mediaPlayer.start();
        // Removing first keeps a single progress chain when start() runs twice.
        this.playerHandler.removeCallbacks(this.progressTask);
        this.playerHandler.postDelayed(this.progressTask, PROGRESS_INTERVAL_MS);
    }

    public void applyVolume() {
        if (this.mediaPlayer != null) {
            // Full volume or silence, the same on both channels.
            float volume = this.audioEnabled ? 1.0f : 0.0f;
            this.mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Callbacks from a player already released and replaced are ignored.
        if (mediaPlayer != this.mediaPlayer) {
            return;
        }
        this.prepared = true;
        this.duration = mediaPlayer.getDuration();
        // For example, interrupted at 12000 ms while playing: the reopened player seeks to 12000
        // and starts again.
        if (this.openMode == OpenMode.RESUME) {
            // reopened after interrupt(): go on where it stopped, if still wanted
            mediaPlayer.seekTo(this.position);
            if (this.playing) {
                start();
            }
            return;
        }
        // Other modes start from the beginning and wait for play().
        this.position = 0;
        notifyPrepared();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        this.playing = false;
        this.playerHandler.removeCallbacks(this.progressTask);
        // Shows the end, e.g. 30000 of 30000 ms, in the last reported position.
        this.position = this.duration;
        notifyListener(new Runnable() {
            @Override
            public void run() {
                MediaPlayerBackedMoviePlayer.this.listener.onMoviePlayerComplete(MediaPlayerBackedMoviePlayer.this);
            }
        });
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Released before reporting so the failed player is not used again.
        release();
        reportError(new AdException(ErrorCode.MOVIE_PLAYER_MEDIA_ERROR, "what=" + what + " extra=" + extra));
        // Returning true keeps MediaPlayer from also calling onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            notifyListener(new Runnable() {
                @Override
                public void run() {
                    MediaPlayerBackedMoviePlayer.this.listener.onMovieBuffering(MediaPlayerBackedMoviePlayer.this);
                }
            });
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            notifyListener(new Runnable() {
                @Override
                public void run() {
                    MediaPlayerBackedMoviePlayer.this.listener.onMovieRendered(MediaPlayerBackedMoviePlayer.this);
                }
            });
        }
        // False reports the info as not handled, so MediaPlayer goes on as usual.
        return false;
    }

    public void notifyPrepared() {
        notifyListener(new Runnable() {
            @Override
            public void run() {
                MediaPlayerBackedMoviePlayer.this.listener.onMoviePlayerPrepare(MediaPlayerBackedMoviePlayer.this);
            }
        });
    }

    public void reportError(final AdException e) {
        // Cleared so neither a new surface nor the progress task restarts a failed player.
        this.playing = false;
        notifyListener(new Runnable() {
            @Override
            public void run() {
                MediaPlayerBackedMoviePlayer.this.listener.handleError(e);
            }
        });
    }

    public void runOnPlayer(Runnable task) {
        // Already on the player looper: runs inline, so calls made from callbacks keep their
        // order.
        if (Looper.myLooper() == this.playerHandler.getLooper()) {
            task.run();
        } else {
            this.playerHandler.post(task);
        }
    }

    public void notifyListener(Runnable task) {
        // Already on the main thread: the listener is called at once instead of posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            this.mainHandler.post(task);
        }
    }
}
