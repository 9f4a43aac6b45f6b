/*
 * Turns screen broadcasts and app visibility changes into one onMediaStateUpdate call on each
 * registered listener. start must run to receive anything; activity callbacks are registered only
 * when the context is the Application, otherwise only screen events arrive. A counter of started
 * activities fires only on the first start and the last stop, so moving between the app's own
 * activities stays silent.
 */
package com.elvovia.ad.internal.system;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.elvovia.ad.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the screen (on, off, unlocked) and the app's visibility (its first activity started,
 * its last one stopped) and tells its listeners of each change.
 */
public class SystemEventMonitor extends BroadcastReceiver
        implements Application.ActivityLifecycleCallbacks {

    public final Context context;
    public final Logger logger;
    /**
     * Copy-on-write, so register may run while notifyListeners is iterating without a
     * ConcurrentModificationException.
     */
    public final List<SystemEventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Activities started and not yet stopped.
     */
    private int startedActivities;

    public SystemEventMonitor(Context context, Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    public void start() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        this.context.registerReceiver(this, filter);
        if (this.context instanceof Application) {
            ((Application) this.context).registerActivityLifecycleCallbacks(this);
        }
    }

    public void register(SystemEventListener listener) {
        this.listeners.add(listener);
    }

    private void notifyListeners() {
        for (SystemEventListener listener : this.listeners) {
            try {
                listener.onMediaStateUpdate();
            } catch (Throwable t) {
                this.logger.error(t);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each of the three filtered actions triggers the same update; the intent's action is not
        // inspected.
        notifyListeners();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment: only the step from 0 to 1 notifies, while opening a second activity on
        // top (1 to 2) does not.
        if (this.startedActivities++ == 0) {
            notifyListeners();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pre-decrement: only the step from 1 to 0, the app leaving the foreground, notifies.
        if (--this.startedActivities == 0) {
            notifyListeners();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
