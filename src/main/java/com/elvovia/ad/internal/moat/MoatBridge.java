/*
 * Every Moat call goes through call(), which finds a class by name under SDK_PACKAGE, or uses the
 * target's runtime class, looks up the public method by its parameter types and invokes it. Any
 * failure there becomes a MoatException. TrackerFactory.createTracker asks the SDK for its factory
 * and then for a tracker, which VideoTracker wraps; its methods forward to that object. status is
 * shared static state, volatile so a write on one thread is seen by the others. Callers wrap steps
 * in runSafely so failures reach the task's onError.
 */
package com.elvovia.ad.internal.moat;

import android.content.Context;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * The one facade over the Moat SDK. The SDK is optional: it is found at run time and called by
 * reflection, so the library builds and runs without it (status then says NOT_EXISTS).
 */
public class MoatBridge {
    // The package of the Moat SDK build the library reaches.
    public static final String SDK_PACKAGE = "com.moat.analytics.mobile.elvovia";

    public static volatile MoatStatus status = MoatStatus.NOT_INITIALIZED;

    /**
     * Any Throwable from the lookup, linkage errors included, means the SDK is absent.
     */
    public static boolean isSdkPresent() {
        try {
            Class.forName(SDK_PACKAGE + ".TrackerFactory");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static void start(Context appContext) throws MoatException {
        // A null target makes call() use the static method of the named class.
        call(null, "Moat", "start", new Class<?>[] {Context.class}, appContext);
    }

    // Runs one Moat step; any failure goes to the task's onError with the description.
    public static void runSafely(String description, Task task) {
        try {
            // Throwable is caught, so runtime errors and MoatExceptions alike are wrapped with the
            // description.
            task.run();
        } catch (Throwable t) {
            task.onError(new MoatException(description, t));
        }
    }

    static Object call(Object target, String className, String method, Class<?>[] types, Object... args)
            throws MoatException {
        try {
            // With a target, className is ignored. getMethod finds only public methods, inherited
            // ones included.
            Class<?> cls = target != null ? target.getClass() : Class.forName(SDK_PACKAGE + "." + className);
            // invoke with a null target calls a static method.
            return cls.getMethod(method, types).invoke(target, args);
        } catch (InvocationTargetException e) {
            // The cause is unwrapped so the SDK's own exception is carried, not the reflection
            // wrapper.
            throw new MoatException(method, e.getCause());
        } catch (Throwable t) {
            throw new MoatException(method, t);
        }
    }

    public interface Task {
        void onError(Throwable throwable);

        void run() throws MoatException;
    }

    public enum EventType {
        AD_EVT_START,
        AD_EVT_PLAYING,
        AD_EVT_PAUSED,
        AD_EVT_FIRST_QUARTILE,
        AD_EVT_MID_POINT,
        AD_EVT_THIRD_QUARTILE,
        AD_EVT_COMPLETE,
        AD_EVT_STOPPED,
        AD_EVT_ENTER_FULLSCREEN,
        AD_EVT_EXIT_FULLSCREEN
    }

    public static class AdEvent {
        public static final Double VOLUME_UNMUTED = 1.0;
        public static final Double VOLUME_MUTED = 0.0;

        public final EventType type;
        public final Integer position;
        public final Double volume;

        public AdEvent(EventType type, Integer position, Double volume) {
            this.type = type;
            this.position = position;
            this.volume = volume;
        }
    }

    public static class TrackerConfig {
        public final String partnerCode;

        public TrackerConfig(String partnerCode) {
            this.partnerCode = partnerCode;
        }
    }

    public static class TrackerFactory {
        private static final TrackerFactory INSTANCE = new TrackerFactory();

        public static TrackerFactory getInstance() {
            return INSTANCE;
        }

        public VideoTracker createTracker(TrackerConfig config) throws MoatException {
            // The SDK's factory instance is fetched again on each createTracker call.
            Object factory = call(null, "TrackerFactory", "getInstance", new Class<?>[0]);
            return new VideoTracker(
                    call(factory, null, "createTracker", new Class<?>[] {String.class}, config.partnerCode));
        }
    }

    // The tracking session of one video ad.
    public static class VideoTracker {
        public final Object tracker;

        public VideoTracker(Object tracker) {
            this.tracker = tracker;
        }

        public void trackVideoAd(Map<String, String> metadata, Integer duration, View view) throws MoatException {
            call(tracker, null, "trackVideoAd", new Class<?>[] {Map.class, Integer.class, View.class},
                    metadata, duration, view);
        }

        public void dispatchEvent(AdEvent event) throws MoatException {
            // The event type goes over as its enum name, so AD_EVT_MID_POINT becomes the string
            // "AD_EVT_MID_POINT". position and volume are passed through as given.
            call(tracker, null, "dispatchEvent", new Class<?>[] {String.class, Integer.class, Double.class},
                    event.type.name(), event.position, event.volume);
        }

        public void setPlayerVolume(Double volume) throws MoatException {
            call(tracker, null, "setPlayerVolume", new Class<?>[] {Double.class}, volume);
        }

        public void stopTracking() throws MoatException {
            call(tracker, null, "stopTracking", new Class<?>[0]);
        }
    }
}
