/*
 * Starts at most one ad request at a time: start sets a running flag under the lock, queues an
 * AdRequestTask built from the launcher's collaborators and asks the task runner to run pending
 * work. Both onFinished and stop only clear the flag, after which the next start call can queue a
 * new task.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.AdResponseParser;
import com.elvovia.ad.internal.BeaconUrlBuilder;
import com.elvovia.ad.internal.StateHolder;
import com.elvovia.ad.internal.bgtask.BackgroundTaskRunner;
import com.elvovia.ad.internal.context.AdContextManager;
import com.elvovia.ad.internal.http.HttpClient;

// Queues an ad request task on the background runner; no new task is queued while one is running.
public class AdLauncher {

    /**
     * Guards running, since start may race with onFinished or stop called from other threads.
     */
    public final Object lock = new Object();

    public boolean running;

    public final AdContextManager contextManager;
    public final BeaconUrlBuilder beaconUrlBuilder;
    public final AdResponseParser responseParser;
    public final AdCacheManager cacheManager;
    public final BackgroundTaskRunner taskRunner;
    public final HttpClient httpClient;
    public final StateHolder stateHolder;
    public final Logger logger;

    public AdLauncher(AdContextManager contextManager, BeaconUrlBuilder beaconUrlBuilder, AdResponseParser responseParser, AdCacheManager cacheManager, BackgroundTaskRunner taskRunner, HttpClient httpClient, StateHolder stateHolder, Logger logger) {
        this.running = false;
        this.contextManager = contextManager;
        this.beaconUrlBuilder = beaconUrlBuilder;
        this.responseParser = responseParser;
        this.cacheManager = cacheManager;
        this.taskRunner = taskRunner;
        this.httpClient = httpClient;
        this.stateHolder = stateHolder;
        this.logger = logger;
    }

    public void start() {
        synchronized (lock) {
            // A second start while the flag is set returns without queuing anything, so requests
            // never overlap.
            if (running) {
                return;
            }
            running = true;
        }

        // The launcher itself is handed to the task along with its dependencies.
        taskRunner.taskQueue.enqueue(new AdRequestTask(
                contextManager, beaconUrlBuilder, responseParser, cacheManager, httpClient, stateHolder, logger, this));
        taskRunner.runPending();
    }

    public void onFinished() {
        synchronized (lock) {
            running = false;
        }
    }

    public void stop() {
        synchronized (lock) {
            running = false;
        }
    }
}
