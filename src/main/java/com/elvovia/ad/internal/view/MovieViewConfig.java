package com.elvovia.ad.internal.view;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How a MovieView draws the movie: on a TextureView (moves and clips with the views around it) or
 * on a SurfaceView. The SDK holds a default; an ad may carry its own as Ad.movieViewOptions.
 */
public class MovieViewConfig {

    public final boolean useTextureView;

    public MovieViewConfig(boolean useTextureView) {
        this.useTextureView = useTextureView;
    }

    public MovieViewConfig(JSONObject json) throws JSONException {
        this.useTextureView = json.getBoolean("useTextureView");
    }
}
