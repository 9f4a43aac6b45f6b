/*
 * Drives one ad slot from load to close. load asks the SDK loader for an ad, builds the ad view
 * and optional layout, and moves a state field from NOT_LOADED through LOADING to LOADED, with
 * CLOSED and ERROR as the other outcomes. Playback, visibility and click callbacks from the views
 * arrive through the listener interfaces it implements. Most of them become beacons, tracking
 * pixels, MoatBridge and OMID events, cache updates and posts to the app's listener. State and the
 * sound flag are read and written under stateLock, while the loaded ad and the current view sit in
 * atomic references. Work that touches views or the MoatBridge tracker is moved onto the main
 * looper through mainHandler.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.AdLoaderCallback;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.Orientation;
import com.elvovia.ad.internal.NotifyCloseTask;
import com.elvovia.ad.internal.NotifyErrorTask;
import com.elvovia.ad.internal.NotifyImpressionTask;
import com.elvovia.ad.internal.NotifyLoadTask;
import com.elvovia.ad.internal.NotifyPauseTask;
import com.elvovia.ad.internal.NotifyPlayTask;
import com.elvovia.ad.internal.NotifyRecoverTask;
import com.elvovia.ad.internal.NotifyReplayTask;
import com.elvovia.ad.internal.NotifyResumeTask;
import com.elvovia.ad.internal.NotifyStallTask;
import com.elvovia.ad.internal.NotifyViewThroughTask;
import com.elvovia.ad.internal.SoundSettingUpdate;
import com.elvovia.ad.internal.ViewListenerHolder;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.CacheOption;
import com.elvovia.ad.internal.ad.CachePolicy;
import com.elvovia.ad.internal.ad.EnabledState;
import com.elvovia.ad.internal.ad.beacon.BeaconConfig;
import com.elvovia.ad.internal.ad.beacon.BeaconTiming;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.ad.beacon.TrackingEvent;
import com.elvovia.ad.internal.ad.beacon.TrackingPixel;
import com.elvovia.ad.internal.ad.format_config.ContinueConfig;
import com.elvovia.ad.internal.ad.format_config.ContinueMode;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullScreenDisplayConfig;
import com.elvovia.ad.internal.ad.third_party.ImpressionType;
import com.elvovia.ad.internal.ad.third_party.MoatConfig;
import com.elvovia.ad.internal.ad.third_party.MoatMetadataEntry;
import com.elvovia.ad.internal.ad.third_party.MoatStartTiming;
import com.elvovia.ad.internal.ad.third_party.ThirdPartyConfig;
import com.elvovia.ad.internal.beacon.Beacon;
import com.elvovia.ad.internal.beacon.BeaconListener;
import com.elvovia.ad.internal.beacon.BeaconScreenMode;
import com.elvovia.ad.internal.beacon.BeaconTracker;
import com.elvovia.ad.internal.beacon.ErrorBeacon;
import com.elvovia.ad.internal.beacon.ImpressionBeacons;
import com.elvovia.ad.internal.cache.AdSnapshot;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.moat.MoatBridge;
import com.elvovia.ad.internal.moat.MoatException;
import com.elvovia.ad.internal.moat.MoatStatus;
import com.elvovia.ad.internal.omid.OmidReflection;
import com.elvovia.ad.internal.omid.OmidSession;
import com.elvovia.ad.internal.system.SystemEventListener;
import com.elvovia.ad.internal.util.Result;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

// Controls loading, playback events, beacons and third party tracking of one ad.
public class AdController implements AdLifecycleListener, SystemEventListener, BeaconListener, AdContentView.Listener {
    /**
     * Shared SDK services used throughout: the beacon sender, logger, clock, cache manager and ad
     * loader, plus the ad launcher started after impressions and view-throughs.
     */
    public final SdkCore dependencies;

    /**
     * Used to build the ad view and to start URL intents; when it is an Activity, getActivity
     * falls back to it if no full-screen controller exists.
     */
    public final Context context;
    /**
     * Slot settings. Its slotId picks the format config and fills macros, its appId fills a macro
     * too, and its format decides whether OMID gets the full-screen player state.
     */
    public final AdContext slotConfig;

    /**
     * Holds the current ad view. It is set once the ad loads and emptied by releaseViews, whose
     * getAndSet hands the old view to exactly one caller for pausing and removal.
     */
    public final AtomicReference<BaseAdView> videoViewRef = new AtomicReference<>(null);

    /**
     * Bound to the main looper, so view, MoatBridge and some OMID work started on other threads
     * runs on the UI thread.
     */
    public final Handler mainHandler;
    /**
     * Optional custom layout host; when non-null, a loaded ad must carry a customLayoutConfig or
     * loading ends in an error.
     */
    public final ContentLayout adLayout;

    /**
     * Set in the load callback before onLoaded; most callbacks check it and report an
     * ad-unavailable error when it is empty.
     */
    public final AtomicReference<LoadedAd> loadedAdRef = new AtomicReference<>(null);

    /**
     * Wraps the app's listener and its handler; the Notify tasks are posted to that handler rather
     * than run inline.
     */
    public final ViewListenerHolder listenerHolder;

    // guards state and soundOn
    public final Object stateLock = new Object();
    /**
     * Starts from the SDK's enabled flag at construction and is changed only through setSoundOn.
     */
    public boolean soundOn;
    // URLs already sent for tracking events that must not repeat
    public final EnumMap<TrackingEvent, Set<String>> trackedBeacons =
            new EnumMap<>(TrackingEvent.class);
    /**
     * Lets the view-through beacon and VT_100 pixels go out once, even if playback completes again
     * after a replay.
     */
    public boolean viewThroughSent = false;

    /**
     * Created for the loaded view and handed to the custom layout and to the full-screen
     * controller.
     */
    public AdPresenter adPresenter;

    /**
     * Non-null after enterFullScreen; createBeacon then marks beacons FULL_SCREEN, and media state
     * and progress updates are forwarded to it.
     */
    public FullScreenAdController fullScreenView = null;

    /**
     * Created in the load callback; it receives time, pause, completion and visibility readings
     * and calls back onPlayTimeBeacon when a timing is reached.
     */
    public BeaconTracker beaconTracker = null;
    public double maxVisibleRatio = 0.0;

    /**
     * Lifecycle state, guarded by stateLock: NOT_LOADED, LOADING and LOADED, then CLOSED or ERROR.
     * Besides the constructor, load, onLoaded, closeAd and onError are its only writers in this
     * class.
     */
    public FiveAdState state;
    /**
     * Null until trackVideoAd creates a tracker; while null, trackMoatEvent drops events and the
     * sound and close paths skip the tracker.
     */
    public MoatBridge.VideoTracker moatSession = null;
    /**
     * Each quartile flag lets onMovieTimeUpdate send its MoatBridge event once.
     */
    public boolean firstQuartileSent = false;
    public boolean midpointSent = false;
    public boolean thirdQuartileSent = false;

    public void setListener(FiveAdListener listener) {
        // The listener goes into the holder's reference, so Notify tasks posted later use the
        // newest one.
        listenerHolder.listener.set(listener);
    }

    /**
     * Starts in NOT_LOADED; nothing is fetched until load is called, and the listener holder wraps
     * the parent ad object passed in.
     */
    public AdController(Context context, SdkCore sdkCore, AdContext slotContext, ContentLayout adLayout, FiveAdInterface parent) {
        this.state = FiveAdState.NOT_LOADED;
        this.context = context;
        this.dependencies = sdkCore;
        this.adLayout = adLayout;
        this.listenerHolder = new ViewListenerHolder(parent);
        this.slotConfig = slotContext;

        this.mainHandler = new Handler(Looper.getMainLooper());

        this.soundOn = dependencies.isEnabled();
    }

    public final void releaseViews() {
        // The view is paused before removal so its playback does not continue after it leaves the
        // screen.
        BaseAdView oldView = this.videoViewRef.getAndSet(null);
        if (oldView != null) {
            oldView.pausePlayback();
            ViewUtils.removeFromParent(oldView);
        }
        FrameLayout oldAdLayout = adLayout;
        // The parent is read before removal because a removed view no longer reports it; the old
        // parent is then asked to lay out again without the ad.
        ViewGroup adRoot = oldAdLayout != null ? (ViewGroup) oldAdLayout.getParent() : null;
        ViewUtils.removeFromParent(adLayout);
        if (adRoot != null) {
            adRoot.requestLayout();
        }
    }

    /**
     * Resolution order: the full-screen dialog's activity, then the construction context if it is
     * an Activity, then a resumed activity found by ViewUtils, whose failure result is returned as
     * is.
     */
    public final Result<Activity> getActivity() {
        Activity activity;
        FullScreenAdController fsView = fullScreenView;
        if (fsView != null) {
            activity = fsView.activity;
        } else if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            return ViewUtils.findResumedActivity();
        }
        return Result.success(activity);
    }

    public final FormatConfig getFormatConfig() {
        // Returns null when no ad is loaded; otherwise it returns the ad's format config for this
        // slot id.
        LoadedAd loadedAd = loadedAdRef.get();
        if (loadedAd == null) {
            return null;
        }
        return Ad.getFormatConfig(loadedAd.ad, slotConfig.slotId);
    }

    public final String expandMacros(String targetUrl) {
        // Strings without "{{" come back unchanged without touching the loaded ad. Otherwise the
        // four macros are replaced and any other {{...}} text stays, and a loaded ad must exist.
        // For campaignId 42 and slotId s1, c={{CAMPAIGN_ID}}&s={{SLOT_ID}} becomes c=42&s=s1.
        if (!targetUrl.contains("{{")) {
            return targetUrl;
        }

        LoadedAd loadedAd = loadedAdRef.get();
        return targetUrl.replace("{{CAMPAIGN_ID}}", Integer.toString(loadedAd.ad.id.campaignId))
                .replace("{{CREATIVE_ID}}", Integer.toString(loadedAd.ad.id.creativeId))
                .replace("{{APP_ID}}", slotConfig.appId)
                .replace("{{SLOT_ID}}", slotConfig.slotId);
    }

    public String getLandingUrl() {
        LoadedAd loadedAd = loadedAdRef.get();
        if (loadedAd == null) {
            return null;
        }

        return loadedAd.ad.landingUrl;
    }

    public CreativeType getCreativeType() {
        LoadedAd loadedAd = getLoadedAd();
        // Reports CreativeType.NOT_LOADED rather than null before an ad arrives.
        return loadedAd != null ? loadedAd.ad.creativeType : CreativeType.NOT_LOADED;
    }

    public LoadedAd getLoadedAd() {
        return loadedAdRef.get();
    }

    public FiveAdState getState() {
        synchronized(stateLock) {
            return state;
        }
    }

    public boolean isSoundOn() {
        synchronized (stateLock) {
            return soundOn;
        }
    }

    public void setSoundOn(boolean soundOn) {
        // Only the compare and the assignment run under the lock. An unchanged value returns
        // early, so the view, tracker and OMID session hear about a change just once per real
        // change.
        synchronized (stateLock) {
            if (this.soundOn == soundOn) {
                return;
            }
            this.soundOn = soundOn;
        }

        BaseAdView adVideoView = videoViewRef.get();
        if (adVideoView != null) {
            adVideoView.setAudioEnabled(soundOn);
        }
        if (moatSession != null) {
            // MoatBridge gets its own volume constants, while OMID below gets 1.0 or 0.0.
            Double volume = soundOn ? MoatBridge.AdEvent.VOLUME_UNMUTED : MoatBridge.AdEvent.VOLUME_MUTED;
            MoatBridge.runSafely(
                    "sound toggle to: " + volume,
                    new MoatBridge.Task() {
                        @Override
                        public void onError(Throwable throwable) {
                            dependencies.logger.log(throwable);
                        }

                        @Override
                        public void run() throws MoatException {
                            AdController.this.moatSession.setPlayerVolume(volume);
                        }
                    });
        }
        LoadedAd loadedAd = getLoadedAd();
        if (loadedAd != null && loadedAd.omidSession != null) {
            // The OMID volume event is posted to the main thread and captures the loadedAd read
            // above, so it reports to that ad's session.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    OmidSession omidSession = loadedAd.omidSession;
                    float mediaVolume = soundOn ? 1.0f : 0.0f;
                    Object mediaEvents = omidSession.mediaEvents;
                    if (mediaEvents != null) {
                        Result result = OmidReflection.invoke(
                                OmidReflection.VOLUME_CHANGE, void.class, mediaEvents, Float.valueOf(mediaVolume));
                        if (!result.success) {
                            omidSession.errorReporter.report(result.error);
                        }
                    }
                }
            });
        }
    }

    public void load(boolean useCache) {
        // Only valid from NOT_LOADED. Any other state reports INVALID_STATE, which moves the
        // controller to ERROR. The state becomes LOADING under the lock, and the loader is called
        // after the lock is released; its results arrive through this callback.
        final AdController me = this;
        AdLoaderCallback listener = new AdLoaderCallback() {
            @Override
            public void onAdLoaded(final LoadedAd loadedAd) {
                // The view is built from the callback's ad. loadedAdRef must then be set before
                // the BeaconTracker and any beacon, since createBeacon and onError read it.
                BaseAdView adView = BaseAdView.createAdView(
                        me.context, dependencies, loadedAd, me, true);
                loadedAdRef.set(loadedAd);
                beaconTracker =
                        new BeaconTracker(loadedAd.ad, dependencies.logger, me);

                me.videoViewRef.set(adView);
                adPresenter = new AdPresenter(adView);
                // The current sound flag is applied right away, since sound may have been changed
                // while the ad was loading.
                adView.setAudioEnabled(me.isSoundOn());

                if (me.adLayout != null) {
                    FormatConfig formatConfig = Ad.getFormatConfig(loadedAd.ad, loadedAd.slotContext.slotId);
                    // Without a custom layout config the load ends here in ERROR. onVisible, the
                    // OMID session start and onLoaded are skipped, and onError later releases the
                    // views on the main thread.
                    if (formatConfig == null || formatConfig.customLayoutConfig == null) {
                        me.onError(new AdException(ErrorCode.CUSTOM_LAYOUT_CONTROLLER_NO_CONFIG), 0);
                        return;
                    }

                    ContainerListener adContainerListener = new ContainerListener(me);
                    // The layout is initialized with the view first, then given its layout config,
                    // and only then attached to the presenter.
                    me.adLayout.init(adView, loadedAd, me, adContainerListener, null);
                    me.adLayout.setLayout(formatConfig.customLayoutConfig);
                    me.adPresenter.attach(me.adLayout);
                }
                // The view is told it is visible whether or not a layout host exists.
                adView.onVisible();
                OmidSession omidSession = loadedAd.omidSession;
                if (omidSession != null) {
                    // The view is registered with the OMID session before the session starts. Each
                    // failure is reported, and the next step still runs.
                    Result registerResult = OmidReflection.invoke(
                            OmidReflection.REGISTER_AD_VIEW, void.class, omidSession.adSession, adView);
                    if (!registerResult.success) {
                        omidSession.errorReporter.report(registerResult.error);
                    }
                    Result startResult = OmidReflection.invoke(
                            OmidReflection.START_SESSION, void.class, omidSession.adSession);
                    if (!startResult.success) {
                        omidSession.errorReporter.report(startResult.error);
                    }
                }

                // onLoaded runs last, so LOADED is set only after the view, layout and OMID
                // session are ready.
                me.onLoaded();
            }

            @Override
            public void onLoadFailed(AdException exc) {
                // without a cached ad, trigger the event timer once the media config is due for refresh
                if (exc.getErrorCode() == FiveAdListener.ErrorCode.NO_CACHED_AD) {
                    AdSnapshot cachedState =
                            me.dependencies.adStateCache.getCacheData();
                    long oldestAcceptableTime;
                    MediaConfig mediaConfig =
                            cachedState.mediaConfig;
                    // oldestAcceptableTime is when the cached media config becomes stale. With
                    // timestamp 1000000 and refreshIntervalMs 600000 it is 1600000, and the timer
                    // fires only when now is strictly later. The error is reported either way.
                    if (mediaConfig != null) {
                        oldestAcceptableTime = cachedState.timestamp + mediaConfig.refreshIntervalMs;
                    } else {
                        // default to 30 min
                        oldestAcceptableTime = cachedState.timestamp + 1800000L;
                    }
                    long currentTime = me.dependencies.clock.now();
                    if (currentTime > oldestAcceptableTime) {
                        me.dependencies.adLauncher.start();
                    }
                }
                me.onError(exc, 0);
            }
        };

        // Checking and setting the state in one locked block keeps two concurrent load calls from
        // both passing the NOT_LOADED check.
        synchronized (stateLock) {
            if (state != FiveAdState.NOT_LOADED) {
                onError(new AdException(ErrorCode.INVALID_STATE), 0);
                return;
            }
            state = FiveAdState.LOADING;
        }

        dependencies.adLoader.load(useCache, slotConfig, listener);
    }

    public void updateSoundSetting(boolean soundEnabled) {
        EnabledState setting = soundEnabled ? EnabledState.ENABLED : EnabledState.DISABLED;
        SoundSettingUpdate update = new SoundSettingUpdate(setting);
        // The setting goes to the SDK before the local sound state changes.
        dependencies.updateSoundSetting(update);
        this.setSoundOn(soundEnabled);
    }

    public void handleClick(boolean isButtonPressed) {
        BaseAdView adVideoView = videoViewRef.get();
        // Position is the current playback time, or 0 without a view; every beacon and error below
        // uses it.
        int position = adVideoView != null ? adVideoView.getPlaybackPosition() : 0;

        LoadedAd loadedAd = getLoadedAd();
        if (loadedAd == null) {
            onError(
                    new AdException(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLICK),
                    position);
            return;
        }
        {
            LoadedAd currentLoadedAd = loadedAdRef.get();
            if (currentLoadedAd == null) {
                onError(
                        new AdException(
                                ErrorCode
                                        .AD_CONTROLLER_LOADED_AD_UNAVAILABLE_DO_REDIRECT),
                        position);
            } else {
                Beacon clickBeacon = createBeacon(BeaconType.REDIRECT, position);
                // The redirect beacon records isButtonPressed; onClick passes false.
                clickBeacon.buttonPressed = isButtonPressed;
                String slotId = currentLoadedAd.slotContext.slotId;

                // When clickNotificationEnabled is set, the app's listener is told of the click, and
                // the same flag value is passed to RedirectTask.
                boolean clickNotified = dependencies.clickNotificationEnabled.get();
                if (clickNotified) {
                    this.listenerHolder.notifyClick();
                }

                // CLICK_BEACON pixels are fired before the redirect thread starts. The redirect
                // runs on a new thread, so this method returns without waiting for it.
                fireTrackingBeacons(TrackingEvent.CLICK_BEACON);
                new Thread(new RedirectTask(this, clickBeacon, currentLoadedAd, clickNotified)).start();
            }
        }

        if (loadedAd.omidSession != null) {
            // The OMID click interaction is posted to the main thread and uses the ad captured at
            // the start of the method.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    OmidSession omidSession = loadedAd.omidSession;
                    Object mediaEvents = omidSession.mediaEvents;
                    if (mediaEvents != null) {
                        Result result = OmidReflection.invoke(
                                OmidReflection.ADUSER_INTERACTION, void.class, mediaEvents, OmidReflection.INTERACTION_CLICK);
                        if (!result.success) {
                            omidSession.errorReporter.report(result.error);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onClose() {
        BaseAdView adVideoView = videoViewRef.get();
        int position = adVideoView != null ? adVideoView.getPlaybackPosition() : 0;

        // Closing goes through closeAd, which checks the state and sends the close beacon.
        this.closeAd(position);
    }

    public void onReplay() {
        BaseAdView adVideoView = videoViewRef.get();
        int position = adVideoView != null ? adVideoView.getPlaybackPosition() : 0;

        // A user replay always sends the replay beacon, unlike the automatic replay chosen in
        // onViewThrough.
        this.replay(position, true);
    }

    public void onHostResume() {
        BaseAdView adVideoView = videoViewRef.get();
        if (adVideoView != null) {
            // Clears the view's suspended state when the host resumes.
            adVideoView.clearSuspended();
        }
    }

    @Override
    public void onViewThrough(int position) {
        LoadedAd loadedAd = getLoadedAd();
        if (loadedAd == null) {
            onError(
                    new AdException(
                            ErrorCode
                                    .AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEW_THROUGH),
                    position);
            return;
        }
        long mediaTime = position;
        // The tracker hears of completion on every view-through, even when the beacon has already
        // been sent.
        beaconTracker.onComplete(mediaTime);
        if (!this.viewThroughSent) {
            this.viewThroughSent = true;
            Beacon viewThroughBeacon = createBeacon(BeaconType.VIEW_THROUGH, mediaTime);
            dependencies.beaconSender.send(viewThroughBeacon);

            fireTrackingBeacons(TrackingEvent.VT_100);
        }
        CacheOption cacheOption = loadedAd.ad.cacheOption;
        // A null, NONE or VIEW_THROUGH cache option disables the cached ad after one full view and
        // starts the launcher; other options keep it.
        if (cacheOption == null
                || cacheOption == CacheOption.NONE
                || cacheOption == CacheOption.VIEW_THROUGH) {
            dependencies.cacheManager.disableAd(loadedAd.ad.id);
            dependencies.adLauncher.start();
        }

        if (this.fullScreenView != null) {
            FullScreenAdController fullScreenAdController = this.fullScreenView;
            if (fullScreenAdController != null) {
                // The full-screen controller updates itself for the finished video.
                fullScreenAdController.handleStateChange();
            }
        }
        this.listenerHolder.handler.post(new NotifyViewThroughTask(this.listenerHolder));

        FormatConfig formatConfig = getFormatConfig();
        ContinueConfig continueInfo = null;
        if (formatConfig != null) {
            continueInfo = formatConfig.continueConfig;
        }
        // NONE is the default when there is no format or continue config, so no replay follows.
        ContinueMode continuePlayback = ContinueMode.NONE;
        if (continueInfo != null) {
            continuePlayback = continueInfo.mode;
        }
        // REPLAY_WITH_BEACON replays with a replay beacon, REPLAY_WITHOUT_BEACON without one
        switch (continuePlayback) {
            case REPLAY_WITH_BEACON:
                this.replay(position, true);
                break;
            case REPLAY_WITHOUT_BEACON:
                this.replay(position, false);
                break;
            default:
                break;
        }

        // The MoatBridge complete event goes out after any replay has been started.
        this.trackMoatEvent(MoatBridge.EventType.AD_EVT_COMPLETE, null);
        ContentLayout layout = this.adLayout;
        if (layout != null) {
            BaseAdView adVideoView = layout.videoView;
            if (adVideoView != null) {
                layout.onMediaStateChanged();
            }
        }
        // The OMID complete event is invoked on the calling thread here, not posted.
        OmidSession omidSession = loadedAd.omidSession;
        if (omidSession != null) {
            Object mediaEvents = omidSession.mediaEvents;
            if (mediaEvents != null) {
                Result result = OmidReflection.invoke(OmidReflection.COMPLETE, void.class, mediaEvents);
                if (!result.success) {
                    omidSession.errorReporter.report(result.error);
                }
            }
        }
    }

    @Override
    public void onPause(int position) {
        // The tracker is paused first, before the loaded-ad check.
        beaconTracker.pause();
        LoadedAd loadedAd = getLoadedAd();
        if (loadedAd == null) {
            onError(
                    new AdException(
                            ErrorCode
                                    .AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_PAUSE),
                    position);
            return;
        }

        // A pause sends a beacon, PAUSE pixels, the MoatBridge paused event, the listener post and
        // the OMID pause, in that order.
        Beacon beacon = createBeacon(BeaconType.PAUSE, position);
        dependencies.beaconSender.send(beacon);

        fireTrackingBeacons(TrackingEvent.PAUSE);
        this.trackMoatEvent(MoatBridge.EventType.AD_EVT_PAUSED, position);
        this.listenerHolder.handler.post(new NotifyPauseTask(this.listenerHolder));
        OmidSession omidSession = loadedAd.omidSession;
        if (omidSession != null) {
            Object mediaEvents = omidSession.mediaEvents;
            if (mediaEvents != null) {
                Result result = OmidReflection.invoke(OmidReflection.PAUSE, void.class, mediaEvents);
                if (!result.success) {
                    omidSession.errorReporter.report(result.error);
                }
            }
        }
    }

    @Override
    public void onChoice(int choice) {
        BaseAdView adVideoView = videoViewRef.get();
        int position = adVideoView != null ? adVideoView.getPlaybackPosition() : 0;

        LoadedAd loadedAd = getLoadedAd();
        if (loadedAd == null) {
            onError(new AdException(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_ANSWER), position);
        } else {
            // The answer goes out as a questionnaire beacon whose extra ch holds the choice as
            // text, so choice 2 gives ch=2. No pixels, listener post or tracker events follow.
            Map<String, String> value = new HashMap<>();
            value.put("ch", "" + choice);

            Beacon beacon = createBeacon(BeaconType.QUESTIONNAIRE, position);
            beacon.extras = value;

            dependencies.beaconSender.send(beacon);
        }
    }

    @Override
    public void onResume(int position) {
        LoadedAd loadedAd = getLoadedAd();
        if (loadedAd == null) {
            onError(
                    new AdException(
                            ErrorCode
                                    .AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_RESUME),
                    position);
            return;
        }
        // Resume mirrors onPause with the MoatBridge PLAYING event; the beacon tracker is not
        // restarted in this method.
        Beacon beacon = createBeacon(BeaconType.RESUME, position);
        dependencies.beaconSender.send(beacon);

        fireTrackingBeacons(TrackingEvent.RESUME);
        this.trackMoatEvent(MoatBridge.EventType.AD_EVT_PLAYING, position);
        this.listenerHolder.handler.post(new NotifyResumeTask(this.listenerHolder));
        OmidSession omidSession = loadedAd.omidSession;
        if (omidSession != null) {
            Object mediaEvents = omidSession.mediaEvents;
            if (mediaEvents != null) {
                Result result = OmidReflection.invoke(OmidReflection.RESUME, void.class, mediaEvents);
                if (!result.success) {
                    omidSession.errorReporter.report(result.error);
                }
            }
        }
    }

    public void closeAd(int position) {
        synchronized (this.stateLock) {
            // Allowed from LOADED or ERROR, so an ad that failed can still be closed. NOT_LOADED,
            // LOADING and CLOSED report INVALID_STATE, which moves the state to ERROR.
            if (this.state != FiveAdState.LOADED && this.state != FiveAdState.ERROR) {
                onError(new AdException(ErrorCode.INVALID_STATE), position);
                return;
            }

            this.state = FiveAdState.CLOSED;
        }
        LoadedAd loadedAd = this.getLoadedAd();
        if (loadedAd == null) {
            this.onError(new AdException(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLOSE), position);
        } else {
            // The beacon, the pixels and the MoatBridge stopped event are sent before the views
            // are released.
            Beacon beacon = this.createBeacon(BeaconType.CLOSE, position);
            this.dependencies.beaconSender.send(beacon);

            this.fireTrackingBeacons(TrackingEvent.CLOSE);
            this.trackMoatEvent(MoatBridge.EventType.AD_EVT_STOPPED, position);
            this.releaseViews();

            this.listenerHolder.handler.post(new NotifyCloseTask(this.listenerHolder));

            if (this.moatSession != null) {
                // Tracking stops only after the stopped event above has been dispatched or posted.
                MoatBridge.runSafely("stop tracking", new MoatBridge.Task() {
                    @Override
                    public void onError(Throwable throwable) {
                        dependencies.logger.log(throwable);
                    }

                    @Override
                    public void run() throws MoatException {
                        AdController.this.moatSession.stopTracking();
                    }
                });
            }

            OmidSession omidSession = loadedAd.omidSession;
            if (omidSession != null) {
                Result result = OmidReflection.invoke(OmidReflection.FINISH, void.class, omidSession.adSession);
                if (!result.success) {
                    omidSession.errorReporter.report(result.error);
                }
            }
            // The ad's resources are released last, after the OMID session is finished.
            loadedAd.resources.release();
        }
    }

    public final void onLoaded() {
        synchronized (this.stateLock) {
            // Only a controller still in LOADING becomes LOADED. If an error already set ERROR,
            // the onError call below returns at once and nothing is sent.
            if (this.state != FiveAdState.LOADING) {
                this.onError(new AdException(ErrorCode.INVALID_STATE), 0);
                return;
            }
            this.state = FiveAdState.LOADED;
        }
        // The load beacon uses position 0 because nothing has played yet.
        Beacon beacon = this.createBeacon(BeaconType.LOAD, 0L);
        this.dependencies.beaconSender.send(beacon);

        this.fireTrackingBeacons(TrackingEvent.LOADED);
        this.listenerHolder.handler.post(new NotifyLoadTask(this.listenerHolder));
    }

    @Override
    public void onImpression(long mediaTime) {
        synchronized (this.stateLock) {
            // Impressions are accepted only in LOADED; the lock is released before any beacon is
            // sent.
            if (this.state != FiveAdState.LOADED) {
                this.onError(new AdException(ErrorCode.INVALID_STATE), 0);
                return;
            }
        }

        LoadedAd loadedAd = getLoadedAd();
        if (loadedAd == null) {
            this.onError(new AdException(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_IMPRESSION), 0);
            return;
        }

        long currentTime = this.dependencies.clock.now();
        // The impression time is stored on the loaded ad before any beacon is built, so this
        // beacon and every later one carry it through createBeacon.
        loadedAd.setImpressionTime(currentTime);

        Beacon impressionBeacon = this.createBeacon(BeaconType.IMPRESSION, mediaTime);
        impressionBeacon.timing = loadedAd.ad.impression.timing;
        this.dependencies.beaconSender.send(impressionBeacon);
        this.fireTrackingBeacons(TrackingEvent.IMPRESSION);

        Ad ad = loadedAd.ad;
        // UNTIL_IMPRESSION removes the ad from the cache; otherwise a START cache option only
        // disables it.
        if (ad.cachePolicy == CachePolicy.UNTIL_IMPRESSION) {
            this.dependencies.cacheManager.removeAd(ad);
        } else if (ad.cacheOption == CacheOption.START) {
            this.dependencies.cacheManager.disableAd(ad.id);
        }

        // The launcher is started after every accepted impression, whatever the cache policy.
        this.dependencies.adLauncher.start();

        // The listener's impression post happens here only for image creatives.
        if (loadedAd.ad.creativeType == CreativeType.IMAGE) {
            this.listenerHolder.handler.post(new NotifyImpressionTask(this.listenerHolder));
        }
    }

    @Override
    public void onReady() {
        // Registration happens on every call, before the loaded-ad check.
        this.dependencies.systemEventsRegistry.register(this);
        LoadedAd loadedAd = getLoadedAd();
        if (loadedAd == null) {
            return;
        }
        // With OnLoad timing, MoatBridge tracking starts once the view is ready and is posted to
        // the main thread; Impression timing waits for onVideoStart.
        if (MoatBridge.status == MoatStatus.EXISTS_AND_ENABLED && this.moatSession == null) {
            ThirdPartyConfig thirdPartyConfig = loadedAd.ad.thirdParty;
            if (thirdPartyConfig != null) {
                final MoatConfig moatConfig = thirdPartyConfig.moat;
                if (moatConfig != null && moatConfig.startTiming == MoatStartTiming.OnLoad) {
                    this.mainHandler.post(new Task() {
                        @Override
                        public void execute() throws Exception {
                            trackVideoAd(AdController.this, loadedAd);
                        }
                    });
                }
            }
        }
        OmidSession omidSession = loadedAd.omidSession;
        if (omidSession != null) {
            // OMID's loaded event goes through the adEvents object, not mediaEvents.
            Result result = OmidReflection.invoke(OmidReflection.LOADED, void.class, omidSession.adEvents);
            if (!result.success) {
                omidSession.errorReporter.report(result.error);
            }
        }
    }

    @Override
    public void onError(AdException exc, int position) {
        synchronized (this.stateLock) {
            // An error while already in ERROR is dropped, so repeated failures send one error
            // beacon and one listener post. loadedAd may be null here, as when loading itself
            // failed.
            if (this.state == FiveAdState.ERROR) {
                return;
            }
            this.state = FiveAdState.ERROR;
        }

        LoadedAd loadedAd = this.getLoadedAd();
        ErrorBeacon errorBeacon = new ErrorBeacon(loadedAd, slotConfig, exc, this.isSoundOn(), position);
        this.dependencies.beaconSender.sendError(errorBeacon);

        this.fireTrackingBeacons(TrackingEvent.ERROR);
        FiveAdListener.ErrorCode code = exc.getErrorCode();
        this.listenerHolder.handler.post(new NotifyErrorTask(this.listenerHolder, code));

        // View removal is posted so it runs on the UI thread, whatever thread reported the error.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                releaseViewsOf(AdController.this);
            }
        });
    }

    /**
     * These static delegates let the anonymous tasks call instance methods through an explicit
     * controller.
     */
    public static void releaseViewsOf(AdController controller) {
        controller.releaseViews();
    }

    public static void trackMoatEventOf(AdController controller, MoatBridge.EventType eventType, Integer position) {
        controller.trackMoatEvent(eventType, position);
    }

    public static Result<Activity> getActivityOf(AdController controller) {
        return controller.getActivity();
    }

    public final void trackMoatEvent(MoatBridge.EventType eventType, Integer position) {
        // position may be null, as it is for the start and complete events.
        if (this.moatSession == null) {
            return;
        }
        // On the main thread the event is dispatched at once and failures are logged. From any
        // other thread the same call is posted to mainHandler and checked again there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                this.moatSession.dispatchEvent(new MoatBridge.AdEvent(eventType, position, null));
            } catch (MoatException exception) {
                dependencies.logger.log(exception);
            }
        } else {
            mainHandler.post(new Task() {
                @Override
                public void execute() {
                    trackMoatEventOf(AdController.this, eventType, position);
                }
            });
        }
    }

    public static void trackVideoAd(AdController me, LoadedAd loadedAd) {
        me.dependencies.logger.log("com.elvovia.ad.a", "start to trackVideoAd");

        Ad adInfo = loadedAd.ad;
        // Tracking needs a MoatBridge config in the ad, a view and an active player. Otherwise
        // only a log line is written and moatSession stays null, so a later start timing may try
        // again.
        if (adInfo != null
                && adInfo.thirdParty != null
                && adInfo.thirdParty.moat != null) {
            BaseAdView videoView = me.videoViewRef.get();
            if (videoView == null) {
                me.dependencies.logger.log("com.elvovia.ad.a", "adVideoView == null on Moat enable timing");
            } else if (videoView.isPlayerActive()) {
                MoatConfig moatConfig = loadedAd.ad.thirdParty.moat;
                try {
                    me.moatSession = MoatBridge.TrackerFactory.getInstance()
                            .createTracker(new MoatBridge.TrackerConfig(moatConfig.partnerCode));

                    // Metadata keys and values both go through expandMacros, so {{SLOT_ID}} in
                    // either one becomes the slot id.
                    Map<String, String> metadata = new HashMap<>();
                    for (MoatMetadataEntry pair : moatConfig.metadata) {
                        metadata.put(me.expandMacros(pair.key), me.expandMacros(pair.value));
                    }
                    // The player's duration is used when it is positive; a view reporting 0 falls
                    // back to the ad's configured duration.
                    Integer duration = videoView.getDuration() > 0
                            ? Integer.valueOf(videoView.getDuration()) : loadedAd.ad.duration;
                    me.moatSession.trackVideoAd(metadata, duration, videoView);

                    // tracking started at impression: the start event has already happened
                    if (moatConfig.startTiming == MoatStartTiming.Impression) {
                        me.trackMoatEvent(MoatBridge.EventType.AD_EVT_START, null);
                    }
                } catch (MoatException exception) {
                    me.dependencies.logger.log(exception);
                }
            } else {
                me.dependencies.logger.log(
                        "com.elvovia.ad.a", "mediaPlayer is not available on Moat enable timing");
            }
        }
    }

    public final void enterFullScreen(Activity activity, int position) {
        // Does nothing without a view, a loaded ad or a full-screen config. A null activity is
        // resolved through getActivity, and a failure there is logged and ends the call.
        BaseAdView videoView = videoViewRef.get();
        LoadedAd loadedAd = getLoadedAd();
        FormatConfig formatConfig = getFormatConfig();
        if (videoView == null
                || loadedAd == null
                || formatConfig == null
                || formatConfig.fullScreenConfig == null) {
            return;
        }

        if (activity == null) {
            Result<Activity> activityResult = getActivity();
            if (!activityResult.success) {
                dependencies.logger.log(activityResult.error);
                return;
            }
            activity = activityResult.value;
        }
        // fullScreenView is set before the beacon below is built, so the enter beacon already
        // reports FULL_SCREEN.
        fullScreenView =
                new FullScreenAdController(
                        activity,
                        videoView,
                        this,
                        loadedAd,
                        formatConfig.fullScreenConfig,
                        adPresenter,
                        this,
                        dependencies);

        final FullScreenAdController fullScreen = fullScreenView;
        // Android requires window features to be requested before setContentView, which comes
        // further down.
        fullScreen.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fullScreen.dialog.getWindow().getDecorView().setSystemUiVisibility(fullScreen.originalUiVisibility);
        FullScreenDisplayConfig displayConfig = fullScreen.fullScreenAd.displayConfig;
        // Without useInsets, the content gets a zero inset.
        if (!displayConfig.useInsets) {
            fullScreen.applyInset(0);
        }
        // LANDSCAPE and PORTRAIT lock the orientation; FOLLOW_DEVICE leaves the
        // activity's orientation untouched.
        switch (displayConfig.orientation) {
            case LANDSCAPE:
                fullScreen.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case PORTRAIT:
                fullScreen.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default:
                break;
        }
        fullScreen.dialog.setContentView(fullScreen.container);
        fullScreen.dialog.setOnDismissListener(new FullScreenDismissListener(fullScreen));
        // A finished video goes straight to the completed-state handling; otherwise the primary
        // view is built for playback.
        if (fullScreen.playbackController.isPlaybackCompleted()) {
            fullScreen.handleStateChange();
        } else {
            fullScreen.rebuildPrimaryView();
        }

        // Post this part of open step to the next message loop
        fullScreen.mainHandler.post(new FullScreenShowTask(fullScreen));

        dependencies.beaconSender.send(createBeacon(BeaconType.ENTER_FULL_SCREEN, position));
        trackMoatEvent(MoatBridge.EventType.AD_EVT_ENTER_FULLSCREEN, position);

        // The OMID full-screen player state is sent only for the custom layout format.
        if (slotConfig.format == FiveAdFormat.CUSTOM_LAYOUT
                && loadedAd.omidSession != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    OmidSession omidSession = loadedAd.omidSession;
                    Object mediaEvents = omidSession.mediaEvents;
                    if (mediaEvents != null) {
                        Result result = OmidReflection.setPlayerState(mediaEvents,
                                OmidReflection.PLAYER_STATE_FULLSCREEN);
                        if (!result.success) {
                            omidSession.errorReporter.report(result.error);
                        }
                    }
                }
            });
        }
    }

    public void openUrl(String url) {
        // A view is needed for the playback position; without one the URL is neither sent as a
        // beacon nor opened.
        BaseAdView videoView = videoViewRef.get();
        if (videoView == null) {
            return;
        }
        int position = videoView.getPlaybackPosition();
        Map<String, String> value = new HashMap<>();
        value.put("to", url);

        Beacon beacon = createBeacon(BeaconType.OPEN_URL, position);
        beacon.extras = value;

        dependencies.beaconSender.send(beacon);

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is not an Activity,
        // such as an application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startIntent(AdController me, Intent intent) {
        me.context.startActivity(intent);
    }

    /**
     * Needs a loaded ad. The mode is FULL_SCREEN whenever fullScreenView is set. Each beacon
     * carries the current sound flag, cache origin, impression time and maxVisibleRatio so far.
     */
    public final Beacon createBeacon(BeaconType beaconType, long position) {
        BeaconScreenMode beaconMode =
                this.fullScreenView != null ?
                        BeaconScreenMode.FULL_SCREEN :
                        BeaconScreenMode.NORMAL;
        LoadedAd loadedAd = getLoadedAd();
        return new Beacon(
                loadedAd.ad,
                loadedAd.slotContext,
                beaconType,
                beaconMode,
                isSoundOn(),
                loadedAd.fromCache,
                position,
                loadedAd.getImpressionTime(),
                this.maxVisibleRatio);
    }

    public final void replay(int position, boolean sendBeacon) {
        LoadedAd loadedAd = getLoadedAd();
        if (loadedAd == null) {
            onError(
                    new AdException(
                            ErrorCode
                                    .AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_REPLAY),
                    position);
        } else {
            // The beacon and REWIND pixels depend on sendBeacon. The MoatBridge playing event at
            // position 0, the view replay and the listener post happen in both cases.
            if (sendBeacon) {
                Beacon beacon = createBeacon(BeaconType.REPLAY, position);
                dependencies.beaconSender.send(beacon);
                fireTrackingBeacons(TrackingEvent.REWIND);
            }
            trackMoatEvent(MoatBridge.EventType.AD_EVT_PLAYING, 0);
            BaseAdView videoView = this.videoViewRef.get();
            if (videoView != null) {
                videoView.replay();
            }
            this.listenerHolder.handler.post(new NotifyReplayTask(this.listenerHolder));
        }
    }

    @Override
    public void onClick() {
        // A click on the ad itself counts as no button press.
        handleClick(false);
    }

    @Override
    public void onStalled(int position) {
        // Stalling pauses the beacon tracker. Without a loaded ad nothing else happens, and unlike
        // a pause no error is reported.
        beaconTracker.pause();
        LoadedAd loadedAd = getLoadedAd();
        if (loadedAd != null) {
            Beacon beacon = createBeacon(BeaconType.STALLED, position);
            dependencies.beaconSender.send(beacon);
            this.listenerHolder.handler.post(new NotifyStallTask(this.listenerHolder));
            OmidSession omidSession = loadedAd.omidSession;
            if (omidSession != null) {
                Object mediaEvents = omidSession.mediaEvents;
                if (mediaEvents != null) {
                    Result result = OmidReflection.invoke(OmidReflection.BUFFER_START, void.class, mediaEvents);
                    if (!result.success) {
                        omidSession.errorReporter.report(result.error);
                    }
                }
            }
        }
    }

    @Override
    public void onRecovered(int position) {
        LoadedAd loadedAd = getLoadedAd();
        if (loadedAd != null) {
            // Recovery sends its beacon and the OMID buffer finish, but the beacon tracker is not
            // resumed in this method.
            Beacon beacon = createBeacon(BeaconType.RECOVERED, position);
            dependencies.beaconSender.send(beacon);
            this.listenerHolder.handler.post(new NotifyRecoverTask(this.listenerHolder));
            OmidSession omidSession = loadedAd.omidSession;
            if (omidSession != null) {
                Object mediaEvents = omidSession.mediaEvents;
                if (mediaEvents != null) {
                    Result result = OmidReflection.invoke(OmidReflection.BUFFER_FINISH, void.class, mediaEvents);
                    if (!result.success) {
                        omidSession.errorReporter.report(result.error);
                    }
                }
            }
        }
    }

    @Override
    public void onVideoStart() {
        LoadedAd loadedAd = getLoadedAd();
        if (loadedAd == null) {
            onError(
                    new AdException(
                            ErrorCode
                                    .AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIDEO_START),
                    0);
            return;
        }
        this.listenerHolder.handler.post(new NotifyPlayTask(this.listenerHolder));
        // Impression timing starts MoatBridge tracking here if none exists, and trackVideoAd then
        // sends the start event itself. Other timings expect the tracker from onReady and send
        // start directly; trackMoatEvent drops it if no tracker was created.
        if (MoatBridge.status == MoatStatus.EXISTS_AND_ENABLED) {
            ThirdPartyConfig thirdPartyConfig = loadedAd.ad.thirdParty;
            if (thirdPartyConfig != null) {
                final MoatConfig moatConfig = thirdPartyConfig.moat;
                if (moatConfig != null) {
                    if (moatConfig.startTiming == MoatStartTiming.Impression) {
                        if (this.moatSession == null) {
                            this.mainHandler.post(new Task() {
                                @Override
                                public void execute() throws Exception {
                                    trackVideoAd(AdController.this, loadedAd);
                                }
                            });
                        }
                    } else {
                        this.trackMoatEvent(MoatBridge.EventType.AD_EVT_START, null);
                    }
                }
            }
        }
        if (loadedAd.omidSession != null) {
            // OMID takes seconds while ad.duration is in milliseconds, so 15000 gives 15.0. The
            // volume is 1.0 with sound on and 0.0 with it off.
            float duration = loadedAd.ad.duration.intValue() / 1000.0f;
            float mediaVolume = this.isSoundOn() ? 1.0f : 0.0f;
            OmidSession omidSession = loadedAd.omidSession;
            Object mediaEvents = omidSession.mediaEvents;
            if (mediaEvents != null) {
                Result result = OmidReflection.invoke(OmidReflection.START, void.class, mediaEvents,
                        new Object[]{Float.valueOf(duration), Float.valueOf(mediaVolume)});
                if (!result.success) {
                    omidSession.errorReporter.report(result.error);
                }
            }
        }
    }

    @Override
    public void onMediaStateUpdate() {
        // The inline view's playback state is refreshed first, then the full-screen views are kept
        // in step with screen changes.
        BaseAdView adVideoView = videoViewRef.get();
        if (adVideoView != null) {
            adVideoView.updatePlayback();
        }
        FullScreenAdController fullScreen = fullScreenView;
        if (fullScreen != null) {
            int position = fullScreen.playbackController.getPlaybackPosition();
            // Screen metrics are read again first. Content is refreshed only when orientation or
            // rotation differs from the stored values, which are updated so the next call compares
            // against them.
            fullScreen.screen.update();
            Orientation newViewOrientation = fullScreen.screen.getOrientation();
            int newViewRotation = fullScreen.screen.getRotation();

            if (newViewOrientation != fullScreen.orientation
                    || newViewRotation != fullScreen.rotation) {
                fullScreen.orientation = newViewOrientation;
                fullScreen.rotation = newViewRotation;

                BaseFullscreenAdView primary = fullScreen.primaryView;
                if (primary != null) {
                    primary.refreshContent();
                }
                BaseFullscreenAdView secondary = fullScreen.secondaryView;
                if (secondary != null) {
                    secondary.refreshContent();
                }
            }
            // Progress goes to both views on every update, whether or not the screen changed.
            BaseFullscreenAdView primary = fullScreen.primaryView;
            if (primary != null) {
                primary.updateProgress(position);
            }
            BaseFullscreenAdView secondary = fullScreen.secondaryView;
            if (secondary != null) {
                secondary.updateProgress(position);
            }
        }
    }

    @Override
    public void onMovieTimeUpdate(int position) {
        LoadedAd loadedAd = getLoadedAd();
        if (loadedAd == null) {
            this.onError(
                    new AdException(
                            ErrorCode
                                    .AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOVIE_TIME_UPDATE),
                    position);
            return;
        }
        // Every time update reaches the beacon tracker, which may call back onPlayTimeBeacon.
        beaconTracker.onTimeUpdate(position);

        if (moatSession != null) {
            LoadedAd currentLoadedAd = loadedAdRef.get();
            if (currentLoadedAd == null) {
                onError(new AdException(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOAT_TIME_BEACON), position);
            } else {
                Ad ad = currentLoadedAd.ad;
                // Thresholds use integer math and a strict comparison. With duration 10000 they
                // are 2500, 5000 and 7500, and a position of exactly 2500 does not yet fire the
                // first quartile. A jump past several thresholds fires each of them in the same
                // call.
                if ((position > ad.duration.intValue() * 1 / 4) && !this.firstQuartileSent) {
                    this.firstQuartileSent = true;
                    trackMoatEvent(MoatBridge.EventType.AD_EVT_FIRST_QUARTILE, position);
                }
                if ((position > ad.duration.intValue() * 2 / 4) && !this.midpointSent) {
                    this.midpointSent = true;
                    trackMoatEvent(MoatBridge.EventType.AD_EVT_MID_POINT, position);
                }
                if ((position > ad.duration.intValue() * 3 / 4) && !this.thirdQuartileSent) {
                    this.thirdQuartileSent = true;
                    trackMoatEvent(MoatBridge.EventType.AD_EVT_THIRD_QUARTILE, position);
                }
            }
        }
        // set video progress
        int progress = Math.min(position, loadedAd.ad.duration.intValue());

        // Progress is capped at the duration, so position 10200 with duration 10000 shows 10000 in
        // the layout and full-screen views.
        ContentLayout layout = this.adLayout;
        if (layout != null) {
            layout.updateProgress(progress, loadedAd.ad.duration.intValue());
        }

        FullScreenAdController fullScreen = fullScreenView;
        if (fullScreen != null) {
            fullScreen.onProgress(progress, loadedAd.ad.duration.intValue());
        }
    }

    @Override
    public void onHtmlContentError(Throwable throwable) {
        BaseAdView adVideoView = videoViewRef.get();
        int position = adVideoView != null ? adVideoView.getPlaybackPosition() : 0;
        // The HTML failure is kept as the cause of the error reported at the current position.
        onError(new AdException(ErrorCode.HTML_CONTENT_ERROR, null, throwable), position);
    }

    @Override
    public void onVisibleRatioChange(long time, double visibleRatio) {
        // maxVisibleRatio only grows from 0.0. Readings of 0.3, 0.8 and 0.5 leave 0.8, which every
        // later beacon carries.
        maxVisibleRatio = Math.max(maxVisibleRatio, visibleRatio);
        // The tracker gets the raw reading with its time, not the running maximum.
        beaconTracker.onVisibleRatioMeasured(time, visibleRatio);
    }

    @Override
    public void onPlayTimeBeacon(long playFromPosition, BeaconTiming timing) {
        LoadedAd loadedAd = getLoadedAd();
        if (loadedAd == null) {
            onError(new AdException(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_PLAY_TIME_BEACON),
                    (int) playFromPosition);
            return;
        }

        // Each timing matches at most one OMID branch. The three impression timings record an
        // impression only when the session's configured impression type matches, and the quartile
        // timings are compared with the tracker's own timing values.
        if (loadedAd.omidSession != null) {
            if (timing.equals(ImpressionBeacons.ONE_PIXEL)) {
                OmidSession omidSession = loadedAd.omidSession;
                if (omidSession.config.impressionType == ImpressionType.onePixel) {
                    omidSession.recordImpression();
                }
            } else if (timing.equals(ImpressionBeacons.VIEWABLE)) {
                OmidSession omidSession = loadedAd.omidSession;
                if (omidSession.config.impressionType == ImpressionType.viewable) {
                    omidSession.recordImpression();
                }
            } else if (timing.equals(ImpressionBeacons.OTHER)) {
                OmidSession omidSession = loadedAd.omidSession;
                if (omidSession.config.impressionType == ImpressionType.other) {
                    omidSession.recordImpression();
                }
            } else if (timing.equals(beaconTracker.firstQuartileTiming)) {
                OmidSession omidSession = loadedAd.omidSession;
                Object mediaEvents = omidSession.mediaEvents;
                if (mediaEvents != null) {
                    Result result = OmidReflection.invoke(OmidReflection.FIRST_QUARTILE, void.class, mediaEvents);
                    if (!result.success) {
                        omidSession.errorReporter.report(result.error);
                    }
                }
            } else if (timing.equals(beaconTracker.midpointTiming)) {
                OmidSession omidSession = loadedAd.omidSession;
                Object mediaEvents = omidSession.mediaEvents;
                if (mediaEvents != null) {
                    Result result = OmidReflection.invoke(OmidReflection.MIDPOINT, void.class, mediaEvents);
                    if (!result.success) {
                        omidSession.errorReporter.report(result.error);
                    }
                }
            } else if (timing.equals(beaconTracker.thirdQuartileTiming)) {
                OmidSession omidSession = loadedAd.omidSession;
                Object mediaEvents = omidSession.mediaEvents;
                if (mediaEvents != null) {
                    Result result = OmidReflection.invoke(OmidReflection.THIRD_QUARTILE, void.class, mediaEvents);
                    if (!result.success) {
                        omidSession.errorReporter.report(result.error);
                    }
                }
            }
        }

        // The ad's own beacon for this timing, if it has one, goes out with the timing attached.
        BeaconConfig beaconConfig = loadedAd.ad.findBeaconConfig(timing);
        if (beaconConfig != null) {
            Beacon beacon = this.createBeacon(beaconConfig.type, playFromPosition);
            beacon.timing = timing;

            this.dependencies.beaconSender.send(beacon);
        }

        // Trackers for the timing are sent on every call, without the per-URL dedupe done in
        // fireTrackingBeacons.
        for (TrackingPixel pixel : loadedAd.ad.findTrackers(timing)) {
            this.dependencies.beaconSender.sendUrl(pixel.url);
        }
    }

    @Override
    public void onViewableImpression(long mediaTime) {
        LoadedAd loadedAd = getLoadedAd();
        if (loadedAd == null) {
            onError(new AdException(ErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEWABLE_IMPRESSION),
                    (int) mediaTime);
            return;
        }
        // The viewable impression beacon takes its timing from the ad config, then the pixels
        // fire, then the launcher is started.
        Beacon beacon = createBeacon(BeaconType.VIMP, mediaTime);
        beacon.timing = loadedAd.ad.viewableImpression.timing;
        dependencies.beaconSender.send(beacon);
        fireTrackingBeacons(TrackingEvent.VIEWABLE_IMPRESSION);
        dependencies.adLauncher.start();
    }

    public final void fireTrackingBeacons(TrackingEvent eventType) {
        // Sends the URLs of pixels whose event matches; with no loaded ad or no pixel list,
        // nothing is sent.
        LoadedAd loadedAd = getLoadedAd();
        if (loadedAd == null) {
            return;
        }
        List<TrackingPixel> pixels = loadedAd.ad.trackingPixels;
        if (pixels == null) {
            return;
        }

        for (TrackingPixel pixel : pixels) {
            if (pixel.event != eventType) {
                continue;
            }

            String pixelUrl = pixel.url;
            // non-repeatable events send each URL only once
            if (!eventType.repeatable) {
                // For a non-repeatable event whose pixels have URLs A, A and B, the first call
                // sends A and B once and later calls send nothing. A repeatable event sends A
                // twice and B once on every call.
                if (!this.trackedBeacons.containsKey(eventType)) {
                    this.trackedBeacons.put(eventType, new HashSet<String>());
                }
                Set<String> tracked = this.trackedBeacons.get(eventType);
                if (!tracked.add(pixelUrl)) {
                    continue;
                }
            }

            this.dependencies.beaconSender.sendUrl(pixelUrl);
        }
    }
}
