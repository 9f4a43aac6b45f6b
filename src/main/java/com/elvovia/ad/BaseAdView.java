/*
 * Abstract FrameLayout that hosts an ad creative inside a ContainerView, with createAdView
 * choosing the concrete subclass from the creative type. While the view is attached, a main-looper
 * handler runs updateTask every 200 ms, and a window-focus listener feeds setWindowFocus, so the
 * subclass's updatePlayback sees fresh focus and visibility. onMeasure rebuilds the children's
 * layout params whenever the measure specs change or setCustomLayout marks a new area. In that
 * rebuild, createLayoutParams scales the ad so the chosen area fills the view. getVisibleRatio
 * estimates how much of the container is uncovered by walking up its ancestors and clipping
 * against overlapping siblings drawn above it, skipping any view registered through
 * trackViewForMeasurement.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.LayoutSpec;
import com.elvovia.ad.internal.ad.AdSize;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutArea;
import com.elvovia.ad.internal.ad.custom_layout.OmidViewType;
import com.elvovia.ad.internal.ad.format_config.MeasurementMode;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.omid.OmidSession;
import com.elvovia.ad.internal.util.WeakReferenceSet;
import com.elvovia.ad.internal.view.ContainerView;

import java.lang.ref.WeakReference;
import java.util.Set;

public abstract class BaseAdView extends FrameLayout {

    /**
     * Guards customLayout, layoutDirty, windowFocused and trackedViews; subclasses also use it for
     * their own state.
     */
    public final Object lock = new Object();

    public final Context context;
    public final LoadedAd loadedAd;
    public final Handler handler;
    /**
     * Area of the ad, in ad coordinates, to show scaled to fill the view; null means the whole ad
     * at the measured size.
     */
    public CustomLayoutArea customLayout = null;
    /**
     * Set by setCustomLayout and cleared by onMeasure, so a changed area forces a rebuild even
     * when the measure specs are unchanged.
     */
    public boolean layoutDirty = false;
    /**
     * Starts true; it is changed only through setWindowFocus, and while false getVisibleRatio
     * reports 0.
     */
    public boolean windowFocused = true;

    /** weak references to the views registered through trackViewForMeasurement */
    public final WeakReferenceSet<View> trackedViews;

    public final ContainerView container;
    /**
     * Last measure specs seen by onMeasure, both starting at 0, compared on each pass to skip
     * rebuilding layout params.
     */
    public int lastWidthSpec;
    public int lastHeightSpec;

    public BaseAdView(Context context, LoadedAd loadedAd, LayoutSpec layoutConfig) {
        super(context);
        this.context = context;
        this.loadedAd = loadedAd;
        this.handler = new Handler(Looper.getMainLooper());
        this.trackedViews = new WeakReferenceSet<View>();

        FrameLayout.LayoutParams lp;
        if (layoutConfig == null) {
            this.container = new ContainerView(context, new FrameLayout.LayoutParams(0, 0));
            lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        } else {
            // the container keeps the full content size and is shifted so that the crop frame is shown
            LayoutSpec.Size contentSize = layoutConfig.contentSize;
            FrameLayout.LayoutParams containerLp =
                    new FrameLayout.LayoutParams(contentSize.width, contentSize.height);
            LayoutSpec.Frame cropFrame = layoutConfig.cropFrame;
            // The crop origin is negated into the margins; for example, a crop frame at x=40, y=10
            // gives leftMargin -40 and topMargin -10.
            containerLp.leftMargin = -cropFrame.x;
            containerLp.topMargin = -cropFrame.y;
            containerLp.rightMargin = layoutConfig.contentSize.width - cropFrame.x;
            containerLp.bottomMargin = layoutConfig.contentSize.height - cropFrame.y;
            this.container = new ContainerView(context, containerLp);
            LayoutSpec.Frame viewFrame = layoutConfig.viewFrame;
            // The container's slot in this view is sized to the view frame, while the content size
            // and crop offsets go to the ContainerView constructor.
            lp = new FrameLayout.LayoutParams(viewFrame.width, viewFrame.height);
        }
        addView(this.container, lp);

        // The focus listener exists only on API 18 and above; below that it is null, and it is
        // neither registered nor removed on attach or detach.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasWindowFocus) {
                    BaseAdView.this.setWindowFocus(hasWindowFocus);
                }
            };
        } else {
            this.focusListener = null;
        }
    }

    /**
     * Without a custom layout, the child gets exactly width by height at the origin. With one, the
     * child is enlarged so that the area fills width by height, and negative margins move the
     * area's corner to the origin. For example, an ad of 640x360 with an area at left 160, top 90,
     * size 320x180, in a 300x200 view, gives width 300*640/320=600, height 200*360/180=400,
     * topMargin -90*400/360=-100 and leftMargin -160*600/640=-150.
     */
    public final FrameLayout.LayoutParams createLayoutParams(int width, int height) {
        CustomLayoutArea customLayout = this.customLayout;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(0, 0);
        if (customLayout == null) {
            lp.width = width;
            lp.height = height;
            lp.topMargin = 0;
            lp.leftMargin = 0;
        } else {
            AdSize adSize = this.loadedAd.ad.size;
            int actualWidth = lp.width = width * adSize.width / customLayout.width;
            int actualHeight = lp.height = height * adSize.height / customLayout.height;
            lp.topMargin = - customLayout.top * actualHeight / adSize.height;
            lp.leftMargin = - customLayout.left * actualWidth / adSize.width;
        }
        return lp;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // MeasureSpec.getSize drops the mode, so EXACTLY and AT_MOST with the same size give
            // the same params.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // layoutDirty becomes TRUE when a new customLayout is applied. Both are read under the
            // lock, so a layout set meanwhile is not lost.
            synchronized (this.lock) {
                if (this.lastWidthSpec != widthMeasureSpec
                        || this.lastHeightSpec != heightMeasureSpec
                        || this.layoutDirty) {
                    this.lastWidthSpec = widthMeasureSpec;
                    this.lastHeightSpec = heightMeasureSpec;

                    this.layoutDirty = false;
                    // modify the layoutParams on the fly
                    FrameLayout.LayoutParams lp =
                            this.createLayoutParams(width, height);
                    // The same params object is stored on the container and applied to every
                    // current child, so all children share one geometry.
                    this.container.childLayoutParams = lp;
                    for (int i = 0; i < this.container.getChildCount(); ++i) {
                        this.container.getChildAt(i).setLayoutParams(lp);
                    }
                }
            }
        } catch (Throwable t) {
            // A failure while rebuilding params is only logged, and the normal FrameLayout
            // measurement below still runs.
            ErrorLogger.log(t);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * MOVIE builds a MoviePlayerView with no LayoutSpec, so its container fills this view; IMAGE
     * builds an ImageCreativeView; any other type throws a RuntimeException carrying the type's
     * value.
     */
    public static BaseAdView createAdView(Context context,
            SdkCore sdkCore,
            LoadedAd loadedAd,
            AdLifecycleListener adLifecycleListener,
            boolean autoPlayEnabled) {
        CreativeType creativeType = loadedAd.ad.creativeType;
        switch (creativeType) {
            case MOVIE:
                return new MoviePlayerView(context, sdkCore, loadedAd, adLifecycleListener, null, autoPlayEnabled);
            case IMAGE:
                return new ImageCreativeView(context, sdkCore, loadedAd, adLifecycleListener);
            default:
                throw new RuntimeException("Unknown CreativeType: " + creativeType.value);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing pending callbacks first keeps a repeated attach from starting a second update
        // chain.
        this.handler.removeCallbacks(this.updateTask);
        this.handler.postDelayed(this.updateTask, UPDATE_INTERVAL_MS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.getViewTreeObserver().addOnWindowFocusChangeListener(this.focusListener);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching stops the update chain; the task reposts itself, so without this removal it
        // would keep running.
        this.handler.removeCallbacks(this.updateTask);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.getViewTreeObserver().removeOnWindowFocusChangeListener(this.focusListener);
        }
    }

    /**
     * Setting an area equal to the current one, or null when it is already null, is a no-op.
     * Otherwise the area is stored and marked dirty under the lock, and the new geometry takes
     * effect on the next onMeasure.
     */
    public void setCustomLayout(CustomLayoutArea customLayout) {
        synchronized (this.lock) {
            if ((customLayout == null && this.customLayout == null)
                    || (customLayout != null && customLayout.equals(this.customLayout))) {
                return;
            }
            this.layoutDirty = true;
            this.customLayout = customLayout;
        }
    }

    public abstract void setProgress(int position);

    public abstract void setAudioEnabled(boolean enabled);

    public abstract int getPlaybackPosition();

    /**
     * The focus flag is written under the lock, but updatePlayback runs outside it, so the
     * subclass can take the lock again.
     */
    public void setWindowFocus(boolean hasWindowFocus) {
        synchronized (this.lock) {
            this.windowFocused = hasWindowFocus;
        }
        updatePlayback();
    }

    /** returns the video duration */
    public abstract int getDuration();

    public abstract int getCreativeDuration();

    public abstract boolean isPlaybackCompleted();

    public abstract boolean isPlayerActive();

    public abstract boolean isPlaying();

    public abstract boolean isAudioEnabled();

    public abstract void updatePlayback();

    public abstract void onVisible();

    public abstract void pausePlayback();

    public abstract void replay();

    public abstract void clearSuspended();

    public abstract void toggleSuspended();

    public final ViewTreeObserver.OnWindowFocusChangeListener focusListener;

    public static final int UPDATE_INTERVAL_MS = 200;

    // While attached, playback is checked and the visible ratio reported at a fixed interval.
    public final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            BaseAdView.this.updatePlayback();
            // Reposting at the end of each run spaces runs 200 ms after the previous run finishes,
            // not on a fixed clock.
            BaseAdView.this.handler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    /**
     * Returns 0 when the window is unfocused, when the view is not visible to the user, or when
     * the container has no on-screen rect. The tracked-view set is copied under the lock, so the
     * ancestor walk uses a fixed snapshot.
     */
    public double getVisibleRatio() {
        Set<View> trackedViewSet;

        synchronized(this.lock) {
            if (!this.windowFocused) {
                return 0.0;
            }
            trackedViewSet = this.trackedViews.toSet();
        }

        // not visible to the user at all
        if (!ViewUtils.isViewVisibleToUser(this.context, this)) {
            return 0.0;
        }

        View targetView = this.container;
        boolean geometricVisibility = this.loadedAd.config.useGeometricVisibility;

        int adWidth = targetView.getWidth();
        int adHeight = targetView.getHeight();
        int targetViewArea = adWidth * adHeight;

        Rect rawVisibleRect = new Rect();
        // the container is not visible at all
        if (!targetView.getGlobalVisibleRect(rawVisibleRect)) {
            return 0.0;
        }

        // only the geometric visibility is needed, so the hidden area is not calculated.
        if (geometricVisibility) {
            // Geometric mode ignores overlapping siblings; for example, a 400x300 container with a
            // 400x150 on-screen rect gives 60000 / 120000 = 0.5.
            int rawVisibleArea = ViewUtils.getArea(rawVisibleRect);
            return (double) rawVisibleArea / targetViewArea;
        }

        Rect visibleRect = rawVisibleRect;
        View view = targetView;
        // View.getGlobalVisibileRect only takes the view attachedness to the window,
        // and ignores the overlapping layers created by sibling/predecessor views
        double visibleRatio = 1.0;
        // Walks from the container up to the root; at each ancestor ViewGroup that is not tracked,
        // visibleRect is clipped against siblings that may be drawn above the current view.
        while (view != null) {
            ViewParent p = view.getParent();
            // if parent is view group and not one of the tracked views
            if (p != null && p instanceof ViewGroup && !trackedViewSet.contains(p)) {
                ViewGroup parent = (ViewGroup) p;

                // Stays true for siblings before the current view in child order, which at equal
                // elevation are drawn beneath it and are therefore skipped.
                boolean thisViewIsTopmost = true;
                for (int i = 0; i < parent.getChildCount(); ++i) {
                    View sibview = parent.getChildAt(i);
                    if (sibview == view) {
                        thisViewIsTopmost = false;
                        continue;
                    }
                    // ANR: targetView.getGlobalVisibleRect happens more often if
                    // we skip the irrelevant views at this point
                    if (
                            // Handle a case when the view is in the layout process.
                            !sibview.isShown()
                            // or when the view is invisible.
                            || sibview.getAlpha() <= 0
                            // optimization: there is no point in overwriting
                            // the visibility check for the empty view
                            || (sibview instanceof ViewGroup && ((ViewGroup) sibview).getChildCount() == 0)
                            // optimization: the sibling view must be above this targetView.
                            || (ViewUtils.getElevation(view) > ViewUtils.getElevation(sibview))
                            // optimization: skip if the current view is placed higher in the list
                            || ViewUtils.getElevation(view) == ViewUtils.getElevation(sibview)
                                    && thisViewIsTopmost
                            // optimization: ignore the views used by the SDK internally
                            || trackedViewSet.contains(sibview)
                            ) {
                        continue;
                    }

                    Rect sibRect = new Rect();
                    if (!sibview.getGlobalVisibleRect(sibRect)) {
                        continue;
                    }
                    // no overlap
                    if (!(visibleRect.right > sibRect.left
                            && visibleRect.bottom > sibRect.top
                            && sibRect.right > visibleRect.left
                            && sibRect.bottom > visibleRect.top)) {
                        continue;
                    }
                    // find the largest visible rect among the possibilities
                    Rect l = new Rect(0, 0, 0, 0);
                    if (visibleRect.left < sibRect.left) {
                        l = new Rect(visibleRect.left,
                                visibleRect.top,
                                sibRect.left,
                                visibleRect.bottom);
                    }
                    Rect r = l;
                    if (sibRect.right < visibleRect.right) {
                        r = new Rect(sibRect.right,
                                visibleRect.top,
                                visibleRect.right,
                                visibleRect.bottom);
                        if (ViewUtils.getArea(l) < ViewUtils.getArea(r)) {
                            l = r;
                        }
                    }
                    Rect t = l;
                    if (sibRect.bottom < visibleRect.bottom) {
                        t = new Rect(visibleRect.left,
                                sibRect.bottom,
                                visibleRect.right,
                                visibleRect.bottom);
                        if (ViewUtils.getArea(l) < ViewUtils.getArea(t)) {
                            l = t;
                        }
                    }
                    Rect b = l;
                    if (visibleRect.top < sibRect.top) {
                        b = new Rect(visibleRect.left,
                                visibleRect.top,
                                visibleRect.right,
                                sibRect.top);
                        if (ViewUtils.getArea(l) < ViewUtils.getArea(b)) {
                            l = b;
                        }
                    }
                    visibleRect = l;
                }
            }
            // The scale of every view on the path is multiplied in, so the expected full area
            // reflects scaling by ancestors.
            visibleRatio *= view.getScaleX() * view.getScaleY();
            ViewParent next = view.getParent();
            view = (next instanceof View) ? (View) next : null;
        }

        // For example, a 400x300 container under a 0.5x0.5 scale expects 30000; a visible rect of
        // 15000 then yields 0.5, and a zero or negative expected area yields 0.
        double totalViewTypeCurrentArea = targetViewArea * visibleRatio;
        if (totalViewTypeCurrentArea <= 0) {
            return 0.0;
        }

        int visibleArea = ViewUtils.getArea(visibleRect);
        return visibleArea / totalViewTypeCurrentArea;
    }

    /**
     * Views already tracked are ignored. In OM compatible mode, a view without an OMID type is
     * rejected and not tracked at all. Views are held only weakly. The OMID session registration
     * happens outside the lock and only when both a session and an OMID type exist, so in other
     * modes a view with a null type is tracked but not registered.
     */
    public void trackViewForMeasurement(View view, OmidViewType omid) {
        synchronized(this.lock) {
            if (this.trackedViews.toSet().contains(view)) {
                // already registered
                return;
            }
            // in OM compatible mode, only views with an OMID type are tracked
            if (this.loadedAd.formatConfig.measurementMode == MeasurementMode.OM_COMPATIBLE_MODE
                    && omid == null) {
                return;
            }
            this.trackedViews.references.add(new WeakReference<>(view));
        }

        OmidSession sess = this.loadedAd.omidSession;
        if (sess != null && omid != null) {
            sess.registerView(view, omid);
        }
    }
}
