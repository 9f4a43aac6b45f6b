package com.elvovia.ad.internal.http.auxcache;

import android.os.Handler;
import android.os.HandlerThread;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.ad.MediaResource;
import com.elvovia.ad.internal.cache.CachedResource;
import com.elvovia.ad.internal.http.connection.ConnectionFactory;
import com.elvovia.ad.internal.storage.LocalFileStorage;

import java.io.IOException;

/**
 * The cache of the ads' images and other media items besides the movie: downloads them into the
 * storage's resource files on its own thread. SdkCore starts the thread and sets the handler.
 */
public class AuxiliaryCache {

    public final Logger logger;
    public final LocalFileStorage storage;
    public final ConnectionFactory connectionFactory;
    public final HandlerThread handlerThread;
    public Handler handler;

    public AuxiliaryCache(Logger logger, LocalFileStorage storage, ConnectionFactory connectionFactory) {
        this.logger = logger;
        this.storage = storage;
        this.connectionFactory = connectionFactory;
        this.handlerThread = new HandlerThread("com.elvovia.ad.auxcache");
    }

    /** Downloads the item unless its file is already there; a failed download is logged. */
    public void fetch(MediaResource resource) {
        CachedResource cached = this.storage.getCachedResource(resource);
        if (cached.isAvailable()) {
            return;
        }
        try {
            this.connectionFactory.download(resource.url, cached.file);
        } catch (IOException e) {
            this.logger.error(e);
        }
    }
}
