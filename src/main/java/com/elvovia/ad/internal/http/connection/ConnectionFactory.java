package com.elvovia.ad.internal.http.connection;

import com.elvovia.ad.internal.http.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Opens the HTTP connections of the SDK (ad requests, beacons, image and movie downloads).
public class ConnectionFactory {

    // A download's bytes are in this file beside the one it makes, until it is complete.
    public static final String PART_SUFFIX = ".part";

    public HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection;
    }

    /**
     * Downloads the URL into the file. The body goes to the part file first and is renamed when
     * complete, so the file exists only whole.
     */
    public void download(String url, File file) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            File part = new File(file.getPath() + PART_SUFFIX);
            try (OutputStream out = new FileOutputStream(part)) {
                HttpClient.copy(connection.getInputStream(), out);
            }
            if (!part.renameTo(file)) {
                throw new IOException("cannot rename " + part);
            }
        } finally {
            connection.disconnect();
        }
    }
}
