package com.elvovia.ad.internal.http.movcache;

import android.os.Handler;
import android.os.HandlerThread;

import com.elvovia.ad.internal.cache.AdSnapshot;
import com.elvovia.ad.internal.cache.AdStateCache;
import com.elvovia.ad.internal.http.connection.ConnectionFactory;
import com.elvovia.ad.internal.storage.LocalFileStorage;

import java.util.HashSet;
import java.util.Set;

/**
 * The cache of the ads' movies: downloads each into the storage's resource file on its own
 * thread, and deletes it once no cached ad has it. SdkCore starts the thread and sets the handler.
 */
public class MovieCache implements AdStateCache.Listener {

    public final LocalFileStorage storage;
    public final ConnectionFactory connectionFactory;
    public final HandlerThread handlerThread;
    public Handler handler;
    // URLs of the movies this cache keeps; used on its thread only
    public final Set<String> movieUrls = new HashSet<>();

    public MovieCache(LocalFileStorage storage, ConnectionFactory connectionFactory) {
        this.storage = storage;
        this.connectionFactory = connectionFactory;
        this.handlerThread = new HandlerThread("com.elvovia.ad.movcache");
    }

    @Override
    public void onCacheUpdated(AdSnapshot snapshot) {
        this.handler.post(new MovieCacheCleanupTask(this, snapshot.inventory.ads));
    }
}
