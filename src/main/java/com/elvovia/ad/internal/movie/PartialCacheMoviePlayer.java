package com.elvovia.ad.internal.movie;

import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.cache.CachedResource;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.view.MovieView;

import java.io.IOException;

/**
 * Plays a movie that may be only partly cached yet: the MediaPlayer runs on its own looper thread
 * and reads through MovieDataSource, which waits for the download when playback catches up with
 * it. Before API 23 the MediaPlayer cannot read from a data source and plays the file directly.
 */
public class PartialCacheMoviePlayer extends MediaPlayerBackedMoviePlayer {

    private static final String TAG = PartialCacheMoviePlayer.class.getName();

    public final LoadedAd loadedAd;
    public final PartialCachePlayerConfig config;
    public final Logger logger;

    public PartialCacheMoviePlayer(Listener listener, CachedResource video, LoadedAd loadedAd,
            PartialCachePlayerConfig config, MovieView view, MovieDataSource dataSource,
            Looper playerLooper, Logger logger) {
        super(listener, video, view, dataSource, playerLooper);
        this.loadedAd = loadedAd;
        this.config = config;
        this.logger = logger;
    }

    @Override
    protected void setDataSource(MediaPlayer mediaPlayer) throws IOException {
        this.logger.debug(TAG, "open movie of ad " + this.loadedAd.ad.id);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            super.setDataSource(mediaPlayer);
            return;
        }
        final MovieDataSource source = this.dataSource;
        source.open(this.video, this, this.listener, this.config.stallTimeoutMs);
        mediaPlayer.setDataSource(new MediaDataSource() {
            @Override
            public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
                return source.readAt(position, buffer, offset, size);
            }

            @Override
            public long getSize() {
                return source.getSize();
            }

            @Override
            public void close() {
                source.close();
            }
        });
    }

    // A download that stopped is not the creative's fault, so it is reported apart.
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (!this.dataSource.timedOut) {
            return super.onError(mediaPlayer, what, extra);
        }
        release();
        reportError(new AdException(ErrorCode.MOVIE_PLAYER_PARTIAL_CACHE_TIMEOUT));
        return true;
    }
}
