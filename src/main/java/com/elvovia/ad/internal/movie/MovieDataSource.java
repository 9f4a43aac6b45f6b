package com.elvovia.ad.internal.movie;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.cache.CachedResource;
import com.elvovia.ad.internal.http.connection.ConnectionFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The bytes of a cached movie whose download may still go on. A read past the part on disk waits
 * for the download: the player's listener is told it stalls, and that it goes on once the bytes
 * come. A wait longer than the stall timeout fails the read.
 */
public class MovieDataSource {

    private static final String TAG = MovieDataSource.class.getName();
    private static final long POLL_INTERVAL_MS = 20;

    public final Context context;
    public final Logger logger;
    public final Handler mainHandler;

    public CachedResource video;
    public MoviePlayer player;
    public MoviePlayer.Listener listener;
    public int stallTimeoutMs;
    public RandomAccessFile file;
    public volatile boolean closed;
    public volatile boolean timedOut;
    public boolean stalled;

    public MovieDataSource(Context context, Logger logger) {
        this.context = context;
        this.logger = logger;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public synchronized void open(CachedResource video, MoviePlayer player, MoviePlayer.Listener listener,
            int stallTimeoutMs) {
        this.video = video;
        this.player = player;
        this.listener = listener;
        this.stallTimeoutMs = stallTimeoutMs;
        this.closed = false;
        this.timedOut = false;
    }

    // The full size once the download is done, else -1 (unknown).
    public long getSize() {
        CachedResource video = this.video;
        if (video == null || !video.isAvailable()) {
            return -1;
        }
        return video.file.length();
    }

    // Reads up to size bytes at position; -1 at the end of a complete movie.
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        long waited = -1;
        while (!this.closed) {
            // until the download is done, its bytes are in the part file beside the movie's
            boolean complete = this.video.isAvailable();
            File path = complete ? this.video.file : new File(this.video.file.getPath() + ConnectionFactory.PART_SUFFIX);
            long length = path.length();
            if (position < length) {
                int count = read(path, position, buffer, offset, (int) Math.min(size, length - position));
                if (this.stalled) {
                    this.stalled = false;
                    notifyListener(false);
                }
                return count;
            }
            if (complete || size == 0) {
                return -1;
            }
            if (waited < 0 && !this.stalled) {
                this.stalled = true;
                notifyListener(true);
            } else if (waited > this.stallTimeoutMs) {
                this.timedOut = true;
                throw new IOException("no movie data at " + position + " within " + this.stallTimeoutMs + " ms");
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            waited = Math.max(waited, 0) + POLL_INTERVAL_MS;
        }
        throw new IOException("closed");
    }

    private synchronized int read(File path, long position, byte[] buffer, int offset, int count)
            throws IOException {
        if (this.file == null) {
            this.file = new RandomAccessFile(path, "r");
        }
        this.file.seek(position);
        return this.file.read(buffer, offset, count);
    }

    public synchronized void close() {
        this.closed = true;
        if (this.file != null) {
            try {
                this.file.close();
            } catch (IOException e) {
                this.logger.logThrowable(e);
            }
            this.file = null;
        }
    }

    private void notifyListener(final boolean stalled) {
        this.logger.debug(TAG, stalled ? "waiting for movie data" : "movie data arrived");
        final MoviePlayer.Listener listener = this.listener;
        final MoviePlayer player = this.player;
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (stalled) {
                    listener.onMovieBuffering(player);
                } else {
                    listener.onMovieRendered(player);
                }
            }
        });
    }
}
