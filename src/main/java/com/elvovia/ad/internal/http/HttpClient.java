/*
 * request opens a connection from the factory, writes the body if one is given, then reads the
 * status and body into an HttpResponse. Any status, 4xx and 5xx included, counts as a success;
 * only an IOException becomes a failure with NETWORK_RESPONSE_ERROR. The static copy is also what
 * ConnectionFactory.download uses to write files.
 */
package com.elvovia.ad.internal.http;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.http.connection.ConnectionFactory;
import com.elvovia.ad.internal.util.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

// Makes one HTTP request and hands back its HttpResponse, or the error when no response came.
public class HttpClient {

    public final ConnectionFactory connectionFactory;

    public HttpClient(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public Result<HttpResponse> request(String url) {
        return request(url, "GET", null);
    }

    public Result<HttpResponse> request(String url, String method, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = this.connectionFactory.open(url);
            connection.setRequestMethod(method);
            // Output is enabled only for a non-null body, so a body-less request never opens an
            // output stream.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // getResponseCode sends the request if it has not gone out yet.
            int statusCode = connection.getResponseCode();
            // From 400 up, HttpURLConnection's getInputStream throws, so the error stream is read
            // instead. That stream can be null, so a 404 with no body becomes HttpResponse(404,
            // null).
            InputStream in = statusCode < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            return Result.success(new HttpResponse(statusCode, in == null ? null : readAll(in)));
        } catch (IOException e) {
            return Result.failure(new AdError(ErrorCode.NETWORK_RESPONSE_ERROR, e));
        } finally {
            if (connection != null) {
                // Runs on success and on failure, so the connection is released either way.
                connection.disconnect();
            }
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    /** Copies the stream to the end and closes it. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // The try-with-resources closes the caller's stream, not just the local alias.
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 only at the end of the stream, so a read of 0 bytes keeps looping.
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
