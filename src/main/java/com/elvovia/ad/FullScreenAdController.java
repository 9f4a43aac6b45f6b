/*
 * Shows a loaded ad full screen inside a translucent dialog, with a main view and an end view that
 * are built from the full-screen config and hosted in one FrameLayout. rebuildPrimaryView and
 * rebuildSecondaryView each tear down whichever view exists, build the next one, request that
 * view's orientation and post its display to the main looper. Playback progress and custom-layout
 * actions arrive through the two listener interfaces and go either to the views or to the
 * AdController. close() runs its teardown only once, guarded by the closing flag. It applies the
 * configured sound mode and restores the activity's orientation, then either closes a reward ad or
 * posts the exit from full screen and sends an exit beacon.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.AdContext;
import com.elvovia.ad.internal.Orientation;
import com.elvovia.ad.internal.CustomLayoutActionListener;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutAction;
import com.elvovia.ad.internal.ad.fullscreen.EndViewConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenAdConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenAdWithCustomLayout;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenAdWithOverlay;
import com.elvovia.ad.internal.ad.fullscreen.MainViewConfig;
import com.elvovia.ad.internal.beacon.Beacon;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.moat.MoatBridge;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class FullScreenAdController implements CustomLayoutActionListener, PlaybackEvents.ProgressListener {

    /**
     * Set by close(), whose getAndSet lets the teardown run at most once; onAction reads it so
     * that clicks and replays are dropped after closing and a further CLOSE goes straight to
     * closeAd.
     */
    public final AtomicBoolean closing = new AtomicBoolean(false);

    public final Activity activity;
    public final BaseAdView playbackController;
    public final AdController adViewManager;
    public final LoadedAd loadedAd;
    public final FullScreenAdConfig fullScreenAd;
    public final AdPresenter adPresenter;
    public final AdLifecycleListener callbacks;
    public final SdkCore sdkCore;
    /**
     * A translucent full-screen dialog whose back press closes the ad, except for a VIDEO_REWARD
     * ad whose playback has not completed.
     */
    public final Dialog dialog;

    /**
     * The main view while it is shown; rebuildSecondaryView clears and drops it, so after either
     * rebuild method at most one of the two views is set.
     */
    public BaseFullscreenAdView primaryView;

    /**
     * The end view; hasSecondaryView tests it, and onAction uses it to decide whether a click
     * reads the end-view config or the main-view config.
     */
    public BaseFullscreenAdView secondaryView;

    public final FrameLayout container;
    /**
     * Captured before any view requests its own orientation, so that close() can hand the activity
     * back its original setting.
     */
    public final int originalOrientation;
    public final int originalUiVisibility;
    public final AdContext screen;
    /**
     * Used to post view display and completion work to the main looper.
     */
    public final Handler mainHandler;
    public final boolean soundEnabled;
    /**
     * Passed to every view built here; it accepts every rule and, once one is handled, refreshes
     * the content of whichever views exist.
     */
    public final ViewTouchHandler.Callback touchListener;

    /** The screen orientation and display rotation last seen, so overlays redo their layout only on a change. */
    public Orientation orientation;
    public int rotation;

    public FullScreenAdController(
            Activity activity,
            BaseAdView playbackController,
            AdController adViewManager,
            LoadedAd loadedAd,
            FullScreenAdConfig fullScreenAd,
            AdPresenter adPresenter,
            AdLifecycleListener callbacks,
            SdkCore sdkCore) {
        this.activity = activity;
        this.playbackController = playbackController;
        this.adViewManager = adViewManager;
        this.loadedAd = loadedAd;
        this.fullScreenAd = fullScreenAd;
        this.adPresenter = adPresenter;
        this.callbacks = callbacks;
        this.sdkCore = sdkCore;
        this.screen = sdkCore.adContext;
        this.dialog =
                new Dialog(
                        this.activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
                    @Override
                    public void onBackPressed() {
                        try {
                            // For non-reward formats a back press closes at once; for VIDEO_REWARD
                            // it closes only after playback has completed, and otherwise the press
                            // does nothing.
                            if (loadedAd.slotContext.format != FiveAdFormat.VIDEO_REWARD
                                    || playbackController.isPlaybackCompleted()) {
                                FullScreenAdController.this.close();
                            }
                        } catch (Exception e) {
                            // Failures are logged here and do not propagate out of the dialog's
                            // back-press callback.
                            FullScreenAdController.this.sdkCore.logger.logThrowable(e);
                        }
                    }
                };
        this.dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        this.container = new FrameLayout(this.activity);
        this.container.setBackgroundColor(
                ViewUtils.parseColorOrDefault(this.fullScreenAd.backgroundColor));
        // Read before any view calls setRequestedOrientation.
        this.originalOrientation = this.activity.getRequestedOrientation();
        this.originalUiVisibility = this.activity.getWindow().getDecorView().getSystemUiVisibility();
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Sound state at entry; sound mode RESTORE in close() restores this value.
        this.soundEnabled = this.playbackController.isAudioEnabled();
        this.touchListener =
                new ViewTouchHandler.Callback() {
                    @Override
                    public boolean shouldHandle(Object rule) {
                        // Every rule is accepted, so each handled touch ends in onHandled.
                        return true;
                    }

                    @Override
                    public void onHandled(View v, Object rule) {
                        if (primaryView != null) {
                            primaryView.setUpContent();
                        }
                        if (secondaryView != null) {
                            secondaryView.setUpContent();
                        }
                    }
                };
    }

    /**
     * Scans the running processes for one whose name equals this package with
     * IMPORTANCE_FOREGROUND; a null process list or no match gives false.
     */
    public static boolean isAppInForeground(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            String packageName = ctx.getPackageName();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && info.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * DEFAULT and CUSTOM_LAYOUT build the end view, CLOSE closes and REPLAY returns to the main
     * view.
     */
    public void handleStateChange() {
        switch (this.fullScreenAd.endView.type) {
            case DEFAULT:
            case CUSTOM_LAYOUT:
                {
                    // rebuildSecondaryView runs its own switch on the same type, so only the types
                    // that build a view are routed to it here.
                    rebuildSecondaryView();
                    break;
                }
            case CLOSE:
                {
                    close();
                    break;
                }
            case REPLAY:
                {
                    dismissView();
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Moves the video to seekPosition and reports the seek; it does nothing unless both the loaded
     * ad and the video view are still referenced.
     */
    public void seekTo(final int seekPosition) {
        AdController controller = this.adViewManager;
        BaseAdView videoView = controller.videoViewRef.get();
        if (controller.loadedAdRef.get() != null && videoView != null) {
            // Read before setProgress, so the beacon records where playback was. For example,
            // seeking from 12000 to 3000 sends a SEEK beacon at 12000 with "st" set to "3000".
            int playbackPosition = videoView.getPlaybackPosition();
            videoView.setProgress(seekPosition);
            Map params = new HashMap<>();
            params.put("st", "" + seekPosition);
            Beacon beacon = controller.createBeacon(BeaconType.SEEK, playbackPosition);
            beacon.extras = params;
            controller.dependencies.beaconSender.send(beacon);
        }
    }

    /**
     * Rebuilds the main view first and only then tells the controller to replay.
     */
    public void dismissView() {
        rebuildPrimaryView();
        this.adViewManager.onReplay();
    }

    public void close() {
        // A second call, from any path, returns here with nothing torn down twice.
        if (this.closing.getAndSet(true)) return;

        if (this.primaryView != null) this.primaryView.clear();
        if (this.secondaryView != null) this.secondaryView.clear();

        // ON forces sound on, OFF forces it off, RESTORE restores the state captured at
        // construction; KEEP leaves sound as it is.
        switch (this.fullScreenAd.sound.mode) {
            case ON:
                this.adViewManager.setSoundOn(true);
                break;
            case OFF:
                this.adViewManager.setSoundOn(false);
                break;
            case RESTORE:
                this.adViewManager.setSoundOn(this.soundEnabled);
                break;
            default:
                break;
        }

        // The position is read after the dialog is dismissed but before the suspended state is
        // cleared, and that position is passed to closeAd or to the exit beacon.
        this.dialog.dismiss();
        int playbackPosition = this.playbackController.getPlaybackPosition();
        this.playbackController.clearSuspended();
        this.activity.setRequestedOrientation(this.originalOrientation);
        // A reward ad is closed outright. Any other format returns to its inline view through a
        // posted ExitFullScreenTask, and an EXIT_FULL_SCREEN beacon and a tracking event carry the
        // same position.
        if (this.loadedAd.slotContext.format == FiveAdFormat.VIDEO_REWARD) {
            this.adViewManager.closeAd(playbackPosition);
        } else {
            AdController controller = this.adViewManager;
            BaseAdView videoView = controller.videoViewRef.get();
            LoadedAd loadedAd = controller.loadedAdRef.get();
            if (loadedAd != null && videoView != null) {
                controller.mainHandler.post(new ExitFullScreenTask(controller, videoView, loadedAd));
                // Cleared right away, before the posted task runs on the main looper.
                controller.fullScreenView = null;
                Beacon beacon = controller.createBeacon(BeaconType.EXIT_FULL_SCREEN, playbackPosition);
                controller.dependencies.beaconSender.send(beacon);
                controller.trackMoatEvent(
                        MoatBridge.EventType.AD_EVT_EXIT_FULLSCREEN, Integer.valueOf(playbackPosition));
            }
        }
    }

    /**
     * Tears down both views, then builds the main view from config.
     */
    public final void rebuildPrimaryView() {
        // The container is emptied first, so a view that is dropped is no longer attached while it
        // is cleared.
        container.removeAllViews();
        if (secondaryView != null) {
            secondaryView.clear();
            secondaryView.removeAllViews();
            secondaryView = null;
        }
        if (this.primaryView != null) {
            this.primaryView.removeAllViews();
        }
        this.primaryView = null;

        // For CUSTOM_LAYOUT without an overlay config the layout stays null and the view is still
        // built with it. Any other type returns before building, leaving both views null and the
        // orientation unchanged.
        BaseFullscreenAdView.LayoutConfig layout = null;
        switch (fullScreenAd.mainView.type) {
            case DEFAULT:
                layout = new BaseFullscreenAdView.LayoutConfig(fullScreenAd.mainView.defaultConfig, loadedAd.ad);
                break;
            case CUSTOM_LAYOUT:
                FullscreenAdWithOverlay overlayConfig = fullScreenAd.mainView.customLayoutConfig;
                if (overlayConfig != null) {
                    layout = new BaseFullscreenAdView.LayoutConfig(overlayConfig);
                }
                break;
            default:
                return;
        }

        this.primaryView =
                new BaseFullscreenAdView(
                        activity,
                        sdkCore,
                        playbackController,
                        loadedAd,
                        this,
                        layout,
                        adPresenter,
                        callbacks,
                        this,
                        touchListener);
        // The orientation is requested at once, while show and addView wait for the main looper;
        // the posted task reads primaryView when it runs, not when it is posted.
        final int newOrientation = this.primaryView.getOrientation();
        activity.setRequestedOrientation(newOrientation);
        mainHandler.post(
                new Task() {
                    @Override
                    public void execute() {
                        primaryView.show();
                        container.addView(primaryView);
                    }
                });
    }

    /**
     * Tears down both views, then acts on the end-view type. CLOSE and REPLAY close or go back to
     * the main view instead of building anything. CUSTOM_LAYOUT without a custom config leaves no
     * end view.
     */
    public final void rebuildSecondaryView() {
        // Mirrors rebuildPrimaryView: the main view is cleared and dropped, and any previous end
        // view is emptied.
        container.removeAllViews();
        if (this.primaryView != null) {
            primaryView.clear();
            primaryView.removeAllViews();
            primaryView = null;
        }
        if (this.secondaryView != null) {
            this.secondaryView.removeAllViews();
        }
        this.secondaryView = null;

        switch (fullScreenAd.endView.type) {
            case DEFAULT:
                {
                    this.secondaryView =
                            new FullscreenAdView(
                                    activity,
                                    sdkCore,
                                    playbackController,
                                    loadedAd,
                                    this,
                                    fullScreenAd.endView.defaultConfig,
                                    adPresenter,
                                    this,
                                    touchListener);
                    break;
                }
            case CLOSE:
                {
                    // close() runs with the main view already torn down and no end view built.
                    close();
                    break;
                }
            case REPLAY:
                {
                    // REPLAY builds the main view instead, through dismissView, which also sets
                    // secondaryView to null.
                    dismissView();
                    break;
                }
            case CUSTOM_LAYOUT:
                {
                    FullscreenAdWithCustomLayout customLayoutConfig = fullScreenAd.endView.customLayoutConfig;
                    // With no custom config no end view is built, so the container stays empty and
                    // the orientation is not changed.
                    if (customLayoutConfig == null) break;
                    this.secondaryView =
                            new BaseFullscreenAdView(
                                    activity,
                                    sdkCore,
                                    playbackController,
                                    loadedAd,
                                    this,
                                    new BaseFullscreenAdView.LayoutConfig(customLayoutConfig),
                                    adPresenter,
                                    callbacks,
                                    this,
                                    touchListener);
                    break;
                }
            default:
                break;
        }

        // Only true for DEFAULT, or CUSTOM_LAYOUT with a custom config.
        if (this.secondaryView != null) {
            // As in rebuildPrimaryView, the orientation is requested now and the display is posted
            // to the main looper.
            final int newOrientation = this.secondaryView.getOrientation();
            activity.setRequestedOrientation(newOrientation);
            mainHandler.post(
                    new Task() {
                        @Override
                        public void execute() {
                            secondaryView.show();
                            container.addView(secondaryView);
                        }
                    });
        }
    }

    /** Pads the content by the given inset on every side; 0 lays it out to the screen's edges. */
    public void applyInset(int inset) {
        this.container.setPadding(inset, inset, inset, inset);
    }

    public boolean hasSecondaryView() {
        // True only while an end view built by rebuildSecondaryView is in place.
        return this.secondaryView != null;
    }

    @Override
    public void onProgress(final int pos, final int duration) {
        // Each progress update goes to both views' content layouts, and a null view is skipped.
        if (this.primaryView != null) {
            this.primaryView.contentLayout.updateProgress(pos, duration);
        }
        if (this.secondaryView != null) {
            this.secondaryView.contentLayout.updateProgress(pos, duration);
        }
    }

    public void onCompleted(boolean videoPlayable) {
        // The click is always reported first; a CompletionTask is then posted only when
        // videoPlayable is true.
        adViewManager.handleClick(false);
        if (videoPlayable) {
            mainHandler.post(
                    new CompletionTask(this));
        }
    }

    /**
     * pos is the playback position sent with the action. NONE is ignored.
     */
    @Override
    public void onAction(CustomLayoutAction action, int pos) {
        switch (action.type) {
            case NONE:
                break;
            case RESUME:
                this.adViewManager.onHostResume();
                break;
            case CLICK:
                // A click after close() has started is ignored.
                if (!closing.get()) {
                    boolean videoPlayable = false;
                    // videoPlayable comes from the config of the view on screen: the end view when
                    // one exists, otherwise the main view. A custom config wins over a default
                    // one, and with neither the value is false. For example, an end view whose
                    // custom config has videoPlayable true leads to onCompleted(true), which posts
                    // a CompletionTask.
                    if (hasSecondaryView()) {
                        EndViewConfig endView = fullScreenAd.endView;
                        if (endView.customLayoutConfig != null) {
                            videoPlayable = endView.customLayoutConfig.videoPlayable;
                        } else if (endView.defaultConfig != null) {
                            videoPlayable = endView.defaultConfig.videoPlayable;
                        }
                    } else {
                        MainViewConfig mainView = fullScreenAd.mainView;
                        if (mainView.customLayoutConfig != null) {
                            videoPlayable = mainView.customLayoutConfig.videoPlayable;
                        } else if (mainView.defaultConfig != null) {
                            videoPlayable = mainView.defaultConfig.videoPlayable;
                        }
                    }
                    onCompleted(videoPlayable);
                }
                break;
            case ENTER_FULL_SCREEN:
                {
                    // close() clears fullScreenView for non-reward formats, which lets this
                    // re-enter full screen.
                    if (this.adViewManager.fullScreenView == null) {
                        // Passes a null activity, so enterFullScreen gets only the playback
                        // position.
                        this.adViewManager.enterFullScreen(null, pos);
                    }
                    break;
                }
            case TOGGLE_SOUND:
                // Flips the controller's current sound state, whatever the configured sound mode
                // is.
                this.adViewManager.setSoundOn(!this.adViewManager.isSoundOn());
                break;
            case REPLAY:
                if (!closing.get()) {
                    dismissView();
                }
                break;
            case CLOSE:
                {
                    // The first CLOSE runs the full teardown; once closing has started, a CLOSE
                    // calls closeAd with the given position directly.
                    if (!closing.get()) {
                        close();
                    } else {
                        this.adViewManager.closeAd(pos);
                    }
                    break;
                }
            case OPEN_URL:
                {
                    String url = action.url;
                    // An OPEN_URL action without a url does nothing.
                    if (url == null) {
                        break;
                    }
                    adViewManager.openUrl(url);
                    break;
                }
            default:
                break;
        }
    }
}
