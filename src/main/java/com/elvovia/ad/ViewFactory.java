/*
 * Static helpers shared by the end card views. They pick the legacy corner-button config for an ad
 * format, build skip, replay and sound-toggle buttons wired to the ad controller, compute margins
 * that pin a square into a corner of an area, and stop view animations. Button click handlers read
 * the end card's current playback position and pass it to the controller, logging any exception.
 */
package com.elvovia.ad;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.ad.legacy_config.CornerPosition;
import com.elvovia.ad.internal.ad.legacy_config.LegacyConfig;
import com.elvovia.ad.internal.view.ButtonImages;

public class ViewFactory {
    // divisor applied to the shorter side
    static final int BUTTON_RATIO = 10;

    // [size] x [size] square in a corner of an [areaWidth] x [areaHeight] area,
    // shifted inward horizontally by [offset] squares
    public static FrameLayout.LayoutParams createCornerParams(
            final CornerPosition corner,
            final int size,
            final int offset,
            final int areaWidth,
            final int areaHeight
    ) {
        // The params set no gravity, so FrameLayout places the view by its left and top margins
        // from the top-left corner.
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
        int sideAlignmentMargin;
        int topAlignmentMargin = 0;
        int oppositeSideMargin;
        // Top corners also reserve a bottom margin equal to the size; the bottom-corner branch
        // resets it to zero.
        int bottomMargin = size;

        if (CornerPosition.TOP_LEFT == corner) {
            sideAlignmentMargin = offset * size;
            oppositeSideMargin = areaWidth - (offset + 1) * size;
        } else if (CornerPosition.TOP_RIGHT == corner) {
            // E.g. TOP_RIGHT with size 108, offset 0 and width 1080 gives left 972, top 0, right 0
            // and bottom 108.
            sideAlignmentMargin = areaWidth - (offset + 1) * size;
            oppositeSideMargin = offset * size;
        } else {
            if (CornerPosition.BOTTOM_LEFT == corner) {
                sideAlignmentMargin = offset * size;
                oppositeSideMargin = areaWidth - (offset + 1) * size;
                topAlignmentMargin = areaHeight - size;
            } else if (CornerPosition.BOTTOM_RIGHT == corner) {
                sideAlignmentMargin = areaWidth - (offset + 1) * size;
                oppositeSideMargin = size * offset;
                // E.g. BOTTOM_RIGHT with size 108 in a 1080 by 1920 area gives left 972 and top
                // 1812.
                topAlignmentMargin = areaHeight - size;
            } else {
                // Any other corner value, null included, leaves every margin at zero.
                sideAlignmentMargin = 0;
                oppositeSideMargin = 0;
            }
            bottomMargin = 0;
        }
        layoutParams.setMargins(sideAlignmentMargin, topAlignmentMargin, oppositeSideMargin, bottomMargin);
        return layoutParams;
    }

    /**
     * The layout is cleared first so it holds a single button for the current sound state: the
     * sound-enabled icon with a disabling listener when sound is on, otherwise the sound-disabled
     * icon with an enabling listener; each listener also gets the layout.
     */
    public static void addToggleButton(final Context context, final FrameLayout toggleLayout, final LegacyAdController adController) {
        if (adController.soundEnabled.get()) {
            final ImageView soundOffButton = new ImageView(context);
            soundOffButton.setImageBitmap(ButtonImages.soundEnabledIcon);
            toggleLayout.removeAllViews();
            toggleLayout.addView(soundOffButton);
            soundOffButton.setOnClickListener(new DisableSoundListener(adController, toggleLayout));
        } else {
            final ImageView soundOnButton = new ImageView(context);
            soundOnButton.setImageBitmap(ButtonImages.soundDisabledIcon);
            toggleLayout.removeAllViews();
            toggleLayout.addView(soundOnButton);
            soundOnButton.setOnClickListener(new EnableSoundListener(adController, toggleLayout));
        }
    }

    public static void stopAnimation(final View view) {
        final Animation animation = view.getAnimation();
        if (null != animation) {
            // The listener is dropped before cancel so cancelling does not fire its end callback;
            // clearAnimation then detaches the animation from the view.
            animation.setAnimationListener(null);
            animation.cancel();
        }
        view.clearAnimation();
    }

    public static int tenthOfMinSide(final int w, final int h) {
        // Integer division; e.g. 1080 by 1920 gives 1080 / 10 = 108.
        return Math.min(w, h) / ViewFactory.BUTTON_RATIO;
    }

    public static LegacyConfig getLegacyConfig(final FiveAdFormat format, final FormatConfig formatConfig) {
        LegacyConfig legacyConfig = null;
        if (null == formatConfig) {
            return null;
        }
        // The format is matched by its enum declaration position, so reordering the constants
        // changes the mapping: position 2 reads the full-screen video config and position 4 the
        // HTML config. The result is null when the format config is null, when the chosen
        // sub-config is null, or for any other position.
        switch (format.ordinal()) {
            case 2:
                if (formatConfig.fullScreenVideoConfig != null) {
                    legacyConfig = formatConfig.fullScreenVideoConfig.legacyConfig;
                }
                break;
            case 4:
                if (formatConfig.htmlConfig != null) {
                    legacyConfig = formatConfig.htmlConfig.legacyConfig;
                }
                break;
            default:
                // no legacy config for other formats
                break;
        }
        return legacyConfig;
    }

    public static ImageView createSkipButton(
            final Context context,
            final EndCardView endCard,
            final LegacyAdController adController) {
        final ImageView skipButton = new ImageView(context);
        skipButton.setImageBitmap(ButtonImages.skipIcon);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Closes at the playback position read at click time; any exception is logged
                    // inside the handler.
                    final int position = endCard.moviePlayer.getCurrentPosition();
                    adController.close(position);
                } catch (Throwable e) {
                    ErrorLogger.log(e);
                }
            }
        });
        return skipButton;
    }

    public static ImageView createReplayButton(
            final Context context,
            final EndCardView endCard,
            final LegacyAdController adController) {
        final ImageView replayButton = new ImageView(context);
        replayButton.setImageBitmap(ButtonImages.replayIcon);
        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Same pattern as the skip button, but asks the controller to replay from the
                    // position read at click time.
                    final int position = endCard.moviePlayer.getCurrentPosition();
                    adController.replay(position, true);
                } catch (Throwable e) {
                    ErrorLogger.log(e);
                }
            }
        });
        return replayButton;
    }
}
