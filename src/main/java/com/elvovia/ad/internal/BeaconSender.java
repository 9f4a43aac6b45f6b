/*
 * All three public methods end in the private send, which queues an HTTP GET on the network
 * runner. A URL that fails with retry on goes to the file runner, which appends it to the list in
 * LocalFileStorage. A later success has the file runner empty that list and send each stored URL
 * through send again. That list is the only state the tasks share, and it holds finished URLs, so
 * a resent beacon keeps the query values it was built with.
 */
package com.elvovia.ad.internal;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.beacon.Beacon;
import com.elvovia.ad.internal.beacon.ErrorBeacon;
import com.elvovia.ad.internal.bgtask.BackgroundTask;
import com.elvovia.ad.internal.bgtask.BackgroundTaskRunner;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.storage.LocalFileStorage;
import com.elvovia.ad.internal.util.Result;

// Sends beacons, error beacons and tracking URLs with GET requests on the network runner. A beacon
// that gets no answer, or a server error, is kept in storage and sent again after the next beacon
// that goes through, unless its retryOnFailure was cleared.
public class BeaconSender {
    public static final String TAG = "com.elvovia.ad.beacon";

    public final BeaconUrlBuilder urlBuilder;
    public final AdResponseParser responseParser;
    public final HttpClient httpClient;
    public final BackgroundTaskRunner fileRunner;
    public final BackgroundTaskRunner networkRunner;
    public final LocalFileStorage storage;
    public final Logger logger;

    public BeaconSender(
            BeaconUrlBuilder urlBuilder,
            AdResponseParser responseParser,
            HttpClient httpClient,
            BackgroundTaskRunner fileRunner,
            BackgroundTaskRunner networkRunner,
            LocalFileStorage storage,
            Logger logger) {
        this.urlBuilder = urlBuilder;
        this.responseParser = responseParser;
        this.httpClient = httpClient;
        this.fileRunner = fileRunner;
        this.networkRunner = networkRunner;
        this.storage = storage;
        this.logger = logger;
    }

    public void send(Beacon beacon) {
        // Whether a failed beacon is kept for retry is the beacon's own choice.
        send(this.urlBuilder.buildUrl(beacon), beacon.retryOnFailure);
    }

    public void sendError(ErrorBeacon errorBeacon) {
        // Error beacons are always kept for retry when they fail.
        send(this.urlBuilder.buildErrorUrl(errorBeacon), true);
    }

    // A tracking URL of the ad, sent as it is and not kept when it fails.
    public void sendUrl(String url) {
        send(url, false);
    }

    private void send(final String url, final boolean retryOnFailure) {
        this.networkRunner.taskQueue.enqueue(new BackgroundTask(BackgroundTask.TaskType.Beacon, null) {
            @Override
            public boolean execute() {
                Result<HttpResponse> result = httpClient.request(url);
                // A request counts as sent when it completed with a status below 500. A 404 counts
                // as sent and is dropped, while a 503, or a request with no result, counts as
                // failed.
                boolean sent = result.success && result.value.statusCode < HttpURLConnection.HTTP_INTERNAL_ERROR;
                if (sent) {
                    resendStored();
                } else {
                    logger.warn(TAG, "beacon failed: " + url);
                    if (retryOnFailure) {
                        // sendUrl passes false here, so a failed tracking URL is only logged.
                        store(url);
                    }
                }
                return sent;
            }
        });
        this.networkRunner.runPending();
    }

    private void store(final String url) {
        runOnFileRunner(new BackgroundTask(BackgroundTask.TaskType.Beacon, null) {
            @Override
            public boolean execute() {
                // Reads the stored list and saves it with the URL added, so URLs stored by earlier
                // failures are kept; the task's result is the save's success.
                List<String> urls = storage.loadFailedBeacons();
                urls.add(url);
                return storage.saveFailedBeacons(urls).success;
            }
        });
    }

    private void resendStored() {
        runOnFileRunner(new BackgroundTask(BackgroundTask.TaskType.Beacon, null) {
            @Override
            public boolean execute() {
                List<String> urls = storage.loadFailedBeacons();
                // With nothing stored there is nothing to do. The list is cleared before the URLs
                // are resent, and if clearing fails none is resent, so stored URLs wait for a
                // later success instead of being sent now and then again.
                if (urls.isEmpty() || !storage.saveFailedBeacons(new ArrayList<String>()).success) {
                    return false;
                }
                for (String url : urls) {
                    // Resent with retry on, so a URL that fails again is stored again.
                    send(url, true);
                }
                return true;
            }
        });
    }

    private void runOnFileRunner(BackgroundTask task) {
        this.fileRunner.taskQueue.enqueue(task);
        this.fileRunner.runPending();
    }
}
