/*
 * Decodes seven images once, when the class initializes, and exposes them as static bitmaps. The
 * remaining fields are aliases, so each of them refers to one of those seven objects.
 */
package com.elvovia.ad.internal.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

// Placeholder button art, read once from the small images shipped beside this class.
public class ButtonImages {
    /**
     * These are loaded in declaration order during class initialization; a missing or unreadable
     * image leaves its field null.
     */
    public static final Bitmap largePause = load("pause.png");
    public static final Bitmap largePlay = load("play.png");
    public static final Bitmap replay = load("replay.png");
    public static final Bitmap soundOn = load("sound_on.png");
    public static final Bitmap soundOff = load("sound_off.png");
    public static final Bitmap skipButton = load("skip.png");
    public static final Bitmap redirect = load("open.png");

    /**
     * The alias and its source hold the very same Bitmap object, so a change to one is seen
     * through the other.
     */
    public static final Bitmap largeReplay = replay;
    public static final Bitmap largeSoundOn = soundOn;
    public static final Bitmap largeSoundOff = soundOff;
    public static final Bitmap replayIcon = replay;
    public static final Bitmap skipIcon = skipButton;
    public static final Bitmap soundEnabledIcon = soundOn;
    public static final Bitmap soundDisabledIcon = soundOff;

    private static Bitmap load(String name) {
        // A relative name resolves against this class's package among the classpath resources.
        try (InputStream in = ButtonImages.class.getResourceAsStream(name)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
