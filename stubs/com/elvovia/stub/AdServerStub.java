package com.elvovia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad server, its CDN and its beacon endpoint, for tests and the example only.
 * A plain file server on 127.0.0.1 (a free port): a GET of /some/path answers the file
 * some/path under the served folder (404 when there is none), whatever the query. It keeps no ad
 * logic; the folder holds the ad responses, images, movies and scripts. Every request line is
 * logged, so the beacons the SDK sends can be seen.
 */
public class AdServerStub {

    public final HttpServer server;
    public final File root;
    public final List<String> requests = new ArrayList<>();

    public AdServerStub(File root) throws IOException {
        this.root = root;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", this::serve);
        this.server.start();
    }

    /** The base URL this server answers on, e.g. http://127.0.0.1:40123 */
    public String baseUrl() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    /** The request lines seen so far ("GET /path?query"), oldest first. */
    public synchronized List<String> requestLog() {
        return new ArrayList<>(this.requests);
    }

    /** Serves the folder given as the first argument until the process ends. */
    public static void main(String[] args) throws IOException {
        System.out.println("AdServerStub serving " + args[0] + " at " + new AdServerStub(new File(args[0])).baseUrl());
    }

    public void stop() {
        this.server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        synchronized (this) {
            this.requests.add(line);
        }
        System.out.println("AdServerStub: " + line);
        exchange.getRequestBody().readAllBytes();
        File file = new File(this.root, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String type = URLConnection.guessContentTypeFromName(file.getName());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
