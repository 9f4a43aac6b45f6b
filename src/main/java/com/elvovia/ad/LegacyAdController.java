/*
 * Runs one ad slot from loading through playback to close or error. load moves the state from
 * NOT_LOADED to LOADING and asks the loader; its callback stores the LoadedAd, builds a
 * BeaconTracker and calls markLoaded, which moves the state to LOADED. start or startInContainer
 * attaches an EndCardView to the container and adds the corner overlays. The view, the
 * system-event registry and the beacon tracker then call back into this object, which sends
 * beacons through environment.beaconSender, fires tracking-pixel URLs, forwards Moat events and
 * posts listener notifications on listenerDispatcher's handler. The state field is read and
 * written under lock, and the first error moves it to ERROR and releases the view on the main
 * thread.
 */
package com.elvovia.ad;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.LayoutInfo;
import com.elvovia.ad.internal.AdLoaderCallback;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.LoadCallback;
import com.elvovia.ad.internal.NotifyCloseTask;
import com.elvovia.ad.internal.NotifyErrorTask;
import com.elvovia.ad.internal.NotifyImpressionTask;
import com.elvovia.ad.internal.NotifyLoadTask;
import com.elvovia.ad.internal.NotifyPauseTask;
import com.elvovia.ad.internal.NotifyRecoverTask;
import com.elvovia.ad.internal.NotifyReplayTask;
import com.elvovia.ad.internal.NotifyResumeTask;
import com.elvovia.ad.internal.NotifyStallTask;
import com.elvovia.ad.internal.NotifyPlayTask;
import com.elvovia.ad.internal.NotifyViewThroughTask;
import com.elvovia.ad.internal.SoundSettingUpdate;
import com.elvovia.ad.internal.ViewListenerHolder;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.CachePolicy;
import com.elvovia.ad.internal.ad.EnabledState;
import com.elvovia.ad.internal.ad.CacheOption;
import com.elvovia.ad.internal.ad.beacon.BeaconConfig;
import com.elvovia.ad.internal.ad.beacon.BeaconTiming;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.ad.beacon.TrackingEvent;
import com.elvovia.ad.internal.ad.beacon.TrackingPixel;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.ad.format_config.ContinueMode;
import com.elvovia.ad.internal.ad.legacy_config.LegacyConfig;
import com.elvovia.ad.internal.ad.legacy_config.DisplayTiming;
import com.elvovia.ad.internal.ad.legacy_config.CornerPosition;
import com.elvovia.ad.internal.ad.third_party.MoatConfig;
import com.elvovia.ad.internal.ad.third_party.MoatStartTiming;
import com.elvovia.ad.internal.ad.third_party.MoatMetadataEntry;
import com.elvovia.ad.internal.ad.third_party.ThirdPartyConfig;
import com.elvovia.ad.internal.beacon.Beacon;
import com.elvovia.ad.internal.beacon.BeaconListener;
import com.elvovia.ad.internal.beacon.BeaconScreenMode;
import com.elvovia.ad.internal.beacon.BeaconTracker;
import com.elvovia.ad.internal.beacon.ErrorBeacon;
import com.elvovia.ad.internal.cache.AdSnapshot;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.moat.MoatException;
import com.elvovia.ad.internal.moat.MoatStatus;
import com.elvovia.ad.internal.moat.MoatBridge;
import com.elvovia.ad.internal.system.SystemEventListener;
import com.elvovia.ad.internal.view.EndCardContent;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One object serves as the listener for the ad view, for system events and for the beacon tracker,
 * so every callback shares the same loaded ad, state and overlay fields.
 */
public class LegacyAdController implements AdLifecycleListener, SystemEventListener, BeaconListener, HtmlAdView.WebEventListener {
    public final Context context;
    public final SdkCore environment;
    /**
     * Set by start and emptied with getAndSet by close and releaseView, so only the caller that
     * gets the view back pauses it.
     */
    public final AtomicReference<EndCardView> adView = new AtomicReference<>(null);
    public final AdContext adSlotInfo;
    /**
     * Filled only by the loader's success callback, so most handlers check it for null and report
     * a dedicated error code when it is empty.
     */
    public final AtomicReference<LoadedAd> loadedAdRef = new AtomicReference<>(null);
    /**
     * Stored by start so that replay can re-add the overlays with the same layout later.
     */
    public final AtomicReference<LayoutInfo> layoutRef = new AtomicReference<>(null);
    /**
     * Guards state and the adding and removing of the three overlay views in the container.
     */
    public final Object lock = new Object();
    public final FrameLayout container;
    public final ViewListenerHolder listenerDispatcher;
    public final Handler mainHandler;
    /**
     * Holds, for each non-repeatable event, the URLs already sent. It lives as long as the
     * controller, so a replay does not resend them.
     */
    public final EnumMap<TrackingEvent, Set<String>> sentBeacons = new EnumMap<>(TrackingEvent.class);
    /**
     * onViewThrough can run again after each replay, and this flag keeps the VIEW_THROUGH beacon
     * to one send.
     */
    public boolean viewThroughSent = false;
    public BeaconTracker beaconTracker = null;
    public final AtomicBoolean soundEnabled;
    public double maxVisibleRatio = 0.0d;
    /**
     * Moves NOT_LOADED to LOADING in load, LOADING to LOADED in markLoaded, LOADED or ERROR to
     * CLOSED in close, and anything to ERROR in onError.
     */
    public FiveAdState state = FiveAdState.NOT_LOADED;
    public MoatBridge.VideoTracker moatTracker = null;
    /**
     * The three quartile flags are never reset, including by replay, so each Moat quartile event
     * goes out at most once per controller.
     */
    public boolean firstQuartileSent = false;
    public boolean midpointSent = false;
    public boolean thirdQuartileSent = false;
    /**
     * The corner overlays are null while absent. addOverlays fills only the empty ones and
     * removeOverlays empties them again.
     */
    public View topLeftView = null;
    public View topRightView = null;
    public FrameLayout bottomRightLayout = null;
    public EndCardContent viewContainer = null;

    /**
     * Lets the Task posted by sendMoatEvent call back in, and the call then runs on the main
     * thread.
     */
    public static void dispatchMoatEvent(LegacyAdController controller, MoatBridge.EventType moatEvent, Integer position) {
        controller.sendMoatEvent(moatEvent, position);
    }

    /**
     * Creates the Moat tracker only when the ad has a Moat config and the view's player is active,
     * and logs and returns otherwise. Metadata keys and values get their placeholders filled. The
     * duration comes from the player when it is positive, otherwise from the ad. For example, if
     * getDuration returns 0 before the player is prepared, ad.duration is used.
     */
    public static void trackVideoAd(LegacyAdController controller, LoadedAd loadedAd) {
        controller.environment.logger.log("com.elvovia.ad.c0", "start to trackVideoAd");
        Ad ad = loadedAd.ad;
        if (ad == null) {
            return;
        }
        ThirdPartyConfig thirdPartyConfig = ad.thirdParty;
        if (thirdPartyConfig != null && thirdPartyConfig.moat != null) {
            EndCardView adVideoView = controller.adView.get();
            if (adVideoView == null) {
                controller.environment.logger.log("com.elvovia.ad.c0", "adVideoView == null on Moat enable timing");
                return;
            } else if (!adVideoView.isPlayerActive()) {
                controller.environment.logger.log("com.elvovia.ad.c0", "moviePlayer is not available on Moat enable timing");
                return;
            } else {
                MoatConfig moatConfig = loadedAd.ad.thirdParty.moat;
                try {
                    // If creation throws, the MoatException is caught below and logged, and
                    // moatTracker keeps its previous value.
                    controller.moatTracker = MoatBridge.TrackerFactory.getInstance().createTracker(new MoatBridge.TrackerConfig(moatConfig.partnerCode));
                    HashMap<String, String> metadata = new HashMap<>();
                    for (MoatMetadataEntry moatKeyValue : moatConfig.metadata) {
                        metadata.put(controller.replaceMacros(moatKeyValue.key), controller.replaceMacros(moatKeyValue.value));
                    }
                    Integer duration = adVideoView.moviePlayer.getDuration() > 0 ? Integer.valueOf(adVideoView.moviePlayer.getDuration()) : loadedAd.ad.duration;
                    controller.moatTracker.trackVideoAd(metadata, duration, adVideoView);
                    // With Impression timing, onVideoStart defers to this method, so START is sent
                    // right after the tracker begins tracking. Other timings send START from
                    // onVideoStart.
                    if (moatConfig.startTiming == MoatStartTiming.Impression) {
                        controller.sendMoatEvent(MoatBridge.EventType.AD_EVT_START, null);
                        return;
                    }
                    return;
                } catch (MoatException e) {
                    controller.environment.logger.logError(e);
                    return;
                }
            }
        }
    }

    public static void startActivity(LegacyAdController controller, Intent intent) {
        controller.context.startActivity(intent);
    }

    /**
     * Runs on the main thread through onError's post. It pauses the detached view once and removes
     * the container from its parent.
     */
    public static void releaseView(LegacyAdController controller) {
        EndCardView removed = controller.adView.getAndSet(null);
        if (removed != null) {
            removed.pausePlayback();
        }
        ViewUtils.removeFromParent(controller.container);
    }

    /**
     * Requires a loaded ad. Each caller checks for it first.
     */
    public final Beacon createBeacon(BeaconType beaconType, long position) {
        LoadedAd loadedAd = this.loadedAdRef.get();
        return new Beacon(loadedAd.ad, loadedAd.slotContext, beaconType, BeaconScreenMode.NORMAL, this.soundEnabled.get(), loadedAd.fromCache, position, loadedAd.getImpressionTime(), this.maxVisibleRatio);
    }

    /**
     * Returns null when nothing is loaded. onViewThrough treats that null as ContinueMode.NONE.
     */
    public FormatConfig getFormatConfig() {
        LoadedAd loadedAd = this.loadedAdRef.get();
        if (loadedAd == null) {
            return null;
        }
        return Ad.getFormatConfig(loadedAd.ad, this.adSlotInfo.slotId);
    }

    public LoadedAd getLoadedAd() {
        return this.loadedAdRef.get();
    }

    @Override
    public void onPlayTimeBeacon(long position, BeaconTiming timing) {
        LoadedAd loadedAd = this.loadedAdRef.get();
        if (loadedAd == null) {
            onError(new AdException(ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_PLAY_TIME_BEACON), (int) position);
            return;
        }
        BeaconConfig beaconMapping = loadedAd.ad.findBeaconConfig(timing);
        if (beaconMapping != null) {
            Beacon beacon = createBeacon(beaconMapping.type, position);
            beacon.timing = timing;
            this.environment.beaconSender.send(beacon);
        }
        for (TrackingPixel beaconEntry : loadedAd.ad.findTrackers(timing)) {
            this.environment.beaconSender.sendUrl(beaconEntry.url);
        }
    }

    /**
     * The flag is stored even when no view exists yet. start applies it to the view when playback
     * starts.
     */
    public final void applySound(boolean enabled, FrameLayout frameLayout) {
        EndCardView adVideoView = this.adView.get();
        this.soundEnabled.set(enabled);
        if (adVideoView != null) {
            adVideoView.setAudioEnabled(enabled);
        }
        if (frameLayout != null) {
            // setSoundEnabled passes the end-card frame layout or the bottom-right layout here,
            // and setSound passes the caller's layout. A null layout skips the button.
            ViewFactory.addToggleButton(this.context, frameLayout, this);
        }
        if (this.moatTracker != null) {
            final Double moatVolume;
            // Maps the boolean onto Moat's two volume constants.
            if (enabled) {
                moatVolume = MoatBridge.AdEvent.VOLUME_UNMUTED;
            } else {
                moatVolume = MoatBridge.AdEvent.VOLUME_MUTED;
            }
            // runSafely reports any failure of run to onError, which only logs it, so a Moat
            // failure does not stop the sound change.
            MoatBridge.runSafely("sound toggle to: " + moatVolume, new MoatBridge.Task() {
                @Override
                public void onError(Throwable e) {
                    LegacyAdController.this.environment.logger.logError(e);
                }

                @Override
                public void run() throws MoatException {
                    LegacyAdController.this.moatTracker.setPlayerVolume(moatVolume);
                }
            });
        }
    }

    /**
     * Fires every tracking pixel of the loaded ad whose event matches. Does nothing without a
     * loaded ad or pixel list. Repeatable events send each matching URL on every call. Other
     * events send a URL only when it is newly added to sentBeacons. For example, two pixels with
     * the same URL on a non-repeatable event produce one request, and a later call for that event
     * produces none.
     */
    public final void sendBeaconsFor(TrackingEvent beaconEvent) {
        LoadedAd loadedAd = this.loadedAdRef.get();
        if (loadedAd == null) {
            return;
        }
        Ad ad = loadedAd.ad;
        List<TrackingPixel> pixels = ad.trackingPixels;
        if (pixels == null) {
            return;
        }
        for (TrackingPixel beaconEntry : pixels) {
            if (beaconEntry.event == beaconEvent) {
                String url = beaconEntry.url;
                if (beaconEvent.repeatable) {
                    this.environment.beaconSender.sendUrl(url);
                } else {
                    // Non-repeatable beacons are sent at most once per URL
                    if (!this.sentBeacons.containsKey(beaconEvent)) {
                        this.sentBeacons.put(beaconEvent, new HashSet<String>());
                    }
                    // Set.add returns false for a URL already present, and that skips the send.
                    if (this.sentBeacons.get(beaconEvent).add(url)) {
                        this.environment.beaconSender.sendUrl(url);
                    }
                }
            }
        }
    }

    /**
     * Adds each corner overlay whose slot is empty and whose timing is ALL_TIME or
     * BEFORE_VIEW_THROUGH. Nothing is added without a layout or a view. The size is a fraction of
     * the screen width. For example, topLeftSize 0.1 on a 1080-pixel screen gives 108 pixels.
     * Because removeOverlays nulls the fields, a later call from replay adds them again.
     */
    public final void addOverlays(LoadedAd loadedAd, LayoutInfo adLayoutConfig) {
        DisplayTiming topLeftTiming;
        DisplayTiming topRightTiming;
        EndCardView adVideoView = this.adView.get();
        if (adLayoutConfig == null) {
            return;
        }
        if (adVideoView == null) {
            return;
        }
        LegacyConfig legacyConfig = ViewFactory.getLegacyConfig(loadedAd.slotContext.format, Ad.getFormatConfig(loadedAd.ad, this.adSlotInfo.slotId));
        // The timing is assigned inside the condition, so it is read only when the slot is empty
        // and a legacy config exists.
        if (this.topLeftView == null && legacyConfig != null && ((topLeftTiming = legacyConfig.topLeftTiming) == DisplayTiming.ALL_TIME || topLeftTiming == DisplayTiming.BEFORE_VIEW_THROUGH)) {
            // Casting to int truncates the product, so 0.15 × 1080 = 162.0 becomes 162.
            int size = (int) (legacyConfig.topLeftSize * adLayoutConfig.screenSize.width);
            synchronized (this.lock) {
                this.topLeftView = ViewFactory.createReplayButton(this.context, adVideoView, this);
                this.container.addView(this.topLeftView, ViewFactory.createCornerParams(CornerPosition.TOP_LEFT, size, 0, adLayoutConfig.screenSize.width, adLayoutConfig.screenSize.height));
            }
        }
        if (this.topRightView == null && legacyConfig != null && ((topRightTiming = legacyConfig.topRightTiming) == DisplayTiming.ALL_TIME || topRightTiming == DisplayTiming.BEFORE_VIEW_THROUGH)) {
            int size = (int) (legacyConfig.topRightSize * adLayoutConfig.screenSize.width);
            synchronized (this.lock) {
                this.topRightView = ViewFactory.createSkipButton(this.context, adVideoView, this);
                this.container.addView(this.topRightView, ViewFactory.createCornerParams(CornerPosition.TOP_RIGHT, size, 0, adLayoutConfig.screenSize.width, adLayoutConfig.screenSize.height));
            }
        }
        if (this.bottomRightLayout == null && legacyConfig != null) {
            DisplayTiming bottomRightTiming = legacyConfig.bottomRightTiming;
            if (bottomRightTiming == DisplayTiming.ALL_TIME || bottomRightTiming == DisplayTiming.BEFORE_VIEW_THROUGH) {
                int size = (int) (legacyConfig.bottomRightSize * adLayoutConfig.screenSize.width);
                this.bottomRightLayout = new FrameLayout(this.context);
                ViewFactory.addToggleButton(this.context, this.bottomRightLayout, this);
                synchronized (this.lock) {
                    // Unlike the top corners, which use the screen size, the bottom-right corner
                    // is given by the content's position plus its size. For example, content at
                    // (0, 200) of size 1080×608 places it at (1080, 808).
                    this.container.addView(this.bottomRightLayout, ViewFactory.createCornerParams(CornerPosition.BOTTOM_RIGHT, size, 0, adLayoutConfig.contentPosition.x + adLayoutConfig.contentSize.width, adLayoutConfig.contentPosition.y + adLayoutConfig.contentSize.height));
                }
            }
        }
    }

    // Fills {{...}} placeholders with the current ad's campaign, creative, app and slot ids
    public final String replaceMacros(String str) {
        // Strings without "{{" return before the loaded ad is read. Any string with a placeholder
        // needs a loaded ad. Unknown placeholders are left as they are.
        if (!str.contains("{{")) {
            return str;
        }
        LoadedAd loadedAd = this.loadedAdRef.get();
        // The replacements run one after another on the whole string, so every copy of a
        // placeholder is replaced. For example, campaign 12 and slot "s1" turn
        // "c={{CAMPAIGN_ID}}&s={{SLOT_ID}}" into "c=12&s=s1".
        return str.replace("{{CAMPAIGN_ID}}", Integer.toString(loadedAd.ad.id.campaignId)).replace("{{CREATIVE_ID}}", Integer.toString(loadedAd.ad.id.creativeId)).replace("{{APP_ID}}", this.adSlotInfo.appId).replace("{{SLOT_ID}}", this.adSlotInfo.slotId);
    }

    /**
     * Only a LOADING controller may become LOADED, and any other state is reported as
     * INVALID_STATE. Beacons are sent after the lock is released. The LOAD beacon goes first, then
     * the LOADED pixels, then the load notification is posted.
     */
    public final void markLoaded() {
        synchronized (this.lock) {
            if (this.state != FiveAdState.LOADING) {
                onError(new AdException(ErrorCode.INVALID_STATE), 0);
                return;
            }
            this.state = FiveAdState.LOADED;
        }
        Beacon beacon = createBeacon(BeaconType.LOAD, 0L);
        this.environment.beaconSender.send(beacon);
        sendBeaconsFor(TrackingEvent.LOADED);
        ViewListenerHolder viewListenerHolder = this.listenerDispatcher;
        viewListenerHolder.handler.post(new NotifyLoadTask(viewListenerHolder));
    }

    /**
     * Removes and nulls each of the three overlays in its own locked block. Nothing happens unless
     * both a loaded ad and a view exist. onViewThrough calls this, and replay adds the overlays
     * back through addOverlays.
     */
    public final void removeOverlays() {
        LoadedAd loadedAd = this.loadedAdRef.get();
        EndCardView adVideoView = this.adView.get();
        if (loadedAd == null) {
            return;
        }
        if (adVideoView == null) {
            return;
        }
        synchronized (this.lock) {
            if (this.topLeftView != null) {
                this.container.removeView(this.topLeftView);
                this.topLeftView = null;
            }
        }
        synchronized (this.lock) {
            if (this.topRightView != null) {
                this.container.removeView(this.topRightView);
                this.topRightView = null;
            }
        }
        synchronized (this.lock) {
            if (this.bottomRightLayout != null) {
                this.container.removeView(this.bottomRightLayout);
                this.bottomRightLayout = null;
            }
        }
    }

    /**
     * Clears any end-card content so the video shows again and re-adds the overlays with the
     * layout stored by start. It optionally sends the REPLAY beacon and REWIND pixels, tells Moat
     * playback resumed at 0, restarts the view and posts the replay notification.
     */
    public final void replay(int position, boolean sendReplayBeacon) {
        LoadedAd loadedAd = this.loadedAdRef.get();
        if (loadedAd == null) {
            onError(new AdException(ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_REPLAY), position);
            return;
        }
        EndCardContent viewOverlay = this.viewContainer;
        if (viewOverlay != null) {
            viewOverlay.clear();
            this.viewContainer = null;
        }
        addOverlays(loadedAd, this.layoutRef.get());
        if (sendReplayBeacon) {
            Beacon beacon = createBeacon(BeaconType.REPLAY, position);
            this.environment.beaconSender.send(beacon);
            sendBeaconsFor(TrackingEvent.REWIND);
        }
        sendMoatEvent(MoatBridge.EventType.AD_EVT_PLAYING, Integer.valueOf(0));
        EndCardView adVideoView = this.adView.get();
        if (adVideoView != null) {
            adVideoView.replay();
        }
        ViewListenerHolder viewListenerHolder = this.listenerDispatcher;
        viewListenerHolder.handler.post(new NotifyReplayTask(viewListenerHolder));
    }

    // Moat events are dispatched on the main thread
    public final void sendMoatEvent(final MoatBridge.EventType moatEvent, final Integer position) {
        if (this.moatTracker == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                this.moatTracker.dispatchEvent(new MoatBridge.AdEvent(moatEvent, position, null));
                return;
            } catch (MoatException e) {
                this.environment.logger.logError(e);
                return;
            }
        }
        this.mainHandler.post(new Task() {
            @Override
            public void execute() {
                LegacyAdController.dispatchMoatEvent(LegacyAdController.this, moatEvent, position);
            }
        });
    }

    @Override
    public void onChoice(int choice) {
        EndCardView adVideoView = this.adView.get();
        int position = adVideoView != null ? adVideoView.moviePlayer.getCurrentPosition() : 0;
        if (this.loadedAdRef.get() == null) {
            onError(new AdException(ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_ANSWER), position);
            return;
        }
        HashMap extras = new HashMap();
        extras.put("ch", "" + choice);
        Beacon beacon = createBeacon(BeaconType.QUESTIONNAIRE, position);
        beacon.extras = extras;
        this.environment.beaconSender.send(beacon);
    }

    @Override
    public void onClose() {
        EndCardView adVideoView = this.adView.get();
        close(adVideoView != null ? adVideoView.moviePlayer.getCurrentPosition() : 0);
    }

    @Override
    public void onMediaStateUpdate() {
        EndCardView adVideoView = this.adView.get();
        if (adVideoView != null) {
            adVideoView.updatePlayback();
        }
    }

    @Override
    public void onError(Throwable th) {
        EndCardView adVideoView = this.adView.get();
        onError(new AdException(ErrorCode.HTML_CONTENT_ERROR, null, th), adVideoView != null ? adVideoView.moviePlayer.getCurrentPosition() : 0);
    }

    @Override
    public void onImpression(long position) {
        synchronized (this.lock) {
            if (this.state != FiveAdState.LOADED) {
                onError(new AdException(ErrorCode.INVALID_STATE), 0);
                return;
            }
        }
        LoadedAd loadedAd = this.loadedAdRef.get();
        if (loadedAd == null) {
            onError(new AdException(ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_IMPRESSION), 0);
            return;
        }
        loadedAd.setImpressionTime(this.environment.clock.now());
        Beacon beacon = createBeacon(BeaconType.IMPRESSION, position);
        beacon.timing = loadedAd.ad.impression.timing;
        this.environment.beaconSender.send(beacon);
        sendBeaconsFor(TrackingEvent.IMPRESSION);
        Ad ad = loadedAd.ad;
        if (ad.cachePolicy == CachePolicy.UNTIL_IMPRESSION) {
            this.environment.cacheManager.removeAd(ad);
        } else if (ad.cacheOption == CacheOption.START) {
            this.environment.cacheManager.disableAd(ad.id);
        }
        this.environment.adLauncher.start();
        if (loadedAd.ad.creativeType == CreativeType.IMAGE) {
            ViewListenerHolder viewListenerHolder = this.listenerDispatcher;
            viewListenerHolder.handler.post(new NotifyImpressionTask(viewListenerHolder));
        }
    }

    @Override
    public void onInstall() {
        EndCardView adVideoView = this.adView.get();
        redirect(adVideoView != null ? adVideoView.moviePlayer.getCurrentPosition() : 0);
    }

    @Override
    public void onPause(int position) {
        this.beaconTracker.pause();
        if (this.loadedAdRef.get() == null) {
            onError(new AdException(ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_PAUSE), position);
            return;
        }
        Beacon beacon = createBeacon(BeaconType.PAUSE, position);
        this.environment.beaconSender.send(beacon);
        sendBeaconsFor(TrackingEvent.PAUSE);
        // Moat gets the pause position as its playhead.
        sendMoatEvent(MoatBridge.EventType.AD_EVT_PAUSED, Integer.valueOf(position));
        ViewListenerHolder viewListenerHolder = this.listenerDispatcher;
        viewListenerHolder.handler.post(new NotifyPauseTask(viewListenerHolder));
    }

    @Override
    public void onError(AdException exception, int position) {
        synchronized (this.lock) {
            if (this.state == FiveAdState.ERROR) {
                return;
            }
            this.state = FiveAdState.ERROR;
        }
        LoadedAd loadedAd = this.loadedAdRef.get();
        ErrorBeacon errorBeacon = new ErrorBeacon(loadedAd, this.adSlotInfo, exception, this.soundEnabled.get(), position);
        this.environment.beaconSender.sendError(errorBeacon);
        sendBeaconsFor(TrackingEvent.ERROR);
        ViewListenerHolder viewListenerHolder = this.listenerDispatcher;
        FiveAdListener.ErrorCode code = exception.getErrorCode();
        viewListenerHolder.handler.post(new NotifyErrorTask(viewListenerHolder, code));
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                LegacyAdController.releaseView(LegacyAdController.this);
            }
        });
    }

    @Override
    public void onMovieTimeUpdate(int position) {
        if (this.loadedAdRef.get() == null) {
            onError(new AdException(ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOVIE_TIME_UPDATE), position);
            return;
        }
        this.beaconTracker.onTimeUpdate(position);
        if (this.moatTracker != null) {
            LoadedAd loadedAd = this.loadedAdRef.get();
            if (loadedAd == null) {
                onError(new AdException(ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOAT_TIME_BEACON), position);
                return;
            }
            // Quartile events are sent once each
            Ad ad = loadedAd.ad;
            // Multiplying before dividing keeps the fraction exact for the stored duration. For
            // example, 10001 gives 2500, 5000 and 7500.
            if (position > (ad.duration.intValue() * 1) / 4 && !this.firstQuartileSent) {
                this.firstQuartileSent = true;
                sendMoatEvent(MoatBridge.EventType.AD_EVT_FIRST_QUARTILE, Integer.valueOf(position));
            }
            if (position > (ad.duration.intValue() * 2) / 4 && !this.midpointSent) {
                this.midpointSent = true;
                sendMoatEvent(MoatBridge.EventType.AD_EVT_MID_POINT, Integer.valueOf(position));
            }
            if (position > (ad.duration.intValue() * 3) / 4 && !this.thirdQuartileSent) {
                this.thirdQuartileSent = true;
                sendMoatEvent(MoatBridge.EventType.AD_EVT_THIRD_QUARTILE, Integer.valueOf(position));
            }
        }
    }

    @Override
    public void onReady() {
        this.environment.systemEventsRegistry.register(this);
        final LoadedAd loadedAd = this.loadedAdRef.get();
        if (MoatBridge.status == MoatStatus.EXISTS_AND_ENABLED && this.moatTracker == null) {
            ThirdPartyConfig thirdPartyConfig = loadedAd.ad.thirdParty;
            if (thirdPartyConfig == null) {
                return;
            }
            MoatConfig moatConfig = thirdPartyConfig.moat;
            if (moatConfig == null) {
                return;
            }
            if (moatConfig.startTiming == MoatStartTiming.OnLoad) {
                this.mainHandler.post(new Task() {
                    @Override
                    public void execute() throws Exception {
                        LegacyAdController.trackVideoAd(LegacyAdController.this, loadedAd);
                    }
                });
            }
        }
    }

    @Override
    public void onRecovered(int position) {
        if (getLoadedAd() == null) {
            return;
        }
        Beacon beacon = createBeacon(BeaconType.RECOVERED, position);
        this.environment.beaconSender.send(beacon);
        ViewListenerHolder viewListenerHolder = this.listenerDispatcher;
        viewListenerHolder.handler.post(new NotifyRecoverTask(viewListenerHolder));
    }

    @Override
    public void onResume(int position) {
        if (this.loadedAdRef.get() == null) {
            onError(new AdException(ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_RESUME), position);
            return;
        }
        Beacon beacon = createBeacon(BeaconType.RESUME, position);
        this.environment.beaconSender.send(beacon);
        sendBeaconsFor(TrackingEvent.RESUME);
        sendMoatEvent(MoatBridge.EventType.AD_EVT_PLAYING, Integer.valueOf(position));
        ViewListenerHolder viewListenerHolder = this.listenerDispatcher;
        viewListenerHolder.handler.post(new NotifyResumeTask(viewListenerHolder));
    }

    @Override
    public void onStalled(int position) {
        this.beaconTracker.pause();
        if (getLoadedAd() == null) {
            return;
        }
        Beacon beacon = createBeacon(BeaconType.STALLED, position);
        this.environment.beaconSender.send(beacon);
        ViewListenerHolder viewListenerHolder = this.listenerDispatcher;
        viewListenerHolder.handler.post(new NotifyStallTask(viewListenerHolder));
    }

    @Override
    public void onVideoStart() {
        final LoadedAd loadedAd = this.loadedAdRef.get();
        if (loadedAd == null) {
            onError(new AdException(ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIDEO_START), 0);
            return;
        }
        ViewListenerHolder viewListenerHolder = this.listenerDispatcher;
        viewListenerHolder.handler.post(new NotifyPlayTask(viewListenerHolder));
        if (MoatBridge.status != MoatStatus.EXISTS_AND_ENABLED) {
            return;
        }
        Ad ad = loadedAd.ad;
        ThirdPartyConfig thirdPartyConfig = ad.thirdParty;
        if (thirdPartyConfig == null) {
            return;
        }
        MoatConfig moatConfig = thirdPartyConfig.moat;
        if (moatConfig == null) {
            return;
        }
        if (moatConfig.startTiming == MoatStartTiming.Impression) {
            if (this.moatTracker != null) {
                return;
            }
            this.mainHandler.post(new Task() {
                @Override
                public void execute() throws Exception {
                    LegacyAdController.trackVideoAd(LegacyAdController.this, loadedAd);
                }
            });
            return;
        }
        sendMoatEvent(MoatBridge.EventType.AD_EVT_START, null);
    }

    /**
     * Builds the REDIRECT beacon with retryOnFailure off. When click notifications are enabled it
     * notifies the listener here, and the CLICK_BEACON pixels go out at once. The beacon, the ad
     * and the notify flag are handed to a RedirectTask on a new thread so this caller is not
     * blocked.
     */
    public void redirect(int position) {
        if (this.loadedAdRef.get() == null) {
            onError(new AdException(ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLICK), position);
            return;
        }
        LoadedAd loadedAd = this.loadedAdRef.get();
        if (loadedAd == null) {
            onError(new AdException(ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_DO_REDIRECT), position);
            return;
        }
        Beacon beacon = createBeacon(BeaconType.REDIRECT, position);
        beacon.retryOnFailure = false;
        boolean notifyClick = this.environment.clickNotificationEnabled.get();
        if (notifyClick) {
            this.listenerDispatcher.notifyClick();
        }
        sendBeaconsFor(TrackingEvent.CLICK_BEACON);
        new Thread(new RedirectTask(this, beacon, loadedAd, notifyClick)).start();
    }

    @Override
    public void onViewThrough(int position) {
        LoadedAd loadedAd = this.loadedAdRef.get();
        if (loadedAd == null) {
            onError(new AdException(ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEW_THROUGH), position);
            return;
        }
        this.beaconTracker.onComplete(position);
        if (!this.viewThroughSent) {
            this.viewThroughSent = true;
            Beacon beacon = createBeacon(BeaconType.VIEW_THROUGH, position);
            this.environment.beaconSender.send(beacon);
            sendBeaconsFor(TrackingEvent.VT_100);
        }
        removeOverlays();
        CacheOption adTriggerType = loadedAd.ad.cacheOption;
        // A null cache option counts like NONE. The creative is marked used and a request is started
        // on every view-through, including those after replays.
        if (adTriggerType == null || adTriggerType == CacheOption.NONE || adTriggerType == CacheOption.VIEW_THROUGH) {
            this.environment.cacheManager.disableAd(loadedAd.ad.id);
            this.environment.adLauncher.start();
        }
        ViewListenerHolder viewListenerHolder = this.listenerDispatcher;
        viewListenerHolder.handler.post(new NotifyViewThroughTask(viewListenerHolder));
        // 0: no replay, 1: replay with replay beacon, 2: replay without beacon
        int replayMode = 2;
        FormatConfig formatConfig = getFormatConfig();
        // REPLAY_WITH_BEACON replays and sends the replay beacon, REPLAY_WITHOUT_BEACON replays
        // silently, and any other mode stops. A missing format or continue config counts as
        // ContinueMode.NONE.
        ContinueMode mode = formatConfig == null || formatConfig.continueConfig == null ? ContinueMode.NONE : formatConfig.continueConfig.mode;
        if (mode != ContinueMode.REPLAY_WITH_BEACON) {
            if (mode != ContinueMode.REPLAY_WITHOUT_BEACON) {
                replayMode = 0;
            }
        } else {
            replayMode = 1;
        }
        if (replayMode != 0) {
            replay(position, replayMode == 1);
        }
        sendMoatEvent(MoatBridge.EventType.AD_EVT_COMPLETE, null);
    }

    @Override
    public void onViewableImpression(long position) {
        LoadedAd loadedAd = this.loadedAdRef.get();
        if (loadedAd == null) {
            onError(new AdException(ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEWABLE_IMPRESSION), (int) position);
            return;
        }
        Beacon beacon = createBeacon(BeaconType.VIMP, position);
        beacon.timing = loadedAd.ad.viewableImpression.timing;
        this.environment.beaconSender.send(beacon);
        sendBeaconsFor(TrackingEvent.VIEWABLE_IMPRESSION);
        this.environment.adLauncher.start();
    }

    @Override
    public void onVisibleRatioChange(long time, double visibleRatio) {
        // Keeps the largest visible ratio seen so far, and beacons report that peak. For example,
        // 0.3, then 0.8, then 0.2 leaves 0.8.
        this.maxVisibleRatio = Math.max(this.maxVisibleRatio, visibleRatio);
        this.beaconTracker.onVisibleRatioMeasured(time, visibleRatio);
    }

    /**
     * Does nothing without a loaded ad. The layout and view are stored before the view is
     * attached, so replay and addOverlays can read them. The sound flag stored earlier is applied
     * before the view is added. The video view's own overlays come before the corner overlays,
     * which are added to the container after it.
     */
    public void start(EndCardView adVideoView, LayoutInfo adLayoutConfig) {
        LoadedAd loadedAd = this.loadedAdRef.get();
        if (loadedAd == null) {
            return;
        }
        this.layoutRef.set(adLayoutConfig);
        this.adView.set(adVideoView);
        adVideoView.setAudioEnabled(this.soundEnabled.get());
        this.container.addView(adVideoView, adLayoutConfig.toLayoutParams());
        adVideoView.addOverlayViews();
        adVideoView.container.setOnClickListener(adVideoView);
        adVideoView.onVisible();
        addOverlays(loadedAd, adLayoutConfig);
    }

    /**
     * Starts the loaded ad in a frame of the container's width and the given aspect ratio. Before
     * the first layout pass the screen width stands for the width to be given.
     */
    public void startInContainer(LoadedAd loadedAd, int aspectWidth, int aspectHeight) {
        int width = this.container.getWidth() > 0
                ? this.container.getWidth() : this.container.getResources().getDisplayMetrics().widthPixels;
        LayoutInfo layout = LayoutInfo.fit(
                width, width * aspectHeight / aspectWidth, loadedAd.ad.size.width, loadedAd.ad.size.height);
        start(new EndCardView(this.container.getContext(), this.environment, loadedAd, layout, this.container, this), layout);
    }

    /**
     * Read under lock so a caller sees the state as last written by load, markLoaded, close or
     * onError.
     */
    public FiveAdState getState() {
        synchronized (this.lock) {
            return this.state;
        }
    }

    /**
     * Only a NOT_LOADED controller may load, and it becomes LOADING before the loader runs so
     * markLoaded later finds LOADING. On success the ad and a new BeaconTracker are stored before
     * the caller's callback and markLoaded run, so both can use them. On NO_CACHED_AD a new
     * request is started when the cached snapshot is older than the refresh interval. For example,
     * with a 600000 ms interval the request starts only once now passes timestamp plus 600000.
     * Every failure then goes through onError.
     */
    public void load(boolean useCache, final LoadCallback loadCallback) {
        AdLoaderCallback loadListener = new AdLoaderCallback() {
            @Override
            public void onAdLoaded(LoadedAd loadedAd) {
                LegacyAdController.this.loadedAdRef.set(loadedAd);
                LegacyAdController controller = LegacyAdController.this;
                controller.beaconTracker = new BeaconTracker(loadedAd.ad, controller.environment.logger, controller);
                loadCallback.onAdLoaded(loadedAd);
                LegacyAdController.this.markLoaded();
            }

            @Override
            public void onLoadFailed(AdException exception) {
                if (exception.getErrorCode() == FiveAdListener.ErrorCode.NO_CACHED_AD) {
                    LegacyAdController controller = LegacyAdController.this;
                    AdSnapshot cacheData = controller.environment.adStateCache.getCacheData();
                    MediaConfig mediaConfig = cacheData.mediaConfig;
                    // Falls back to 30 minutes when no media config is cached
                    long refreshIntervalMs = mediaConfig != null ? mediaConfig.refreshIntervalMs : 1800000L;
                    if (controller.environment.clock.now() > cacheData.timestamp + refreshIntervalMs) {
                        controller.environment.adLauncher.start();
                    }
                }
                LegacyAdController.this.onError(exception, 0);
            }
        };
        synchronized (this.lock) {
            if (this.state != FiveAdState.NOT_LOADED) {
                onError(new AdException(ErrorCode.INVALID_STATE), 0);
                return;
            }
            this.state = FiveAdState.LOADING;
        }
        this.environment.adLoader.load(useCache, this.adSlotInfo, loadListener);
    }

    public void setListener(FiveAdListener fiveAdListener) {
        this.listenerDispatcher.listener.set(fiveAdListener);
    }

    /**
     * Records the choice in the SDK-wide setting through environment and then applies it to this
     * controller.
     */
    public void setSound(boolean enabled, FrameLayout frameLayout) {
        this.environment.updateSoundSetting(new SoundSettingUpdate(enabled ? EnabledState.ENABLED : EnabledState.DISABLED));
        applySound(enabled, frameLayout);
    }

    /**
     * Changes only this controller. The toggle goes into the end-card layout while one is shown,
     * otherwise into the bottom-right layout, which may still be null.
     */
    public void setSoundEnabled(boolean enabled) {
        EndCardContent viewOverlay = this.viewContainer;
        applySound(enabled, viewOverlay != null ? viewOverlay.getFrameLayout() : this.bottomRightLayout);
    }

    /**
     * Closing is allowed from LOADED or ERROR. The state becomes CLOSED before the loaded ad is
     * checked. If it turns out to be missing, onError still runs and moves the state from
     * CLOSED to ERROR.
     */
    public void close(int position) {
        synchronized (this.lock) {
            if (this.state != FiveAdState.LOADED && this.state != FiveAdState.ERROR) {
                onError(new AdException(ErrorCode.INVALID_STATE), position);
                return;
            }
            this.state = FiveAdState.CLOSED;
        }
        LoadedAd loadedAd = this.loadedAdRef.get();
        if (loadedAd == null) {
            onError(new AdException(ErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLOSE), position);
            return;
        }
        Beacon beacon = createBeacon(BeaconType.CLOSE, position);
        this.environment.beaconSender.send(beacon);
        sendBeaconsFor(TrackingEvent.CLOSE);
        sendMoatEvent(MoatBridge.EventType.AD_EVT_STOPPED, Integer.valueOf(position));
        // getAndSet means that if onError's posted releaseView also runs, only one of them pauses
        // the view.
        EndCardView removed = this.adView.getAndSet(null);
        if (removed != null) {
            removed.pausePlayback();
        }
        ViewUtils.removeFromParent(this.container);
        ViewListenerHolder viewListenerHolder = this.listenerDispatcher;
        viewListenerHolder.handler.post(new NotifyCloseTask(viewListenerHolder));
        // Moat tracking is stopped through runSafely, so a failure is only logged and the release
        // below still runs.
        if (this.moatTracker != null) {
            MoatBridge.runSafely("stop tracking", new MoatBridge.Task() {
                @Override
                public void onError(Throwable e) {
                    LegacyAdController.this.environment.logger.logError(e);
                }

                @Override
                public void run() throws MoatException {
                    LegacyAdController.this.moatTracker.stopTracking();
                }
            });
        }
        // The loaded ad's resources are released last, after the beacons, the view removal and the
        // close notification have been issued.
        loadedAd.resources.release();
    }

    /**
     * Builds the slot's AdContext from the slot id and format through the context manager. The
     * handler is bound to the main looper so posted view work and Moat events run on the UI thread
     * whichever thread creates the controller.
     */
    public LegacyAdController(Context context, SdkCore sdkCore, String slotId, FiveAdFormat fiveAdFormat, FrameLayout frameLayout, FiveAdInterface fiveAdInterface) {
        this.context = context;
        this.environment = sdkCore;
        this.container = frameLayout;
        this.listenerDispatcher = new ViewListenerHolder(fiveAdInterface);
        this.adSlotInfo = sdkCore.contextManager.createContext(slotId, fiveAdFormat, false, true);
        this.mainHandler = new Handler(Looper.getMainLooper());
        // The initial sound state comes from sdkCore.isEnabled(). setSound and setSoundEnabled
        // change it later.
        this.soundEnabled = new AtomicBoolean(sdkCore.isEnabled());
    }
}
