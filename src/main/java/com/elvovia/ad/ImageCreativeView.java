/*
 * Displays a static image ad in the base view's container. The first onVisible call builds one
 * bitmap callback that, once the view cache delivers the image, adds an ImageView and reports
 * readiness, or forwards a load error; every onVisible call asks the cache to load the ad's image
 * URL with that callback. Playback members are no-ops that report zero or false, and
 * updatePlayback only reports the visible ratio.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.cache.ViewCache;
import com.elvovia.ad.internal.context.LoadedAd;

// Shows the ad image in the container once it is loaded from the cache.
public class ImageCreativeView extends BaseAdView {

    public final AdLifecycleListener callback;
    public final ViewCache cache;

    /**
     * Created lazily on the first onVisible and reused by every later load request.
     */
    public ViewCache.BitmapCallback listener;

    @Nullable public ImageView imageView;

    public ImageCreativeView(Context context, SdkCore core, LoadedAd loadedAd, AdLifecycleListener callback) {
        super(context, loadedAd, null);
        this.callback = callback;
        this.cache = core.viewCache;
    }

    @Override
    public void setProgress(int position) {
    }

    @Override
    public void setAudioEnabled(boolean enabled) {
    }

    @Override
    public int getPlaybackPosition() {
        // An image has no timeline, so position and both durations are zero.
        return 0;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public int getCreativeDuration() {
        return 0;
    }

    @Override
    public boolean isPlaybackCompleted() {
        return false;
    }

    @Override
    public boolean isPlayerActive() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public boolean isAudioEnabled() {
        return false;
    }

    @Override
    public void updatePlayback() {
        double visibleRatio = getVisibleRatio();
        // Reports the current visible ratio with wall-clock time each time the base view asks for
        // a playback update.
        callback.onVisibleRatioChange(System.currentTimeMillis(), visibleRatio);
    }

    @Override
    public void onVisible() {
        // create the load callback only once
        if (this.listener == null) {
            this.listener =
                    new ViewCache.BitmapCallback() {
                        @Override
                        public void onError(AdError e) {
                            // Load failures go to the lifecycle callback with 0 as the second
                            // argument.
                            callback.onError(e, 0);
                        }

                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            imageView = new ImageView(context);
                            imageView.setImageBitmap(bitmap);
                            // The image is added to the container before onReady, so it is already
                            // in place when the callback runs.
                            container.addView(imageView);
                            callback.onReady();
                        }
                    };
        }

        this.cache.load(loadedAd.ad.image.url, listener);
    }

    @Override
    public void clearSuspended() {
    }

    @Override
    public void toggleSuspended() {
    }

    @Override
    public void pausePlayback() {
    }

    @Override
    public void replay() {
    }
}
