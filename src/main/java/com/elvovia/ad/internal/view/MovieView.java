package com.elvovia.ad.internal.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.elvovia.ad.internal.movie.MovieDataSource;
import com.elvovia.ad.internal.movie.MoviePlayer;

/**
 * The view a movie is drawn on: a TextureView or a SurfaceView placed in the ad's container. It
 * hands its surface to the player, and asks its owner to check playback again when the surface
 * comes or goes.
 */
public class MovieView implements TextureView.SurfaceTextureListener, SurfaceHolder.Callback {

    // The owner of the movie, asked to start, pause or resume by what is on screen.
    public interface Callback {
        void updatePlayback();
    }

    public final Context context;
    public final Callback callback;
    public final View owner;
    public final ContainerView container;
    public final MovieDataSource dataSource;
    public final View view;

    public MoviePlayer player;
    public Surface surface;

    // The ad's own options win over the SDK's config when it has them; owner is the ad view.
    public MovieView(Context context, Callback callback, View owner, ContainerView container,
            MovieViewConfig config, MovieViewConfig options, MovieDataSource dataSource) {
        this.context = context;
        this.callback = callback;
        this.owner = owner;
        this.container = container;
        this.dataSource = dataSource;

        MovieViewConfig viewConfig = options != null ? options : config;
        if (viewConfig == null || viewConfig.useTextureView) {
            TextureView textureView = new TextureView(context);
            textureView.setSurfaceTextureListener(this);
            this.view = textureView;
        } else {
            SurfaceView surfaceView = new SurfaceView(context);
            surfaceView.getHolder().addCallback(this);
            this.view = surfaceView;
        }
        container.addView(this.view);
    }

    // Called by the player that draws on this view.
    public void setPlayer(MoviePlayer player) {
        this.player = player;
        if (this.surface != null) {
            player.setSurface(this.surface);
        }
    }

    public void onSurfaceChanged(Surface surface) {
        this.surface = surface;
        if (this.player != null) {
            this.player.setSurface(surface);
        }
        this.callback.updatePlayback();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        onSurfaceChanged(new Surface(surfaceTexture));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Surface old = this.surface;
        onSurfaceChanged(null);
        if (old != null) {
            old.release();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        onSurfaceChanged(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        onSurfaceChanged(null);
    }
}
