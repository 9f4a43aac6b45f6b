/*
 * Builds and positions the views of one custom layout and keeps them in step with a video view.
 * The order of calls is: construct, then init to supply the video view and listeners, then
 * setLayout, which may be called again to rebuild everything. Each part's position is kept in
 * layout units in placements, and every measure pass turns those units into pixel margins and
 * sizes. The single videoFrame is reused across layouts and moved into whichever layout is built.
 * updateProgress and onMediaStateChanged keep the pause/resume images matched to the playing
 * state.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvovia.ad.internal.CustomLayoutActionListener;
import com.elvovia.ad.internal.ViewLifecycle;
import com.elvovia.ad.internal.ad.MediaResource;
import com.elvovia.ad.internal.ad.custom_layout.ButtonLayout;
import com.elvovia.ad.internal.ad.custom_layout.ButtonType;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayout;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutAction;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutActionType;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutArea;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutScale;
import com.elvovia.ad.internal.ad.custom_layout.ElementLayout;
import com.elvovia.ad.internal.ad.custom_layout.OmidViewType;
import com.elvovia.ad.internal.cache.ViewCache;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.view.ButtonImages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays out an ad's custom layout: the video (in videoFrame) and image elements and buttons, each
 * placed in the layout's units scaled to this view's size. Taps on elements report their action
 * to the action listener; pause/resume buttons toggle the video.
 */
public class ContentLayout extends FrameLayout {
    public final SdkCore sdkCore;
    public final ViewCache viewCache;
    /** Holds the video view while it is attached here; placed where the layout's video element is. */
    public final FrameLayout videoFrame;

    /**
     * videoView, actionListener and touchCallback may be null; every use of them in this class
     * checks for null first.
     */
    public BaseAdView videoView;
    public LoadedAd loadedAd;
    public AdLifecycleListener viewListener;
    public CustomLayoutActionListener actionListener;
    public ViewTouchHandler.Callback touchCallback;
    /** The full-screen pane around this layout, told to rebuild its overlays after a button tap. */
    public ViewLifecycle listener;

    /**
     * Null until setLayout runs; while it is null, onMeasure leaves the children's sizes
     * untouched.
     */
    public CustomLayout currentLayout = null;
    /** The part of the video this layout shows; null shows all of it. */
    public CustomLayoutArea videoCrop = null;
    /**
     * Rebuilt on each setLayout from the layout's ratios, height ratio first.
     */
    public CustomLayoutScale customLayoutScale = null;
    /** Each placed view with its x, y, width and height in layout units. */
    public final Map<View, int[]> placements = new HashMap<>();
    /** Pause/resume buttons: the view shown while playing, and the one shown while paused. */
    public final List<View[]> pauseResumeButtons = new ArrayList<>();

    /**
     * videoFrame is created once here and kept for the life of this view, so the video view it
     * holds survives layout changes.
     */
    public ContentLayout(Context context, SdkCore sdkCore) {
        super(context);
        this.sdkCore = sdkCore;
        this.viewCache = sdkCore.viewCache;
        this.videoFrame = new FrameLayout(context);
    }

    /**
     * Call this before setLayout: addElement and addButton read videoView to apply the video crop
     * and to register views for measurement, and do neither while it is null.
     */
    public void init(BaseAdView videoView, LoadedAd loadedAd, AdLifecycleListener viewListener,
                     CustomLayoutActionListener actionListener, ViewTouchHandler.Callback touchCallback) {
        this.videoView = videoView;
        this.loadedAd = loadedAd;
        this.viewListener = viewListener;
        this.actionListener = actionListener;
        this.touchCallback = touchCallback;
    }

    /**
     * Without existing params, new FrameLayout params are created; otherwise the existing params
     * are changed in place and set again so a new layout pass is requested.
     */
    public void setSize(int width, int height) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            setLayoutParams(new FrameLayout.LayoutParams(width, height));
            return;
        }
        lp.width = width;
        lp.height = height;
        setLayoutParams(lp);
    }

    /** Builds the views of the given layout; the video frame keeps the video view attached to it. */
    public void setLayout(CustomLayout layout) {
        this.currentLayout = layout;
        this.customLayoutScale = new CustomLayoutScale(layout.heightRatio, layout.widthRatio);
        // Old children, placements and pause/resume pairs are all dropped, so calling setLayout
        // again never stacks views from the previous layout.
        removeAllViews();
        this.placements.clear();
        this.pauseResumeButtons.clear();

        // Lower layers are added first, so higher ones draw over them.
        List<Object> parts = new ArrayList<Object>(layout.elements);
        parts.addAll(layout.buttons);
        // Collections.sort is stable, so parts on the same layer keep list order, with elements
        // before buttons. For example, an element on layer 2 and a button on layer 1 give the
        // button first, drawn beneath the element.
        Collections.sort(parts, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return Integer.compare(layerOf(a), layerOf(b));
            }
        });
        for (Object part : parts) {
            if (part instanceof ElementLayout) {
                addElement((ElementLayout) part);
            } else {
                addButton((ButtonLayout) part);
            }
        }
        // Sets the starting visibility of every pause/resume pair built above.
        updateButtons();
    }

    /**
     * Every part must be an ElementLayout or a ButtonLayout; anything that is not an ElementLayout
     * is cast to ButtonLayout.
     */
    static int layerOf(Object part) {
        return part instanceof ElementLayout ? ((ElementLayout) part).layer : ((ButtonLayout) part).layer;
    }

    public final void addElement(final ElementLayout element) {
        final View view;
        if (element.source.isVideo()) {
            view = this.videoFrame;
            // The shared frame is detached from its current parent first, since addView needs a
            // view without one.
            ViewUtils.removeFromParent(view);
            // The crop is stored so AdPresenter.attach can pass it to the video view when the view
            // is moved here later.
            this.videoCrop = element.crop;
            if (this.videoView != null) {
                this.videoView.setCustomLayout(element.crop);
            }
        } else {
            view = this.viewCache.createImageView(getContext(), element.source.image);
            trackView(view, OmidViewType.OTHER);
        }
        // Only elements with an action get a click listener; this holds for the video frame too.
        if (element.action != null) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatch(element.action, v);
                }
            });
        }
        place(view, element.x, element.y, element.width, element.height);
    }

    public final void addButton(final ButtonLayout button) {
        View view;
        if (button.type == ButtonType.PAUSE_RESUME) {
            // A button without its own image falls back to the built-in pause or play bitmap.
            final View playing = imageOf(button.image, ButtonImages.largePause);
            final View paused = imageOf(button.pausedImage, ButtonImages.largePlay);
            FrameLayout frame = new FrameLayout(getContext());
            frame.addView(playing, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            frame.addView(paused, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // The first view of each pair shows while playing and the second while paused;
            // updateButtons relies on this order.
            this.pauseResumeButtons.add(new View[] {playing, paused});
            frame.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (videoView != null) {
                        videoView.toggleSuspended();
                    }
                    // Asks the surrounding full-screen pane, if any, to rebuild its overlays for
                    // the new state.
                    if (listener != null) {
                        listener.refreshContent();
                    }
                }
            });
            view = frame;
        } else {
            view = imageOf(button.image, ButtonImages.redirect);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every button type other than PAUSE_RESUME reports a plain CLICK with no URL.
                    dispatch(new CustomLayoutAction(CustomLayoutActionType.CLICK, null), v);
                }
            });
        }
        trackView(view, OmidViewType.VIDEO_CONTROLS);
        place(view, button.x, button.y, button.width, button.height);
    }

    public final View imageOf(MediaResource image, Bitmap placeholder) {
        if (image != null) {
            return this.viewCache.createImageView(getContext(), image);
        }
        ImageView view = new ImageView(getContext());
        view.setImageBitmap(placeholder);
        return view;
    }

    public final void place(View view, int x, int y, int width, int height) {
        this.placements.put(view, new int[] {x, y, width, height});
        // The child starts at zero size; onMeasure sets its real margins and size from the
        // placements entry stored here.
        addView(view, new LayoutParams(0, 0));
    }

    public final void trackView(View view, OmidViewType type) {
        if (this.videoView != null) {
            this.videoView.trackViewForMeasurement(view, type);
        }
    }

    /** Reports the action at the video's position, unless the touch callback declines it. */
    public final void dispatch(CustomLayoutAction action, View view) {
        try {
            // The touch callback can veto an action; when it does, neither the listener nor
            // onHandled is called.
            if (this.touchCallback != null && !this.touchCallback.shouldHandle(action)) {
                return;
            }
            // Without a video view the action is reported at position 0.
            int position = this.videoView != null ? this.videoView.getPlaybackPosition() : 0;
            if (this.actionListener != null) {
                this.actionListener.onAction(action, position);
            }
            if (this.touchCallback != null) {
                this.touchCallback.onHandled(view, action);
            }
        } catch (Throwable t) {
            // Any throwable from the callbacks is logged here, so it does not propagate out of the
            // click handler.
            ErrorLogger.log(t);
        }
    }

    /** Shows each pause/resume button's image for the video's current state. */
    public final void updateButtons() {
        // For example, while the video plays each pair shows its pause image and hides its play
        // image; with no video view both pairs show the play image.
        boolean playing = this.videoView != null && this.videoView.isPlaying();
        for (View[] pair : this.pauseResumeButtons) {
            pair[0].setVisibility(playing ? VISIBLE : INVISIBLE);
            pair[1].setVisibility(playing ? INVISIBLE : VISIBLE);
        }
    }

    /**
     * The position and duration are not used; each update only refreshes the pause/resume images.
     */
    public void updateProgress(int position, int duration) {
        updateButtons();
    }

    public void onMediaStateChanged() {
        updateButtons();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        CustomLayout layout = this.currentLayout;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (layout != null) {
            // Layout units scale to pixels: x 10 of widthRatio 100 in a 500px view is 50px.
            for (Map.Entry<View, int[]> e : this.placements.entrySet()) {
                int[] placement = e.getValue();
                LayoutParams lp = (LayoutParams) e.getKey().getLayoutParams();
                // Multiplication comes before division and the result rounds down. For example, a
                // width of 33 units with a widthRatio of 100 in a 500px view gives 165px.
                lp.leftMargin = placement[0] * width / layout.widthRatio;
                lp.topMargin = placement[1] * height / layout.heightRatio;
                lp.width = placement[2] * width / layout.widthRatio;
                lp.height = placement[3] * height / layout.heightRatio;
            }
        }
        // The margins and sizes are written straight into the children's params just before the
        // superclass measures the children, so this same pass uses them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
