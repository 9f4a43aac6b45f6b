/*
 * Static helpers for a fullscreen ad's views: building text or nested-ad element views, turning
 * size ratios and a Position into FrameLayout parameters, and showing an element with a short
 * fade-in or hiding it with a delayed fade-out that ends in removal. Other helpers check whether a
 * view can actually be seen. showElement, fadeOutView and removeViews call
 * ViewFactory.stopAnimation on a view before changing it. findResumedActivity reads the
 * framework's activity records through reflection and reports the outcome as a Result instead of
 * throwing.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.Orientation;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenElement;
import com.elvovia.ad.internal.ad.fullscreen.Position;
import com.elvovia.ad.internal.ad.fullscreen.SizeRatios;
import com.elvovia.ad.internal.ad.fullscreen.ViewStyle;
import com.elvovia.ad.internal.ad.fullscreen.VisibilityMode;
import com.elvovia.ad.internal.cache.ViewCache;
import com.elvovia.ad.internal.util.Result;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

public class ViewUtils {

    /**
     * Solid fill with 5 px corners; createFullscreenView adds a border stroke afterwards.
     */
    public static GradientDrawable createRoundedDrawable(int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(5);
        return gd;
    }

    public static void showElement(
            Map<View, VisibilityMode> viewVisibility, View view, FrameLayout viewContainer, ViewStyle viewStyle) {
        if (view == null) {
            return;
        }
        // Stops any running animation on the view, such as a fade-out started by fadeOutView,
        // before the visibility mode is applied.
        ViewFactory.stopAnimation(view);
        VisibilityMode visibility = viewVisibility.get(view);
        if (visibility == null) {
            return;
        }
        // ALWAYS keeps the view hidden and ON_TAP shows it; a view missing from the map is left
        // untouched.
        switch (visibility) {
            case ALWAYS:
                // do nothing. keep the view hidden.
                break;
            case ON_TAP:
                // An attached view is not added again, since addView would throw, and gets no new
                // fade-in; only its hide timer below is set again.
                if (view.getParent() == null) {
                    viewContainer.addView(view);
                    // we set an animation to make the element appear immediately but smoothly to the user.
                    AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setDuration(100); // fade in time
                    // fillAfter keeps the view at full alpha once the 100 ms fade ends.
                    animation.setFillAfter(true);
                    view.startAnimation(animation);
                }
                if (viewStyle == null || viewStyle.hideDelay == null) {
                    break;
                }
                // hideDelay is passed to fadeOutView as milliseconds; 0 fades out at once.
                fadeOutView(view, viewStyle.hideDelay);
                break;
        }
    }

    public static float getElevation(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return 0;
        }
        // getZ is elevation plus translationZ; views have no z before API 21, so 0 is returned
        // there.
        return view.getZ();
    }

    public static int getArea(Rect rect) {
        int width = rect.right - rect.left;
        int height = rect.bottom - rect.top;
        // Rect(10, 20, 110, 70) is 100 by 50, an area of 5000; an empty rect gives 0.
        return width * height;
    }

    public static int parseColorOrDefault(String colorString) {
        try {
            // "FF0000" becomes "#FF0000" before parsing; a null string or a value that
            // Color.parseColor rejects lands in the catch and yields black.
            if (!colorString.startsWith("#")) {
                colorString = "#" + colorString;
            }
            return Color.parseColor(colorString);
        } catch (Throwable e) {
            return Color.BLACK;
        }
    }

    /**
     * TEXT builds a text view with a border in the text color, and AD builds a nested ad view
     * through the cache. A missing payload yields null.
     */
    public static View createFullscreenView(Context context, ViewCache viewCache, FullscreenElement fullscreenElement) {
        switch (fullscreenElement.type) {
            case TEXT: {
                // text element
                if (fullscreenElement.textElement == null) {
                    return null;
                }
                TextView view = new TextView(context);
                view.setText(fullscreenElement.textElement.text);
                view.setTextColor(parseColorOrDefault(fullscreenElement.textElement.textColor));
                GradientDrawable background = createRoundedDrawable(parseColorOrDefault(fullscreenElement.textElement.backgroundColor));
                // The 1 px border uses the text color, so the text and the outline match.
                background.setStroke(1, parseColorOrDefault(fullscreenElement.textElement.textColor));
                setBackgroundCompat(view, background);
                view.setGravity(Gravity.CENTER);
                return view;
            }
            case AD:
                // view of a nested ad
                if (fullscreenElement.ad == null) {
                    return null;
                }
                return viewCache.createView(context, fullscreenElement.ad);
        }
        // Any other element type gives no view.
        return null;
    }

    /**
     * Width is the orientation's width ratio times the given width, and height is that width times
     * the height ratio, both truncated; ratios 0.9 and 0.111 on 1080 px give 972 by 107.
     */
    public static FrameLayout.LayoutParams createLayoutParams(Orientation orientation, SizeRatios sizeRatios, int width) {
        int w = 0;
        int h = 0;
        if (orientation == Orientation.PORTRAIT) {
            w = (int) (sizeRatios.portraitWidthRatio * width);
            h = (int) (w * sizeRatios.portraitHeightRatio);
        } else {
            w = (int) (sizeRatios.landscapeWidthRatio * width);
            h = (int) (w * sizeRatios.landscapeHeightRatio);
        }
        return new FrameLayout.LayoutParams(w, h);
    }

    public static Result<Activity> findResumedActivity() {
        try {
            // ActivityThread is a hidden framework class, so it is reached by name and its fields
            // are opened with setAccessible; a missing class, method or field throws into the
            // catch below.
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(
                    (Object)null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            // Returns the first record whose paused flag is false; when several are unpaused, the
            // map's iteration order decides which one.
            for(Object activityRecord:activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                boolean paused = pausedField.getBoolean(activityRecord);
                if (!paused) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(activityRecord);
                    return Result.success(activity);
                }
            }
        } catch(Exception e) {
            // The exception is attached here, while the failure after the loop covers a map that
            // is empty or holds only paused records.
            return Result.failure(new AdException(ErrorCode.AD_CONTROLLER_GET_ACTIVITY_FAILED_WITH_EXCEPTION, e));
        }
        return Result.failure(new AdException(ErrorCode.AD_CONTROLLER_GET_ACTIVITY_FAILED_WITHOUT_EXCEPTION));
    }

    public static void fadeOutView(final View view, int delayMsec) {
        // Posts go to the main thread's looper, where view changes must happen.
        final Handler handler = new Handler(Looper.getMainLooper());
        ViewFactory.stopAnimation(view);
        final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(100); // fade out time
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal is posted instead of done in the callback, so the parent is not changed
                // during the drawing pass that ended the animation.
                handler.post(new Task() {
                    @Override
                    public void execute() {
                        ViewUtils.removeFromParent(view);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // A delay of 0 starts the fade at once on the calling thread; otherwise the start is
        // posted to the main looper after delayMsec milliseconds.
        if (delayMsec == 0) {
            view.startAnimation(animation);
        } else {
            handler.postDelayed(new Task() {
                @Override
                public void execute() throws Exception {
                    view.startAnimation(animation);
                }
            }, delayMsec);
        }
    }

    public static void removeFromParent(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        // Parents that are not ViewGroups, such as a window's root, are left alone.
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeView(view);
        }
    }

    public static void setBackgroundCompat(View view, Drawable drawable) {
        // setBackground exists only from API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * DEFAULT leaves the gravity unchanged.
     */
    public static void applyGravity(FrameLayout.LayoutParams layoutParams, Position position) {
        switch (position) {
            case TOP_LEFT: // top left
                // The CENTER_VERTICAL bit is contained in TOP and BOTTOM, so vertically these
                // cases resolve to plain top or bottom.
                layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.TOP | Gravity.LEFT;
                break;
            case TOP_CENTER: // top center
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                break;
            case TOP_RIGHT: // top right
                layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.TOP | Gravity.RIGHT;
                break;
            case MIDDLE_LEFT: // middle left
                layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                break;
            case MIDDLE_CENTER: // middle center
                layoutParams.gravity = Gravity.CENTER;
                break;
            case MIDDLE_RIGHT: // middle right
                layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                break;
            case BOTTOM_LEFT: // bottom left
                layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.BOTTOM | Gravity.LEFT;
                break;
            case BOTTOM_CENTER: // bottom center
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                break;
            case BOTTOM_RIGHT: // bottom right
                layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.BOTTOM | Gravity.RIGHT;
                break;
        }
    }

    public static void removeViews(Collection<View> views) {
        for (View view: views) {
            ViewFactory.stopAnimation(view);
            ViewUtils.removeFromParent(view);
        }
        // The caller's collection is emptied once every view is detached.
        views.clear();
    }

    public static boolean isWithinRange(double visibleRatio, double threshold) {
        // A non-positive threshold accepts any positive ratio.
        if (threshold <= 0.0) {
            return visibleRatio > 0.0;
        }
        // The threshold is capped at 0.99, so 1.5 behaves like 0.99.
        return visibleRatio >= Math.min(threshold, 0.99);
    }

    // like view.isShown() but check some other things as well.
    public static boolean isViewVisibleToUser(Context context, View view) {
        // isShown covers the view and all its ancestors being VISIBLE and attached to a window.
        if (!view.isShown()) {
            return false;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A view is not seen while the screen is off or while the keyguard restricts input.
        if (!powerManager.isScreenOn()) {
            return false;
        }
        KeyguardManager keyguardMgr = (KeyguardManager)context.getSystemService(
                Context.KEYGUARD_SERVICE);
        if (keyguardMgr.inKeyguardRestrictedInputMode()) {
            return false;
        }
        // The window itself can be hidden even when every view in it is VISIBLE.
        if (view.getWindowVisibility() != View.VISIBLE) {
            return false;
        }
        // Walks up through View parents only and stops at the first parent that is not a View. An
        // ancestor with alpha 0 hides the view, while partial alpha such as 0.5 still counts as
        // visible.
        Object ancestor = view;
        while (ancestor != null) {
            if (!(ancestor instanceof View)) {
                break;
            }
            View ancestorView = (View)ancestor;
            if (ancestorView.getAlpha() <= 0.0f) {
                return false;
            }
            ancestor = ancestorView.getParent();
        }
        return true;
    }
}
