package com.elvovia.ad.internal.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.MediaResource;
import com.elvovia.ad.internal.storage.LocalFileStorage;

/**
 * Makes the views of cached images. Decoded bitmaps are kept in memory by file path, so an image
 * shown again is not decoded again. load() decodes on the storage's I/O threads and calls back on
 * the main thread.
 */
public class ViewCache {

    // What load() reports, on the main thread.
    public interface BitmapCallback {
        void onError(AdError e);

        void onLoaded(Bitmap bitmap);
    }

    private static final String TAG = ViewCache.class.getName();

    public final Logger logger;
    public final LocalFileStorage storage;
    public final Handler mainHandler;

    // Decoded images by file path, bounded by their size in bytes.
    public final LruCache<String, Bitmap> bitmaps =
            new LruCache<String, Bitmap>(8 * 1024 * 1024) {
                @Override
                protected int sizeOf(String path, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    public ViewCache(Logger logger, LocalFileStorage storage) {
        this.logger = logger;
        this.storage = storage;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    // An ImageView of the item's cached image; it stays empty when the image is not cached.
    public ImageView createImageView(Context context, MediaResource item) {
        ImageView imageView = new ImageView(context);
        Bitmap bitmap = decode(this.storage.getCachedResource(item.url));
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        return imageView;
    }

    public View createView(Context context, MediaResource item) {
        return createImageView(context, item);
    }

    // Decodes the cached image of imageUrl on an I/O thread.
    public void load(final String imageUrl, final BitmapCallback callback) {
        new Handler(this.storage.ioHandler.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(ViewCache.this.storage.getCachedResource(imageUrl));
                ViewCache.this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap == null) {
                            callback.onError(new AdError(ErrorCode.IMAGE_LOAD_FAILED, null));
                        } else {
                            callback.onLoaded(bitmap);
                        }
                    }
                });
            }
        });
    }

    // The decoded image, or null when the resource is not cached or is not an image.
    public Bitmap decode(CachedResource resource) {
        if (resource == null || !resource.isAvailable()) {
            return null;
        }
        String path = resource.getLocalPath();
        Bitmap bitmap = this.bitmaps.get(path);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                this.logger.logError(TAG, "cannot decode " + path);
                return null;
            }
            this.bitmaps.put(path, bitmap);
        }
        return bitmap;
    }
}
