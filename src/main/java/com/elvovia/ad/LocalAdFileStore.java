/*
 * Stores ads and update metadata as files in one subfolder and reads them back. Ads are kept as
 * their raw JSON text and rebuilt with the response parser, while metadata goes through Java
 * serialization. I/O errors come back as a Result or Status with STORAGE_ERROR instead of being
 * thrown. Files that cannot be parsed are deleted, so later loads do not trip on them.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.AdMetadata;
import com.elvovia.ad.internal.AdResponseParser;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.TextConstants;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdId;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.util.Pair;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.Status;

import org.json.JSONException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the cached ads and their metadata as flat files in one folder of the app's files: each ad
 * as its JSON in "ad.&lt;id&gt;", the metadata of each update in "metadata.&lt;update time&gt;".
 */
public class LocalAdFileStore implements AdFileStore {

    /**
     * An ad's file name is this prefix plus its id's string form; fileNames finds ads by the
     * prefix alone.
     */
    private static final String AD_PREFIX = "ad.";
    /**
     * The suffix is the update time as a decimal long, which loadCacheInfo parses back to find the
     * newest file.
     */
    private static final String METADATA_PREFIX = "metadata.";

    public final File directory;

    public LocalAdFileStore(File baseDir) {
        // Only the path is built; the folder is not created here, and a write into a folder that
        // does not exist fails with STORAGE_ERROR.
        this.directory = new File(baseDir, "com.elvovia.ad");
    }

    public Result<byte[]> readFile(String fileName) {
        try {
            // Any IOException, including a missing file, becomes a failed Result with
            // STORAGE_ERROR.
            return Result.success(HttpClient.readAll(new FileInputStream(new File(this.directory, fileName))));
        } catch (IOException e) {
            return Result.failure(new AdError(ErrorCode.STORAGE_ERROR, e));
        }
    }

    public Status writeFile(byte[] data, String fileName) {
        // An existing file of the same name is truncated and overwritten.
        try (FileOutputStream out = new FileOutputStream(new File(this.directory, fileName))) {
            out.write(data);
            return Status.ok();
        } catch (IOException e) {
            return Status.error(new AdError(ErrorCode.STORAGE_ERROR, e));
        }
    }

    public Status saveAd(Ad ad) {
        // Stored in the SDK's charset, which loadAds must use again to decode.
        return writeFile(ad.adJson.getBytes(TextConstants.CHARSET), AD_PREFIX + ad.id);
    }

    public Status deleteAd(Ad ad) {
        return delete(AD_PREFIX + ad.id);
    }

    /** Reads every saved ad back with the parser of ad responses. */
    public Result<List<Ad>> loadAds(AdResponseParser parser) {
        List<Ad> ads = new ArrayList<>();
        // File.list sets no order, so the returned ads have none either.
        for (String name : fileNames(AD_PREFIX)) {
            Result<byte[]> data = readFile(name);
            if (!data.success) {
                // One file that cannot be read fails the whole load and discards the ads read so
                // far.
                return Result.failure(data.error);
            }
            try {
                ads.add(parser.parseAd(new String(data.value, TextConstants.CHARSET)));
            } catch (JSONException | IllegalArgumentException e) {
                // An unreadable ad is dropped with its file.
                delete(name);
            }
        }
        return Result.success(ads);
    }

    public Status saveMetadata(AdMetadata metadata, long updateTime) {
        // Serializing into memory first means an error, such as a field that is not Serializable,
        // returns before any file is written.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(metadata);
        } catch (IOException e) {
            return Status.error(new AdError(ErrorCode.STORAGE_ERROR, e));
        }
        // Each update time gets its own file; older ones stay until deleteMetadata removes them.
        return writeFile(bytes.toByteArray(), METADATA_PREFIX + updateTime);
    }

    public Status deleteMetadata(long updateTime) {
        return delete(METADATA_PREFIX + updateTime);
    }

    /**
     * The latest saved metadata and its update time; time 0 and empty metadata when none was saved.
     */
    public Result<Pair<Long, AdMetadata>> loadCacheInfo(AdResponseParser parser) {
        // Starting at 0 means only positive times are chosen; with metadata.100 and metadata.250,
        // latest ends as 250.
        long latest = 0L;
        for (String name : fileNames(METADATA_PREFIX)) {
            latest = Math.max(latest, Long.parseLong(name.substring(METADATA_PREFIX.length())));
        }
        if (latest != 0L) {
            Result<byte[]> data = readFile(METADATA_PREFIX + latest);
            if (!data.success) {
                return Result.failure(data.error);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data.value))) {
                return Result.success(new Pair<>(latest, (AdMetadata) in.readObject()));
            } catch (IOException | ClassNotFoundException e) {
                // Unreadable metadata counts as none.
                delete(METADATA_PREFIX + latest);
            }
        }
        // The fallback has empty maps and a null media config.
        return Result.success(new Pair<>(0L, new AdMetadata(new HashMap<AdId, Long>(), new HashMap<>(), null)));
    }

    private List<String> fileNames(String prefix) {
        List<String> names = new ArrayList<>();
        // list gives null when the folder is missing or unreadable, which yields an empty list.
        String[] all = this.directory.list();
        if (all != null) {
            for (String name : all) {
                if (name.startsWith(prefix)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    private Status delete(String fileName) {
        File file = new File(this.directory, fileName);
        // A file that is already gone counts as deleted; only a failed delete of an existing file
        // is an error.
        if (file.exists() && !file.delete()) {
            return Status.error(ErrorCode.STORAGE_ERROR);
        }
        return Status.ok();
    }
}
