/*
 * Callers put tasks into taskQueue, and nothing runs until runPending drains the queue, handing
 * each task to the fixed pool as one job. run() executes the task, logs whatever it throws, and
 * always tells the task's launcher, if it has one, that the task finished. Enqueueing and draining
 * can happen on different threads because the queue's methods are synchronized.
 */
package com.elvovia.ad.internal.bgtask;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.util.Clock;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Runs queued background tasks on a fixed number of daemon threads.
public class BackgroundTaskRunner {

    // The tasks waiting to be handed to the threads.
    public static class TaskQueue {
        /**
         * Used only through the synchronized methods below. An empty deque makes poll() return
         * null, which runPending takes as the end of the queue.
         */
        private final ArrayDeque<BackgroundTask> tasks = new ArrayDeque<>();

        public synchronized void enqueue(BackgroundTask task) {
            this.tasks.add(task);
        }

        public synchronized BackgroundTask poll() {
            return this.tasks.poll();
        }
    }

    public final TaskQueue taskQueue;
    public final Clock clock;
    public final Logger logger;
    private final ExecutorService executor;

    public BackgroundTaskRunner(int threads, Clock clock, Logger logger) {
        this.taskQueue = new TaskQueue();
        this.clock = clock;
        this.logger = logger;
        this.executor =
                Executors.newFixedThreadPool(
                        threads,
                        runnable -> {
                            // Every pool thread gets this same name. Daemon threads do not keep
                            // the process alive.
                            Thread thread = new Thread(runnable, "com.elvovia.ad.bgtask");
                            thread.setDaemon(true);
                            return thread;
                        });
    }

    // Hands every queued task to the threads.
    public void runPending() {
        BackgroundTask task;
        // Tasks enqueued by other threads while this loop runs are picked up in the same call.
        while ((task = this.taskQueue.poll()) != null) {
            // The lambda needs an effectively final copy, because task is reassigned on each pass.
            final BackgroundTask next = task;
            this.executor.execute(() -> this.run(next));
        }
    }

    private void run(BackgroundTask task) {
        try {
            task.execute();
        } catch (Throwable t) {
            this.logger.error(t);
        } finally {
            // This is in finally, so the launcher is told even when execute threw.
            if (task.launcher != null) {
                task.launcher.onFinished();
            }
        }
    }
}
