package com.elvovia.ad.internal.storage;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.StoredConfig;
import com.elvovia.ad.internal.TextConstants;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.MediaResource;
import com.elvovia.ad.internal.cache.CachedResource;
import com.elvovia.ad.internal.handler.WorkerHandler;
import com.elvovia.ad.internal.util.Clock;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's files besides the cached ads: the stored config ("config.json") and the downloaded ad
 * resources ("resources/", one file per URL). The resources are dropped when the SDK version
 * changes.
 */
public class LocalFileStorage {

    private static final String VERSION_FILE = "storage.version";
    private static final String CONFIG_FILE = "config.json";
    private static final String BEACON_FILE = "beacons.json";

    public final AppFileStorage appFileStorage;
    public final WorkerHandler ioHandler;
    public final Clock clock;
    public final Logger logger;
    public final File resourceDirectory;
    // The ads loaded and not yet closed, once per load: their files stay after they leave the cache.
    public final List<Ad> adsInUse = new ArrayList<>();

    public LocalFileStorage(AppFileStorage appFileStorage, WorkerHandler ioHandler, Clock clock, Logger logger) {
        this.appFileStorage = appFileStorage;
        this.ioHandler = ioHandler;
        this.clock = clock;
        this.logger = logger;
        this.resourceDirectory = appFileStorage.getFile("resources");
    }

    // The given ads and the ads in use: the ones whose files are kept.
    public List<Ad> withAdsInUse(List<Ad> ads) {
        List<Ad> all = new ArrayList<>(ads);
        synchronized (this.adsInUse) {
            all.addAll(this.adsInUse);
        }
        return all;
    }

    // Makes the folders, and empties the resource folder when the stored SDK version differs.
    public Status initialize(int sdkVersion) {
        if (!this.resourceDirectory.isDirectory() && !this.resourceDirectory.mkdirs()) {
            return Status.error(ErrorCode.STORAGE_ERROR);
        }
        String version = String.valueOf(sdkVersion);
        Result<byte[]> stored = this.appFileStorage.read(VERSION_FILE);
        if (stored.success && new String(stored.value, TextConstants.CHARSET).equals(version)) {
            return Status.ok();
        }
        for (File file : this.resourceDirectory.listFiles()) {
            if (!file.delete()) {
                return Status.error(ErrorCode.STORAGE_ERROR);
            }
        }
        return this.appFileStorage.write(VERSION_FILE, version.getBytes(TextConstants.CHARSET));
    }

    // The stored config, or null when none was stored or it can't be read.
    public StoredConfig loadStoredConfig() {
        Result<byte[]> data = this.appFileStorage.read(CONFIG_FILE);
        if (!data.success) {
            return null;
        }
        try {
            return new StoredConfig(new JSONObject(new String(data.value, TextConstants.CHARSET)));
        } catch (JSONException | IllegalArgumentException e) {
            this.logger.error(e);
            return null;
        }
    }

    public Status saveStoredConfig(StoredConfig config) {
        try {
            return this.appFileStorage.write(
                    CONFIG_FILE, config.toJson().toString().getBytes(TextConstants.CHARSET));
        } catch (JSONException e) {
            return Status.error(ErrorCode.STORAGE_ERROR);
        }
    }

    // The URLs of the beacons that failed and wait to be sent again; empty when none can be read.
    public List<String> loadFailedBeacons() {
        List<String> urls = new ArrayList<>();
        Result<byte[]> data = this.appFileStorage.read(BEACON_FILE);
        if (data.success) {
            try {
                JSONArray array = new JSONArray(new String(data.value, TextConstants.CHARSET));
                for (int i = 0; i < array.length(); i++) {
                    urls.add(array.getString(i));
                }
            } catch (JSONException e) {
                this.logger.error(e);
            }
        }
        return urls;
    }

    public Status saveFailedBeacons(List<String> urls) {
        return this.appFileStorage.write(BEACON_FILE, new JSONArray(urls).toString().getBytes(TextConstants.CHARSET));
    }

    // The file that holds (or will hold) the resource downloaded from the URL.
    public File getResourceFile(String url) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(url.getBytes(TextConstants.CHARSET))) {
                name.append(String.format("%02x", b));
            }
            return new File(this.resourceDirectory, name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public CachedResource getCachedResource(String url) {
        return new CachedResource(getResourceFile(url));
    }

    public CachedResource getCachedResource(MediaResource resource) {
        return getCachedResource(resource.url);
    }
}
