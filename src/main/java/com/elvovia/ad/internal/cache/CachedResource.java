package com.elvovia.ad.internal.cache;

import java.io.File;

// The local file of one downloaded ad resource (an image or a movie); available once the download is complete.
public class CachedResource {

    public final File file;

    public CachedResource(File file) {
        this.file = file;
    }

    public boolean isAvailable() {
        return this.file.isFile();
    }

    public String getLocalPath() {
        return this.file.getAbsolutePath();
    }
}
