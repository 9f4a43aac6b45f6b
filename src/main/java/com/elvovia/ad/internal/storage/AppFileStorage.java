/*
 * Maps plain names to files in one fixed subfolder of the base folder, and turns IO failures into
 * STORAGE_ERROR results instead of exceptions. Neither read nor write creates the subfolder;
 * LocalFileStorage.initialize makes it as the parent of its resources folder.
 */
package com.elvovia.ad.internal.storage;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

// Reads and writes the SDK's own files in one folder of the app's files.
public class AppFileStorage {

    public final File directory;
    public final Logger logger;

    public AppFileStorage(File baseDir, Logger logger) {
        // The folder name is fixed, so every instance built on the same base folder shares the
        // same files.
        this.directory = new File(baseDir, "com.elvovia.ad.storage");
        this.logger = logger;
    }

    public File getFile(String name) {
        return new File(this.directory, name);
    }

    public Result<byte[]> read(String name) {
        try {
            // readAll takes the whole stream; a missing file raises FileNotFoundException, which
            // is an IOException, and so becomes a failed Result.
            return Result.success(HttpClient.readAll(new FileInputStream(getFile(name))));
        } catch (IOException e) {
            return Result.failure(new AdError(ErrorCode.STORAGE_ERROR, e));
        }
    }

    // Written beside the target and renamed, so a reader never sees half a file.
    public Status write(String name, byte[] data) {
        // The temporary name is the target name plus ".tmp", e.g. "config.json.tmp".
        File tmp = getFile(name + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
        } catch (IOException e) {
            this.logger.error(e);
            return Status.error(new AdError(ErrorCode.STORAGE_ERROR, e));
        }
        // When the rename fails, the old target stays as it was and the error carries no IO cause.
        if (!tmp.renameTo(getFile(name))) {
            return Status.error(ErrorCode.STORAGE_ERROR);
        }
        return Status.ok();
    }
}
