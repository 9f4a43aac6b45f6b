package com.elvovia.ad.internal.omid;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.util.Result;

/**
 * Reaches the Open Measurement SDK by reflection, so the library builds and runs without it. A
 * method key is the name of the SDK method; the method is looked up on the target by name and
 * argument count. Every call gives a Result instead of throwing.
 */
public class OmidReflection {
    // The package of the OM SDK build the library reaches.
    public static final String SDK_PACKAGE = "com.iab.omid.library.elvovia";

    // ad session
    public static final String START_SESSION = "start";
    public static final String REGISTER_AD_VIEW = "registerAdView";
    public static final String ADD_FRIENDLY_OBSTRUCTION = "addFriendlyObstruction";
    public static final String FINISH = "finish";
    // ad events
    public static final String LOADED = "loaded";
    public static final String IMPRESSION_OCCURRED = "impressionOccurred";
    // media events
    public static final String START = "start";
    public static final String FIRST_QUARTILE = "firstQuartile";
    public static final String MIDPOINT = "midpoint";
    public static final String THIRD_QUARTILE = "thirdQuartile";
    public static final String COMPLETE = "complete";
    public static final String PAUSE = "pause";
    public static final String RESUME = "resume";
    public static final String BUFFER_START = "bufferStart";
    public static final String BUFFER_FINISH = "bufferFinish";
    public static final String VOLUME_CHANGE = "volumeChange";
    public static final String ADUSER_INTERACTION = "adUserInteraction";
    public static final String PLAYER_STATE_CHANGE = "playerStateChange";

    // SDK enum values, null without the SDK
    public static final Object INTERACTION_CLICK = enumValue("InteractionType", "CLICK");
    public static final Object PLAYER_STATE_FULLSCREEN = enumValue("PlayerState", "FULLSCREEN");

    public static boolean isSdkPresent() {
        return sdkClass("Omid") != null;
    }

    public static Class<?> sdkClass(String name) {
        try {
            return Class.forName(SDK_PACKAGE + "." + name);
        } catch (Throwable t) {
            return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(String className, String name) {
        Class cls = sdkClass(className);
        return cls == null ? null : Enum.valueOf(cls, name);
    }

    public static Result invoke(String method, Class<?> returnType, Object target, Object... args) {
        if (target == null) {
            return Result.failure(new AdException(ErrorCode.OMID_CALL_FAILED, "no target for " + method));
        }
        return call(target.getClass(), method, returnType, target, args);
    }

    // A static method of the SDK class with the given simple name, e.g. a factory.
    public static Result invokeStatic(String className, String method, Class<?> returnType, Object... args) {
        Class<?> cls = sdkClass(className);
        if (cls == null) {
            return Result.failure(new AdException(ErrorCode.OMID_CALL_FAILED, "no OM SDK class " + className));
        }
        return call(cls, method, returnType, null, args);
    }

    public static Result setPlayerState(Object mediaEvents, Object playerState) {
        return invoke(PLAYER_STATE_CHANGE, void.class, mediaEvents, playerState);
    }

    private static Result call(Class<?> cls, String method, Class<?> returnType, Object target, Object[] args) {
        try {
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(method)
                        && m.getParameterTypes().length == args.length
                        && returnType.isAssignableFrom(m.getReturnType())) {
                    return Result.success(m.invoke(target, args));
                }
            }
            return Result.failure(new AdException(ErrorCode.OMID_CALL_FAILED, "no OM SDK method " + method));
        } catch (InvocationTargetException e) {
            return Result.failure(new AdException(ErrorCode.OMID_CALL_FAILED, method, e.getCause()));
        } catch (Throwable t) {
            return Result.failure(new AdException(ErrorCode.OMID_CALL_FAILED, method, t));
        }
    }
}
