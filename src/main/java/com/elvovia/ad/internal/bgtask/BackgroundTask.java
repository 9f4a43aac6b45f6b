package com.elvovia.ad.internal.bgtask;

import com.elvovia.ad.AdLauncher;

// A piece of work for a BackgroundTaskRunner; the launcher, if any, is told when it ends.
public abstract class BackgroundTask {

    public enum TaskType {
        AdRequest,
        Beacon
    }

    public final TaskType type;
    public final AdLauncher launcher;

    public BackgroundTask(TaskType type, AdLauncher launcher) {
        this.type = type;
        this.launcher = launcher;
    }

    // Does the work; returns whether it succeeded.
    public abstract boolean execute() throws Exception;
}
