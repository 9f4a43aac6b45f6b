/*
 * Builds and owns the SDK's shared services. The constructor wires storage, caches, beacon
 * sending, context management, ad selection, loading and web views into one object graph. It then
 * registers the movie cache and OmidManager as listeners of the ad state cache. initialize() must
 * run next: it starts the cache handler threads and the system event monitor, initializes storage
 * and restores the stored ads through prepareCache. It finally rejects a range of Play Services
 * versions. isEnabled resolves the enabled flag from memory, then from stored config, then from
 * the media config.
 */
package com.elvovia.ad;

import android.content.Context;
import android.os.Handler;

import com.elvovia.ad.internal.AdContext;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.AdLoader;
import com.elvovia.ad.internal.AdRepository;
import com.elvovia.ad.internal.AdValidator;
import com.elvovia.ad.internal.BeaconSender;
import com.elvovia.ad.internal.BeaconUrlBuilder;
import com.elvovia.ad.internal.AdInventory;
import com.elvovia.ad.internal.AdMetadata;
import com.elvovia.ad.internal.AdResponseParser;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.Settings;
import com.elvovia.ad.internal.StateHolder;
import com.elvovia.ad.internal.SoundSettingUpdate;
import com.elvovia.ad.internal.StoredConfig;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.EnabledState;
import com.elvovia.ad.internal.adselector.AdSelectionPolicy;
import com.elvovia.ad.internal.adselector.AdSelector;
import com.elvovia.ad.internal.base_url.BaseUrlManager;
import com.elvovia.ad.internal.bgtask.BackgroundTaskRunner;
import com.elvovia.ad.internal.cache.AdSnapshot;
import com.elvovia.ad.internal.cache.AdStateCache;
import com.elvovia.ad.internal.cache.ViewCache;
import com.elvovia.ad.internal.context.AdContextManager;
import com.elvovia.ad.internal.context.ContextSource;
import com.elvovia.ad.internal.handler.WorkerHandler;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.auxcache.AuxiliaryCache;
import com.elvovia.ad.internal.http.auxcache.AuxiliaryCacheCleanupTask;
import com.elvovia.ad.internal.http.connection.ConnectionFactory;
import com.elvovia.ad.internal.http.movcache.MovieCache;
import com.elvovia.ad.internal.http.movcache.MovieCacheCleanupTask;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.movie.PartialCachePlayerConfig;
import com.elvovia.ad.internal.moat.MoatManager;
import com.elvovia.ad.internal.omid.OmidManager;
import com.elvovia.ad.internal.storage.AppFileStorage;
import com.elvovia.ad.internal.storage.LocalFileStorage;
import com.elvovia.ad.internal.system.SystemEventListener;
import com.elvovia.ad.internal.system.SystemEventMonitor;
import com.elvovia.ad.internal.system.SystemEventsRegistry;
import com.elvovia.ad.internal.util.Clock;
import com.elvovia.ad.internal.util.Pair;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.Status;
import com.elvovia.ad.internal.view.MovieViewConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

// SDKの共通機能を担うクラスです。
public class SdkCore implements SystemEventListener {

    public final Context appContext;
    public final FiveAdConfig config;
    public final Settings settings;
    public final Logger logger;
    public final ConnectionFactory connectionFactory;
    public final StateHolder stateHolder;
    public final Random random;
    public final WorkerHandler playerHandler;
    public final WorkerHandler ioHandler;
    /**
     * Starts as UNSPECIFIED and is set by updateSoundSetting; isEnabled checks it before anything
     * stored.
     */
    public final AtomicReference<EnabledState> enabledState;
    public final AdContext adContext;
    public final HttpClient httpClient;
    public final Clock clock;
    public final BackgroundTaskRunner fileTaskRunner;
    public final BackgroundTaskRunner networkTaskRunner;
    public final LocalFileStorage storage;
    public final AdValidator adValidator;
    public final AdResponseParser responseParser;
    public final AdFileStore fileStore;
    public final BeaconUrlBuilder beaconUrlBuilder;
    public final AuxiliaryCache auxCache;
    public final MovieCache movCache;
    public final AdStateCache adStateCache;
    public final AdRepository adRepository;
    public final AdCacheManager cacheManager;
    public final BeaconSender beaconSender;
    public final OmidManager omidManager;
    public final AdContextManager contextManager;
    public final AdRemover adRemover;
    public final AdLauncher adLauncher;
    public final AdSelector adSelector;
    public final AdLoader adLoader;
    public final WebViewManager webViewManager;
    public final SystemEventsRegistry systemEventsRegistry;
    public final ViewCache viewCache;
    // How movies are drawn and how long a partly cached movie may wait for its download.
    public final MovieViewConfig movieViewConfig;
    public final PartialCachePlayerConfig partialCachePlayerConfig;
    public SystemEventMonitor systemEventMonitor;
    public final AtomicBoolean initialized;
    // Whether the app hears of a click before the landing page opens.
    public final AtomicBoolean clickNotificationEnabled;

    public SdkCore(Context context, FiveAdConfig config) {
        // Built locally and handed only to the services that need them; baseUrlManager reaches no
        // one but the beacon URL builder.
        Logger logger = new Logger();
        BaseUrlManager baseUrlManager = new BaseUrlManager();
        ConnectionFactory connectionFactory = new ConnectionFactory();

        // Only the application context is kept, never the Context passed in.
        this.appContext = context.getApplicationContext();
        this.config = config;
        this.settings = Settings.getInstance(this.appContext);
        this.logger = logger;
        this.connectionFactory = connectionFactory;
        this.stateHolder = new StateHolder(this.logger);
        this.random = new Random();
        this.playerHandler = new WorkerHandler("player", 3);
        this.ioHandler = new WorkerHandler("io", 3);
        this.enabledState = new AtomicReference<>(EnabledState.UNSPECIFIED);

        // The same AdContext object is exposed to every FullScreenAdController through its screen
        // field.
        this.adContext = new AdContext(this.appContext);
        this.httpClient = new HttpClient(this.connectionFactory);
        this.clock = new Clock();
        this.fileTaskRunner = new BackgroundTaskRunner(1, this.clock, this.logger);
        this.networkTaskRunner = new BackgroundTaskRunner(3, this.clock, this.logger);

        AppFileStorage appFileStorage =
                new AppFileStorage(this.appContext.getFilesDir(), this.logger);

        this.storage =
                new LocalFileStorage(
                        appFileStorage,
                        this.ioHandler,
                        this.clock,
                        this.logger);
        // A single ContextSource is shared by the selection policy, the repository and the
        // selector.
        ContextSource contextSource = new ContextSource();
        this.adValidator = new AdValidator(this.config);
        this.responseParser = new AdResponseParser();
        this.fileStore = new LocalAdFileStore(this.appContext.getFilesDir());
        this.beaconUrlBuilder =
                new BeaconUrlBuilder(
                        baseUrlManager,
                        this.settings,
                        this.config,
                        this.adContext,
                        this.clock
                );

        this.auxCache =
                new AuxiliaryCache(
                        this.logger, this.storage, this.connectionFactory);
        this.movCache =
                new MovieCache(this.storage, this.connectionFactory);
        AdSelectionPolicy adSelectorPolicy =
                new AdSelectionPolicy(
                        this.adValidator, contextSource, this.random, this.stateHolder);

        // The state cache starts with an empty inventory, no media config and timestamp 0;
        // prepareCache later replaces this with the stored data.
        AdInventory contents =
                new AdInventory(new ArrayList<>(), new HashMap<>(), new HashMap<>());
        AdSnapshot cacheData = new AdSnapshot(contents, null, 0L);

        this.adStateCache = new AdStateCache(cacheData);
        this.adRepository =
                new AdRepository(
                        this.storage, contextSource, this.adStateCache
                );
        this.cacheManager =
                new AdCacheManager(
                        this.adStateCache,
                        this.fileStore,
                        this.adValidator,
                        this.adRepository,
                        this.auxCache,
                        this.movCache,
                        this.clock
                );
        this.beaconSender =
                new BeaconSender(
                        this.beaconUrlBuilder,
                        this.responseParser,
                        this.httpClient,
                        this.fileTaskRunner,
                        this.networkTaskRunner,
                        this.storage,
                        this.logger);
        this.omidManager = new OmidManager(this.appContext, this.storage, this.beaconSender, this.logger);

        this.contextManager =
                new AdContextManager(
                        this.config,
                        this.adStateCache,
                        this.storage,
                        this.omidManager,
                        this.clock);
        this.adRemover =
                new AdRemover(
                        this.cacheManager);
        this.adLauncher =
                new AdLauncher(
                        this.contextManager,
                        this.beaconUrlBuilder,
                        this.responseParser,
                        this.cacheManager,
                        this.fileTaskRunner,
                        this.httpClient,
                        this.stateHolder,
                        this.logger);
        this.adSelector =
                new AdSelector(
                        this.contextManager,
                        this.adValidator,
                        contextSource,
                        this.beaconSender,
                        adSelectorPolicy,
                        this.auxCache,
                        this.movCache);
        this.adLoader = new AdLoader(this.adSelector);
        this.webViewManager =
                new WebViewManager(
                        this.appContext,
                        this.contextManager,
                        this.storage,
                        this.adStateCache,
                        this.adSelector,
                        this.beaconSender,
                        this.adLauncher,
                        this.beaconUrlBuilder,
                        this.httpClient,
                        this.logger);
        this.systemEventsRegistry = new SystemEventsRegistry();
        this.viewCache = new ViewCache(this.logger, this.storage);
        this.movieViewConfig = new MovieViewConfig(true);
        this.partialCachePlayerConfig = new PartialCachePlayerConfig(10000);
        this.systemEventMonitor = new SystemEventMonitor(this.appContext, this.logger);
        this.initialized = new AtomicBoolean(false);
        this.clickNotificationEnabled = new AtomicBoolean(true);
        // Listeners are added only after every service exists, so the state cache never notifies
        // an object that is only partly built.
        this.adStateCache.addListener(this.movCache);
        this.adStateCache.addListener(this.omidManager);
    }

    /**
     * Each step returns at its first failed Status. Any Throwable thrown along the way becomes
     * INITIALIZATION_ERROR_GENERAL, so this method reports errors and never throws them.
     */
    public Status initialize() {
        try {
            {
                AuxiliaryCache auxCache = this.auxCache;
                // The handler threads start before prepareCache, which posts cleanup tasks to
                // these handlers and needs them set.
                auxCache.handlerThread.start();
                auxCache.handler = new Handler(auxCache.handlerThread.getLooper());
            }
            {
                MovieCache movCache = this.movCache;
                movCache.handlerThread.start();
                movCache.handler = new Handler(movCache.handlerThread.getLooper());
            }

            this.systemEventMonitor.start();

            {
                // Storage is initialized with the same constant that prepareCache compares with
                // the contents of sdk.version.
                Status status = this.storage.initialize(20201125);
                if (!status.success) return status;
            }
            {
                Status status = this.prepareCache();
                if (!status.success) return status;
            }

            // Uses the media config that prepareCache has just restored, so it must run after it.
            MoatManager.initialize(
                    this.appContext, this.adStateCache.getCacheData().mediaConfig);

            this.systemEventMonitor.register(this);

            {
                Result<Integer> playServicesVersionResult =
                        this.adContext.getPlayServicesVersion();
                // A failed lookup of the Play Services version fails initialization.
                if (!playServicesVersionResult.success) {
                    return Status.error(
                            playServicesVersionResult.error);
                }

                final int playServicesVersion = playServicesVersionResult.value;
                // The lower bound is inclusive and the upper bound exclusive: 4300000 and 4350000
                // are rejected, while 4299999 and 4400000 pass.
                if (4300000 <= playServicesVersion && playServicesVersion < 4400000) {
                    return Status.error(
                            new AdException(
                                    ErrorCode.INITIALIZATION_ERROR_UNSUPPORTED_PLAY_SERVICE_VERSION,
                                    "Google Play Services version "
                                            + playServicesVersion
                                            + " has a bug."));
                }
            }
        } catch (Throwable t) {
            return Status.error(
                new AdException(ErrorCode.INITIALIZATION_ERROR_GENERAL, t)
            );
        }

        return Status.ok();
    }

    /**
     * Ensures the ad directory exists, wipes it when the stored version differs, loads the ads and
     * drops the unplayable ones. It then loads the cache info, restores the state cache and posts
     * cleanup for both caches with the ads it kept.
     */
    public final Status prepareCache() {
        // One time is taken for every playability check in this call.
        final long timeNow = this.clock.now();

        {
            // The constructor always makes fileStore a LocalAdFileStore, so the casts in this
            // method hold.
            File directory = ((LocalAdFileStore) this.fileStore).directory;
            boolean exists = directory.exists();
            Result result;
            // A new directory is made readable, writable and executable for its owner only, and
            // any failing step is STORAGE_ERROR. An existing directory is used as it is.
            if (!exists
                    && (!directory.mkdirs()
                            || !directory.setReadable(true, true)
                            || !directory.setWritable(true, true)
                            || !directory.setExecutable(true, true))) {
                result = Status.error(ErrorCode.STORAGE_ERROR);
            } else {
                result = Status.ok();
            }
            if (!result.success) return Status.error(result.error);
        }
        {
            // SDKのバージョンが変わっていたら保存済みのファイルを全て削除する
            LocalAdFileStore store = (LocalAdFileStore) this.fileStore;
            Result<byte[]> versionResult = store.readFile("sdk.version");
            Result result;
            // A missing or unreadable sdk.version file counts as a change, as does content that
            // does not match after trimming.
            if (!versionResult.success
                    || !new String(versionResult.value).trim().equals("20201125")) {
                // Every file in the directory is deleted, sdk.version included, and the file is
                // rewritten only after all deletions succeed.
                File[] files = store.directory.listFiles();
                int i = 0;
                while (true) {
                    if (i >= files.length) {
                        result = store.writeFile("20201125".getBytes(), "sdk.version");
                        break;
                    }
                    // The first failed deletion stops the wipe with STORAGE_ERROR and leaves
                    // sdk.version unwritten, so the next run tries the wipe again.
                    if (!files[i].delete()) {
                        result = Status.error(ErrorCode.STORAGE_ERROR);
                        break;
                    }
                    i++;
                }
            } else {
                result = Status.ok();
            }
            if (!result.success) return Status.error(result.error);
        }

        final Result<List<Ad>> adListResult = ((LocalAdFileStore) this.fileStore).loadAds(this.responseParser);
        if (!adListResult.success) return Status.error(adListResult.error);

        final List<Ad> adList = adListResult.value;
        List<Ad> newAdList = new ArrayList<>();
        // A null ad list is treated as empty.
        if (adList != null) {
            for (Ad ad : adList) {
                if (!this.adValidator.isPlayable(ad, timeNow)) {
                    // 無効な広告はファイルストアから削除する
                    ((LocalAdFileStore) this.fileStore).deleteAd(ad);
                    continue;
                }
                newAdList.add(ad);
            }
        }

        final Result<Pair<Long, AdMetadata>> cacheInfoResult = ((LocalAdFileStore) this.fileStore).loadCacheInfo(this.responseParser);
        if (!cacheInfoResult.success) return Status.error(cacheInfoResult.error);

        final Pair<Long, AdMetadata> cacheInfo = cacheInfoResult.value;
        final Long timestamp = cacheInfo.first;
        final AdMetadata storedInfo = cacheInfo.second;

        // The inventory keeps only playable ads, but takes its timestamps and place conditions
        // from the stored metadata as they are.
        final AdInventory content =
                new AdInventory(
                        newAdList,
                        storedInfo.nextPlayableTimestamps,
                        storedInfo.placeConditions
                );
        final AdSnapshot cacheData =
                new AdSnapshot(content, storedInfo.mediaConfig, timestamp);
        // The stored timestamp goes both into the snapshot and directly to restoreState.
        this.cacheManager.restoreState(cacheData, timestamp.longValue());

        AuxiliaryCache auxCache = this.auxCache;
        // Both cleanup tasks get the kept ad list and run on the cache handler threads that
        // initialize() started.
        auxCache.handler.post(new AuxiliaryCacheCleanupTask(auxCache, newAdList));

        MovieCache movCache = this.movCache;
        movCache.handler.post(new MovieCacheCleanupTask(movCache, newAdList));

        return Status.ok();
    }

    /**
     * The in-memory state wins, then the stored config, then the media config's defaultEnabled,
     * and true when none of them decides. For example, with memory UNSPECIFIED and a stored
     * DISABLED state the result is false, even if defaultEnabled is true.
     */
    public boolean isEnabled() {
        EnabledState currentState = this.enabledState.get();
        if (currentState != EnabledState.UNSPECIFIED) return currentState == EnabledState.ENABLED;

        StoredConfig storedConfig = this.storage.loadStoredConfig();
        if (storedConfig != null) {
            EnabledState storedState = storedConfig.enabledState;
            if (storedState != EnabledState.UNSPECIFIED) return storedState == EnabledState.ENABLED;
        }

        MediaConfig mediaConfig = this.adStateCache.getCacheData().mediaConfig;
        if (mediaConfig != null) {
            return mediaConfig.defaultEnabled;
        }

        return true;
    }

    // The sound choice made through a controller: kept for this run and stored for the next.
    public void updateSoundSetting(SoundSettingUpdate update) {
        // The state in memory is set first, so it applies for this run even when saving fails; a
        // failed save is only logged.
        this.enabledState.set(update.enabledState);
        Status status = this.storage.saveStoredConfig(new StoredConfig(update.enabledState));
        if (!status.success) {
            this.logger.error(status.error);
        }
    }

    // A system event from the monitor goes on to the registered controllers.
    @Override
    public void onMediaStateUpdate() {
        this.systemEventsRegistry.onMediaStateUpdate();
    }
}
