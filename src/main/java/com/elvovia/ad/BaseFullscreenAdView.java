/*
 * Shows a full-screen ad as three layers: an optional background image, a content layout that
 * keeps its aspect ratio and is centred, and overlay controls on top (close and pause buttons, a
 * play/pause end card and a progress bar). LayoutConfig turns one of four ad models into one set
 * of options, with a portrait and a landscape layout. show() attaches everything once. onMeasure()
 * then picks the layout and image that fit the current shape and calls setUpContent(), which
 * rebuilds the overlays recorded in viewTriggers. Taps go to handleClick() and the buttons call
 * the FullScreenAdController, while updateProgress() keeps the progress bar and end card in step
 * with playback.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.elvovia.ad.internal.AdContext;
import com.elvovia.ad.internal.CustomLayoutActionListener;
import com.elvovia.ad.internal.Orientation;
import com.elvovia.ad.internal.SizeChangeListener;
import com.elvovia.ad.internal.ViewLifecycle;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.MediaResource;
import com.elvovia.ad.internal.ad.AdSize;
import com.elvovia.ad.internal.ad.custom_layout.ButtonLayout;
import com.elvovia.ad.internal.ad.custom_layout.ButtonType;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayout;
import com.elvovia.ad.internal.ad.custom_layout.ElementConfig;
import com.elvovia.ad.internal.ad.custom_layout.ElementLayout;
import com.elvovia.ad.internal.ad.custom_layout.ElementSource;
import com.elvovia.ad.internal.ad.fullscreen.CloseButtonInfo;
import com.elvovia.ad.internal.ad.fullscreen.ControlMode;
import com.elvovia.ad.internal.ad.fullscreen.EndCardInfo;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenAd;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenOrientation;
import com.elvovia.ad.internal.ad.fullscreen.PauseButtonInfo;
import com.elvovia.ad.internal.ad.fullscreen.Position;
import com.elvovia.ad.internal.ad.fullscreen.SizeRatios;
import com.elvovia.ad.internal.ad.fullscreen.TapAction;
import com.elvovia.ad.internal.ad.fullscreen.ViewStyle;
import com.elvovia.ad.internal.ad.fullscreen.VisibilityMode;
import com.elvovia.ad.internal.ad.fullscreen.PlayableFullscreenAd;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenAdWithOverlay;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenAdWithCustomLayout;
import com.elvovia.ad.internal.cache.ViewCache;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Full-screen ad view. Contents are kept in a child container, with overlay controls added
 * around it. */
public class BaseFullscreenAdView extends FrameLayout implements SizeChangeListener, ViewLifecycle {

    public final LayoutConfig layoutConfig;
    public final ContentLayout contentLayout;
    public final AdContext layoutContext;
    public final Activity activity;
    public final BaseAdView adModel;

    public final FullScreenAdController playbackController;
    public final LoadedAd loadedAd;
    /**
     * Starts as an empty ImageView. show() replaces it with a cached image view when a background
     * image fits, and onMeasure() sets its bitmap.
     */
    public ImageView backgroundImage;
    public final AdPresenter adLayout;
    public AdLifecycleListener viewListener;
    public CustomLayoutActionListener eventListener;
    public final ViewTouchHandler.Callback touchCallback;
    public final ViewCache imageCache;
    /**
     * Holds every overlay view added through addOverlayView(), attached or not, with its
     * visibility mode. handleClick() reads it to toggle the on-tap overlays, and setUpContent()
     * empties it before rebuilding.
     */
    public final Map<View, VisibilityMode> viewTriggers = new HashMap<>();
    /** The slider that show the playback progress and timestamp. */
    public PlayerControlView seekBarView = null;

    /** for overlay element, play/pause */
    public FrameLayout overlayContainer = null;
    /** Overlay element shown while adViewManager.isPaused() is true */
    public View playingOverlay;
    /** Overlay element shown while adViewManager.isPaused() is false */
    public View pausedOverlay;

    /**
     * The last measure specs seen by onMeasure(). Both start at 0, and while the specs stay the
     * same the layout, background and overlays are not rebuilt.
     */
    public int measuredWidthSpec;
    public int measuredHeightSpec;
    /**
     * Shared match-parent params, used when updatePlayOverlay() puts an overlay image into
     * overlayContainer.
     */
    public final LayoutParams fullSizeParams = new LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * Options read from one of four fullscreen ad models, so the view acts the same whichever
     * model it came from. The landscape layout and image fall back to the portrait ones, so
     * landscape is null only when portrait is null too.
     */
    public static class LayoutConfig {
        public final FullscreenOrientation orientation;
        public final Boolean autoPlay;
        public final Boolean allowSkip;
        public final TapAction tapAction;
        public final ViewStyle seekConfig;
        public final CloseButtonInfo closeButtonInfo;
        public final PauseButtonInfo pauseButtonInfo;
        public final EndCardInfo endCardInfo;
        public final FullscreenConfig progressBarInfo;
        public final CustomLayout portraitLayout;
        public final CustomLayout landscapeLayout;
        public final MediaResource portraitImage; // may be null
        public final MediaResource landscapeImage; // may be null

        /**
         * Builds a layout for models that have none of their own: one element the size of the ad,
         * plus one button of the same size for PAUSE_RESUME or REDIRECT. For example, a 320x480 ad
         * with PAUSE_RESUME gives a 320x480 layout that holds one element and one pause/resume
         * button, both 320x480.
         */
        public final CustomLayout buildLayout(ControlMode controlMode, Ad ad) {
            AdSize size = ad.size;
            int width = size.width;
            int height = size.height;
            // a single element covers the whole ad area.
            List<ButtonLayout> buttons = new ArrayList<>();
            // Modes NONE and DISPLAY_ELEMENTS get no button. The others make a pause/resume or a
            // redirect button.
            if (controlMode != ControlMode.NONE && controlMode != ControlMode.DISPLAY_ELEMENTS) {
                ButtonType type = null;
                switch (controlMode) {
                    case PAUSE_RESUME:
                        type = ButtonType.PAUSE_RESUME;
                        break;
                    case REDIRECT:
                        type = ButtonType.REDIRECT;
                        break;
                }
                buttons.add(new ButtonLayout(type, 0,
                        0, 1, width, height, null, null));
            }
            List<ElementLayout> elements = new ArrayList<>();
            ElementSource source = ElementSource.create(
                    new ElementConfig(null));
            elements.add(new ElementLayout(source, 0,
                    0, 1, width, height, null, null));
            return new CustomLayout(width, height, elements, buttons);
        }

        /**
         * Used for plain fullscreen ads. The layout comes from buildLayout() with the ad's size
         * and serves both orientations, and there is no end card or background image.
         */
        public LayoutConfig(FullscreenAd fullscreenAd, Ad ad) {
            orientation = fullscreenAd.orientation;
            autoPlay = fullscreenAd.autoPlay;
            allowSkip = fullscreenAd.allowSkip;
            ControlMode controlMode = fullscreenAd.controlMode;
            tapAction = fullscreenAd.tapAction;
            seekConfig = fullscreenAd.seekConfig;
            closeButtonInfo = fullscreenAd.closeButtonInfo;
            pauseButtonInfo = fullscreenAd.pauseButtonInfo;
            endCardInfo = null;
            progressBarInfo = fullscreenAd.progressBarInfo;
            portraitLayout = buildLayout(controlMode, ad);
            landscapeLayout = portraitLayout;
            portraitImage = null;
            landscapeImage = null;
        }

        /**
         * Same as the constructor above, for playable ads.
         */
        public LayoutConfig(PlayableFullscreenAd playableFullscreenAd, Ad ad) {
            orientation = playableFullscreenAd.orientation;
            autoPlay = playableFullscreenAd.autoPlay;
            allowSkip = playableFullscreenAd.allowSkip;
            ControlMode controlMode = playableFullscreenAd.controlMode;
            tapAction = playableFullscreenAd.tapAction;
            seekConfig = playableFullscreenAd.seekConfig;
            closeButtonInfo = playableFullscreenAd.closeButtonInfo;
            pauseButtonInfo = playableFullscreenAd.pauseButtonInfo;
            endCardInfo = null;
            progressBarInfo = playableFullscreenAd.progressBarInfo;
            portraitLayout = buildLayout(controlMode, ad);
            landscapeLayout = portraitLayout;
            portraitImage = null;
            landscapeImage = null;
        }

        /**
         * Used for ads with an overlay. Of the four constructors, only this one keeps endCardInfo,
         * so only these ads get the play/pause overlay container in setUpContent().
         */
        public LayoutConfig(FullscreenAdWithOverlay fullscreenAdWithOverlay) {
            orientation = fullscreenAdWithOverlay.orientation;
            autoPlay = fullscreenAdWithOverlay.autoPlay;
            allowSkip = fullscreenAdWithOverlay.allowSkip;
            tapAction = fullscreenAdWithOverlay.tapAction;
            seekConfig = fullscreenAdWithOverlay.seekConfig;
            closeButtonInfo = fullscreenAdWithOverlay.closeButtonInfo;
            pauseButtonInfo = fullscreenAdWithOverlay.pauseButtonInfo;
            endCardInfo = fullscreenAdWithOverlay.endCardInfo;
            progressBarInfo = fullscreenAdWithOverlay.progressBarInfo;
            portraitLayout = fullscreenAdWithOverlay.portraitLayout;
            landscapeLayout = fullscreenAdWithOverlay.landscapeLayout != null ?
                    fullscreenAdWithOverlay.landscapeLayout : portraitLayout;
            portraitImage = fullscreenAdWithOverlay.portraitImage;
            landscapeImage = fullscreenAdWithOverlay.landscapeImage != null ?
                    fullscreenAdWithOverlay.landscapeImage : portraitImage;
        }

        /**
         * Takes the layouts and images given by the ad itself, with no end card.
         */
        public LayoutConfig(FullscreenAdWithCustomLayout fullscreenAdWithCustomLayout) {
            orientation = fullscreenAdWithCustomLayout.orientation;
            autoPlay = fullscreenAdWithCustomLayout.autoPlay;
            allowSkip = fullscreenAdWithCustomLayout.allowSkip;
            tapAction = fullscreenAdWithCustomLayout.tapAction;
            seekConfig = fullscreenAdWithCustomLayout.seekConfig;
            closeButtonInfo = fullscreenAdWithCustomLayout.closeButtonInfo;
            pauseButtonInfo = fullscreenAdWithCustomLayout.pauseButtonInfo;
            endCardInfo = null;
            progressBarInfo = fullscreenAdWithCustomLayout.progressBarInfo;
            portraitLayout = fullscreenAdWithCustomLayout.portraitLayout;
            landscapeLayout = fullscreenAdWithCustomLayout.landscapeLayout != null ?
                    fullscreenAdWithCustomLayout.landscapeLayout : portraitLayout;
            portraitImage = fullscreenAdWithCustomLayout.portraitImage;
            landscapeImage = fullscreenAdWithCustomLayout.landscapeImage != null ?
                    fullscreenAdWithCustomLayout.landscapeImage : portraitImage;
        }
    }

    /**
     * Only stores references and creates the content layout and an empty background image. Nothing
     * is attached to the view until show() runs.
     */
    public BaseFullscreenAdView(Activity activity, SdkCore sdkCore, BaseAdView adModel,
                         LoadedAd loadedAd, FullScreenAdController playbackController,
                         LayoutConfig layoutConfig, AdPresenter outerLayout,
                         AdLifecycleListener viewListener, CustomLayoutActionListener eventListener,
                         ViewTouchHandler.Callback touchCallback) {
        super(activity);
        this.activity = activity;
        this.adModel = adModel;
        this.loadedAd = loadedAd;
        this.playbackController = playbackController;
        this.layoutConfig = layoutConfig;
        this.layoutContext = sdkCore.adContext;
        this.adLayout = outerLayout;
        this.viewListener = viewListener;
        this.eventListener = eventListener;
        this.contentLayout = new ContentLayout(activity, sdkCore);
        this.backgroundImage = new ImageView(activity);
        this.touchCallback = touchCallback;
        this.imageCache = sdkCore.viewCache;
    }

    @Override
    public void updateSize(int newWidth, int newHeight) {
        // Size changes reported to this view are passed on to the content layout.
        contentLayout.setSize(newWidth, newHeight);
    }

    /** The overlay might be temporary, depending on the trigger-event for this overlay. */
    public void addOverlayView(View view, LayoutParams layoutParams, VisibilityMode visibility) {
        // The view is recorded before the switch, so a view that is not attached now can still be
        // shown by a later tap toggle, or removed by setUpContent().
        viewTriggers.put(view, visibility);
        view.setLayoutParams(layoutParams);
        // ALWAYS attaches at once. ON_TAP attaches only when the seek style is enabled, and
        // fades out after hideDelay when one is set; otherwise it is only recorded and
        // waits for a tap to show it.
        switch (visibility) {
            case ALWAYS:
                addView(view);
                break;
            case ON_TAP:
                if (layoutConfig.seekConfig != null &&
                        layoutConfig.seekConfig.enabled) {
                    addView(view);
                    if (layoutConfig.seekConfig.hideDelay != null) {
                        ViewUtils.fadeOutView(view, layoutConfig.seekConfig.hideDelay);
                    }
                }
                break;
        }
    }

    public void addPositionedView(View view, SizeRatios sizeRatios, Position position,
                                  VisibilityMode visibility) {
        // The size is computed from the screen width and orientation as last refreshed by
        // layoutContext.update(), not from this view's own size.
        Orientation orientation = layoutContext.getOrientation();
        int availSize = layoutContext.getScreenWidth();
        LayoutParams layoutParams = ViewUtils.createLayoutParams(orientation, sizeRatios,
                availSize);
        ViewUtils.applyGravity(layoutParams, position);
        addOverlayView(view, layoutParams, visibility);
    }

    /**
     * Only the content layout's children are removed. Overlays added to this view stay until
     * setUpContent() or clearViewTriggers() removes them.
     */
    public void clear() {
        // remove the view hierarchy that we added inside the contentLayout.
        contentLayout.removeAllViews();
    }

    /** @return The requested screen orientation that fits the configured orientation and the
     * current display rotation. */
    public int getOrientation() {
        int rotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        // For example, PORTRAIT gives REVERSE_PORTRAIT with the display at ROTATION_180 and
        // PORTRAIT at any other rotation. LANDSCAPE works the same way with ROTATION_270. Any
        // other orientation value leaves the choice to the system.
        switch (layoutConfig.orientation) {
            case FOLLOW_DEVICE:
                // follow the current rotation
                if (rotation == Surface.ROTATION_0) {
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                if (rotation == Surface.ROTATION_90) {
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                if (rotation == Surface.ROTATION_180) {
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                if (rotation == Surface.ROTATION_270) {
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                // Fallback for a rotation value outside the four constants.
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case LANDSCAPE:
                return rotation == Surface.ROTATION_270
                        ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case PORTRAIT:
                return rotation == Surface.ROTATION_180
                        ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    public void handleClick() {
        // With no tap action, taps do nothing. NONE also passes through
        // without effect.
        if (layoutConfig.tapAction == null) {
            return;
        }
        switch (layoutConfig.tapAction) {
            case PAUSE_RESUME:
                // This is the same toggle that the pause button and the end-card container use.
                playbackController.playbackController.toggleSuspended();
                break;
            case CLICK:
                // Reports completion to the controller with the configured allowSkip flag.
                playbackController.onCompleted(layoutConfig.allowSkip);
                break;
            case TOGGLE_OVERLAYS: {
                // if no "on-tap" element is currently shown, show the elements again;
                // otherwise hide the shown "on-tap" elements.
                boolean shouldShow = true;
                ViewStyle seekConfig = layoutConfig.seekConfig;
                // A view counts as shown when it has a parent, and one attached on-tap view is
                // enough to choose hiding. For example, with two ON_TAP views of which one is
                // attached, both are faded out with a delay of 0.
                for (Map.Entry<View, VisibilityMode> e : viewTriggers.entrySet()) {
                    View v = e.getKey();
                    VisibilityMode trigger = e.getValue();
                    if (trigger == VisibilityMode.ON_TAP && v.getParent() != null) {
                        shouldShow = false;
                        break;
                    }
                }
                if (shouldShow) {
                    // Showing goes through every recorded view, not only the on-tap ones, and
                    // leaves each case to showElement() with the seek style.
                    for (View v : viewTriggers.keySet()) {
                        ViewUtils.showElement(viewTriggers, v, this, seekConfig);
                    }
                } else {
                    for (Map.Entry<View, VisibilityMode> e : viewTriggers.entrySet()) {
                        View v = e.getKey();
                        VisibilityMode trigger = e.getValue();
                        if (trigger == VisibilityMode.ON_TAP) {
                            ViewUtils.fadeOutView(v, 0);
                        }
                    }
                }
            }
            break;
        }
    }

    /** Attach the content layout and the background image, then set up the overlays. */
    public void show() {
        // The order matters. The listener and init come before attach. The background is added
        // before the content layout, so it is drawn beneath it. setUpContent() runs last, so its
        // overlays sit above both.
        ContentLayout currentContentLayout = contentLayout;
        currentContentLayout.listener = this;
        // autoPlay is unboxed here, so it must not be null. When it is false, the content layout
        // gets no touch callback.
        currentContentLayout.init(adModel, loadedAd, viewListener, eventListener,
                layoutConfig.autoPlay ? touchCallback : null);
        adLayout.attach(contentLayout);
        // Before the first layout both sizes are 0, so the portrait image is chosen; onMeasure()
        // shows the one that fits the area.
        MediaResource bgImage = getWidth() > getHeight() ? layoutConfig.landscapeImage : layoutConfig.portraitImage;
        if (bgImage != null) {
            backgroundImage = imageCache.createImageView(activity, bgImage);
            final LayoutParams fullSizeParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
            addView(backgroundImage, fullSizeParams);
            backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // The content layout starts at 0x0 until onMeasure() gives it its fitted size.
        LayoutParams layoutParams = new LayoutParams(0,
                0, Gravity.CENTER);
        addView(contentLayout, layoutParams);
        setUpContent();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // Only a change of spec triggers the refit and the overlay rebuild, so repeated
            // measure passes with the same specs do not recreate the controls.
            if (measuredWidthSpec != widthMeasureSpec || measuredHeightSpec != heightMeasureSpec) {
                measuredWidthSpec = widthMeasureSpec;
                measuredHeightSpec = heightMeasureSpec;
                int availWidth = MeasureSpec.getSize(widthMeasureSpec);
                int availHeight = MeasureSpec.getSize(heightMeasureSpec);
                final CustomLayout currentLayout = contentLayout.currentLayout;
                CustomLayout desiredLayout = availWidth > availHeight ?
                        layoutConfig.landscapeLayout : layoutConfig.portraitLayout;
                // setLayout() is called only when the shape needs the other layout, or when no
                // layout is set yet.
                if (currentLayout != desiredLayout) {
                    contentLayout.setLayout(desiredLayout);
                }
                MediaResource bgImage = availWidth > availHeight ? layoutConfig.landscapeImage : layoutConfig.portraitImage;
                if (bgImage != null) {
                    // The bitmap is decoded again from the cached resource each time the spec
                    // changes.
                    backgroundImage.setImageBitmap(imageCache.decode(imageCache.storage.getCachedResource(bgImage)));
                }
                // fit the content layout into the available area, keeping its aspect ratio.
                final CustomLayout appliedLayout = contentLayout.currentLayout;
                final int targetWidth;
                final int targetHeight;
                FrameLayout.LayoutParams lp;
                // With no layout applied, the content layout gets 0x0.
                if (appliedLayout == null) {
                    lp = new FrameLayout.LayoutParams(0, 0);
                } else {
                    // The content is limited by width when the area is relatively taller than the
                    // layout. For example, a 1080x1920 area with ratios 16:9 gives 9720 < 30720,
                    // so the result is 1080x607 (1080*9/16, rounded down). A 1920x1080 area with
                    // 9:16 gives 30720, which is not less than 9720, so the result is 607x1080.
                    if (availWidth * appliedLayout.heightRatio < availHeight * appliedLayout.widthRatio) {
                        targetWidth = availWidth;
                        targetHeight = availWidth * appliedLayout.heightRatio / appliedLayout.widthRatio;
                        lp = new FrameLayout.LayoutParams(targetWidth, targetHeight, Gravity.CENTER);
                    } else {
                        targetHeight = availHeight;
                        targetWidth = availHeight * appliedLayout.widthRatio / appliedLayout.heightRatio;
                        lp = new FrameLayout.LayoutParams(targetWidth, targetHeight, Gravity.CENTER);
                    }
                }
                contentLayout.setLayoutParams(lp);
                // The overlays are rebuilt because their sizes depend on the screen facts that may
                // have changed with the spec.
                setUpContent();
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** Removes the overlay views. */
    public void clearViewTriggers() {
        // The overlays are detached, and removeViews() drops their entries from viewTriggers.
        ViewUtils.removeViews(viewTriggers.keySet());
    }

    /**
     * Rebuilds the overlays from layoutConfig without waiting for a new measure pass.
     */
    public void refreshContent() {
        setUpContent();
    }

    public void setUpContent() {
        // The screen facts are refreshed once for this rebuild, so the overlays, and a subclass's
        // views, are sized for a rotation not yet seen.
        layoutContext.update();
        // Every overlay recorded earlier is removed first, so each call rebuilds the set instead
        // of adding copies. removeViews() empties the key set, and so the map, as well.
        ViewUtils.removeViews(viewTriggers.keySet());
        // The click listener is set again on each rebuild. Errors from handleClick() are logged,
        // so a tap never throws into the view system.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    handleClick();
                } catch (Throwable e) {
                    ErrorLogger.log(e);
                }
            }
        });
        // Each button is added only when its element yields a view. A null view skips the button.
        if (layoutConfig.closeButtonInfo != null) {
            final View v = ViewUtils.createFullscreenView(activity, imageCache,
                    layoutConfig.closeButtonInfo.element);
            if (v != null) {
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Closing goes through the controller. Errors are logged rather than
                            // thrown from the click.
                            playbackController.close();
                        } catch (Throwable e) {
                            ErrorLogger.log(e);
                        }
                    }
                });
                addPositionedView(v, layoutConfig.closeButtonInfo.sizeRatios, layoutConfig.closeButtonInfo.position,
                        layoutConfig.closeButtonInfo.visibility);
            }
        }
        if (layoutConfig.pauseButtonInfo != null) {
            final View v = ViewUtils.createFullscreenView(activity, imageCache,
                    layoutConfig.pauseButtonInfo.element);
            if (v != null) {
                // A tap on this button pauses or resumes, the same as tap action PAUSE_RESUME.
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            playbackController.playbackController.toggleSuspended();
                        } catch (Throwable e) {
                            ErrorLogger.log(e);
                        }
                    }
                });
                addPositionedView(v, layoutConfig.pauseButtonInfo.sizeRatios, layoutConfig.pauseButtonInfo.position,
                        layoutConfig.pauseButtonInfo.visibility);
            }
        }
        if (layoutConfig.endCardInfo != null) {
            // Both overlay views and the container are created anew on each rebuild, so
            // updatePlayOverlay() fills the container before it is positioned.
            playingOverlay = ViewUtils.createFullscreenView(activity, imageCache,
                    layoutConfig.endCardInfo.playingElement);
            pausedOverlay = ViewUtils.createFullscreenView(activity, imageCache,
                    layoutConfig.endCardInfo.pausedElement);
            overlayContainer = new FrameLayout(activity);
            updatePlayOverlay();
            overlayContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        playbackController.playbackController.toggleSuspended();
                    } catch (Throwable e) {
                        ErrorLogger.log(e);
                    }
                }
            });
            addPositionedView(overlayContainer, layoutConfig.endCardInfo.sizeRatios, layoutConfig.endCardInfo.position,
                    layoutConfig.endCardInfo.visibility);
        }
        FullscreenConfig progressBarInfo = layoutConfig.progressBarInfo;
        if (progressBarInfo != null) {
            // A new progress bar replaces the old one on each rebuild. The old one was removed
            // together with the other recorded overlays.
            seekBarView = new PlayerControlView(activity,
                    playbackController,
                    layoutContext, progressBarInfo, new PlayerControlView.SeekListener() {
                @Override
                public void onSeekFinished(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // A user seek first dismisses a secondary view and resumes a suspended
                        // video view when playback has stopped, and only then seeks.
                        if (playbackController.hasSecondaryView()) {
                            playbackController.dismissView();
                        }
                        if (!playbackController.playbackController.isPlaying()) {
                            BaseAdView v = playbackController.adViewManager.videoViewRef.get();
                            if (v != null) {
                                v.clearSuspended();
                            }
                        }
                        // The target position is duration * progress / max. For example, a 30000
                        // ms ad with progress 500 of 1000 seeks to 15000 ms.
                        playbackController.seekTo(playbackController.playbackController.getCreativeDuration() *
                                progress /
                                seekBar.getMax());
                    }
                    // This runs at the end of every drag, a seek or not, so the bar is shown again
                    // after a touch.
                    ViewUtils.showElement(viewTriggers, seekBarView, BaseFullscreenAdView.this, layoutConfig.seekConfig);
                }
            });
            // The bar is placed at the bottom centre, sized by its own ratios, with the visibility
            // from progressBarInfo.
            addPositionedView(seekBarView, seekBarView.sizeRatios, Position.BOTTOM_CENTER, layoutConfig.progressBarInfo.visibility);
        }
    }

    /** Show proper overlay image depending on the playing/paused state. */
    public final void updatePlayOverlay() {
        // Only ads built with an end card have a container to fill.
        if (overlayContainer == null || layoutConfig.endCardInfo == null) {
            return;
        }
        // When playback is not running, playingOverlay is shown and pausedOverlay is removed.
        // While it runs, the reverse happens.
        if (!playbackController.playbackController.isPlaying()) {
            ViewUtils.removeFromParent(pausedOverlay);
            // The parent check keeps a view from being added twice, which Android rejects because
            // a view can have only one parent.
            if (playingOverlay != null && playingOverlay.getParent() == null) {
                overlayContainer.addView(playingOverlay, fullSizeParams);
            }
            return;
        }
        ViewUtils.removeFromParent(playingOverlay);
        if (pausedOverlay != null && pausedOverlay.getParent() == null) {
            overlayContainer.addView(pausedOverlay, fullSizeParams);
        }
    }

    public void updateProgress(int positionMs) {
        if (seekBarView != null) {
            // Progress is not moved while the user drags, so the drag position is not overwritten.
            if (!seekBarView.seeking) {
                SeekBar seekBar = seekBarView.seekBar;
                // The position maps to progress as max * positionMs / duration. For example, max
                // 1000, duration 30000 ms and position 15000 ms give 500.
                seekBar.setProgress(seekBar.getMax() * positionMs / seekBarView.duration);
            }
            PlayerControlView controlView = seekBarView;
            // The label and button images update even during a user drag.
            controlView.positionText.setText(controlView.formatTime(positionMs));
            // refresh the button images (play/pause, sound) for the current state
            for (Pair<Object, ImageView> button : controlView.buttonViews) {
                Bitmap bitmap = controlView.getBitmap(button.first);
                if (bitmap != null) {
                    button.second.setImageBitmap(bitmap);
                }
            }
        }
        // Called on each progress update, so the end card is brought in line with the playing
        // state every time.
        updatePlayOverlay();
    }
}
