/*
 * Extends the movie player with corner overlays and an end card. reportPosition clears the skip
 * button and countdown views and recreates them from the format's button config, and
 * updatePlayback refreshes the countdown text on each tick before delegating to the parent.
 * reportProgress removes those overlays and, when the format config asks for a dialog, html or
 * image end card and is not set to replay, builds it, stores it on the controller, prepares it and
 * shows it. Taps run the configured click action once playback passes the action's enable time.
 */
package com.elvovia.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.elvovia.ad.internal.LayoutInfo;
import com.elvovia.ad.internal.ad.format_config.ContinueMode;
import com.elvovia.ad.internal.ad.format_config.EndCardConfig;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.ad.format_config.HtmlFormatConfig;
import com.elvovia.ad.internal.ad.format_config.ImageFormatConfig;
import com.elvovia.ad.internal.ad.legacy_config.ButtonsConfig;
import com.elvovia.ad.internal.ad.legacy_config.ClickAction;
import com.elvovia.ad.internal.ad.legacy_config.ClickConfig;
import com.elvovia.ad.internal.ad.legacy_config.CornerPosition;
import com.elvovia.ad.internal.ad.legacy_config.DialogConfig;
import com.elvovia.ad.internal.ad.legacy_config.LegacyClickConfig;
import com.elvovia.ad.internal.cache.ViewCache;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.view.ButtonImages;
import com.elvovia.ad.internal.view.EndCardContent;

/*
    Movie player view that shows skip and countdown overlays while playing,
    and an end card (dialog, html or image) once playback has ended.
 */
@SuppressLint("ViewConstructor")
public class EndCardView extends MoviePlayerView implements View.OnClickListener {

    public static final String TAG = EndCardView.class.getName();

    public final FrameLayout hostContainer;
    public final LegacyAdController adController;
    public final LayoutInfo layoutInfo;
    /**
     * View cache taken from the core and handed to image end cards.
     */
    public final ViewCache cache;

    /**
     * Attached overlay views; each is nulled after removal so addOverlayViews knows to recreate
     * it.
     */
    @Nullable public ImageView iconView;
    @Nullable public TextView countdownView;

    public EndCardView(
            Context context, SdkCore core, LoadedAd loadedAd, LayoutInfo layoutInfo, FrameLayout viewContainer,
            LegacyAdController adController) {
        super(context, core, loadedAd, adController, layoutInfo, true);

        this.hostContainer = viewContainer;
        this.adController = adController;
        this.layoutInfo = layoutInfo;
        this.cache = core.viewCache;
    }

    @Override
    public void reportProgress(int duration) {
        // Overlays are dropped before the end card appears, so the skip button and countdown do
        // not sit on top of it.
        ViewUtils.removeFromParent(iconView);
        iconView = null;
        ViewUtils.removeFromParent(countdownView);
        countdownView = null;

        // Stays null when any check below fails; in that case nothing is shown, yet onViewThrough
        // still fires.
        @Nullable EndCardContent viewContainer = null;

        @Nullable FormatConfig formatConfig = adController.getFormatConfig();
        if (formatConfig != null) {
            @Nullable EndCardConfig endCardConfig = formatConfig.endCardConfig;
            if (endCardConfig != null) {
                ContinueMode continueMode = endCardConfig.action;
                // no end card when the ad is set to replay
                if (continueMode != ContinueMode.REPLAY_WITH_BEACON && continueMode != ContinueMode.REPLAY_WITHOUT_BEACON) {
                    // Only slot formats with ordinal 2, 3 or 4 get an end card.
                    int formatOrdinal = this.loadedAd.slotContext.format.ordinal();
                    if (formatOrdinal == 2 || formatOrdinal == 3 || formatOrdinal == 4) {
                        // Any other kind than DIALOG, HTML or IMAGE, or
                        // a null config for the matched kind, leaves no end card.
                        switch (endCardConfig.kind) {
                            case DIALOG: {
                                @Nullable DialogConfig legacyDialog = endCardConfig.dialogConfig;
                                if (legacyDialog != null) {
                                    // The dialog view receives this player so its buttons can read
                                    // the current playback position.
                                    viewContainer = new ConfirmDialogView(context, this, adController, legacyDialog);
                                }
                                break;
                            }
                            case HTML: {
                                @Nullable HtmlFormatConfig htmlConfig = endCardConfig.htmlConfig;
                                if (htmlConfig != null) {
                                    // show html end card
                                    viewContainer = new HtmlAdView(context, storage, this.loadedAd, layoutInfo, this, hostContainer, adController, htmlConfig);
                                }
                                break;
                            }
                            case IMAGE: {
                                @Nullable ImageFormatConfig imageConfig = endCardConfig.imageConfig;
                                if (imageConfig != null) {
                                    viewContainer = new ImageAdView(context, loadedAd, layoutInfo, this, hostContainer, adController, imageConfig, cache);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }

        // The content is stored on the controller before prepare and show; prepare must come first
        // because a ConfirmDialogView builds its dialog there and show does nothing without it.
        if (viewContainer != null) {
            adController.viewContainer = viewContainer;
            viewContainer.prepare();
            viewContainer.show();
        }

        eventListener.onViewThrough(duration);
    }

    @Override
    public void reportPosition(int position) {
        // Clearing both fields before addOverlayViews makes it create fresh overlays for every
        // reported position rather than reusing detached ones.
        ViewUtils.removeFromParent(iconView);
        iconView = null;
        ViewUtils.removeFromParent(countdownView);
        countdownView = null;

        addOverlayViews();

        // Overlays are already in place when the listener hears of the resume.
        eventListener.onResume(position);
    }

    @Override
    public void updatePlayback() {
        // Read before the try block, so the catch below covers only the duration read and the text
        // updates.
        final int playbackPosition = moviePlayer.getCurrentPosition();

        try {
            final int movieDuration = moviePlayer.getDuration();
            final int remainingTimeMS = movieDuration - playbackPosition;
            if (countdownView != null) {
                if (remainingTimeMS > 5000) {
                    // display nothing while more than 5 seconds remain
                    countdownView.setText("");
                } else {
                    // Integer division truncates toward zero and the added one rounds up to whole
                    // seconds: 5000 ms left shows 6, 4999 shows 5, 1 shows 1, and an overrun of
                    // -500 ms gives 0 + 1 = 1.
                    int remainingSeconds = (remainingTimeMS) / 1000 + 1;
                    countdownView.setText("" + remainingSeconds);
                }
            }
        } catch (IllegalStateException e) {
            // the player may throw IllegalStateException if called in an invalid state
        }

        // The parent's playback update runs whether or not the countdown update failed.
        super.updatePlayback();
    }

    @Override
    public void onClick(View view) {
        try {
            @Nullable FormatConfig formatConfig = adController.getFormatConfig();
            if (formatConfig == null) {
                return;
            }

            // Handle the tap according to the configured click action.
            final int playbackPosition = moviePlayer.getCurrentPosition();

            // Assigned only for formats 2 and 4; every other path returns before the action is
            // used.
            ClickAction clickAction;
            int formatOrdinal = this.loadedAd.slotContext.format.ordinal();
            // Format ordinal 2 uses the legacy click config and 4 uses the other one. Taps
            // on any other format do nothing.
            if (formatOrdinal == 2) {
                @Nullable LegacyClickConfig legacyClickConfig = formatConfig.legacyClickConfig;
                if (legacyClickConfig == null) {
                    return;
                }
                clickAction = legacyClickConfig.action;
            } else if (formatOrdinal == 4) {
                @Nullable ClickConfig clickConfig = formatConfig.clickConfig;
                if (clickConfig == null) {
                    return;
                }
                clickAction = clickConfig.action;
            } else {
                return;
            }
            if (clickAction != null) {
                // Taps earlier than enabledAfterMs are ignored: with 3000, a tap at 2500 ms does
                // nothing and one at 3000 ms acts.
                if (playbackPosition >= clickAction.enabledAfterMs) {
                    // REPLAY replays, REDIRECT redirects at the current position and TOGGLE_SOUND
                    // toggles sound. Other types do nothing.
                    switch (clickAction.type) {
                        case REPLAY:
                            replay();
                            break;
                        case REDIRECT:
                            adController.redirect(playbackPosition);
                            break;
                        case TOGGLE_SOUND:
                            // Flips the controller's current sound flag, so repeated taps
                            // alternate sound on and off.
                            adController.setSoundEnabled(!adController.soundEnabled.get());
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure during a tap is logged instead of reaching the view's click dispatch.
            ErrorLogger.log(e);
        }
    }

    public final void addOverlayViews() {
        // One placement counter per CornerPosition.index; post-incrementing gives the first
        // overlay in a corner slot 0 and the second one in the same corner slot 1, as when skip
        // button and countdown share a corner. The array is local, so it counts only views created
        // in this call.
        final int[] viewCountPerCorner = {0,0,0,0,0};

        @Nullable FormatConfig formatConfig = adController.getFormatConfig();
        if (formatConfig == null) {
            return;
        }

        @Nullable ButtonsConfig buttons = formatConfig.buttons;
        if (buttons == null) {
            return;
        }

        LayoutInfo.SurfaceSize surfaceSize = this.layoutInfo.surfaceSize;
        // One size from the surface width and height sets the square for both the skip button and
        // the countdown.
        int smallDimenSize = ViewFactory.tenthOfMinSide(surfaceSize.width, surfaceSize.height);
        LayoutInfo.Padding padding = layoutInfo.padding;

        // add skip button to appropriate place
        if (buttons.skipButtonPosition != CornerPosition.NONE) {
            // A view is created only when none is attached, so repeated calls do not stack
            // duplicate buttons.
            if (iconView == null || iconView.getParent() == null) {
                // create the icon view if there is none attached
                ImageView skipButton = new ImageView(context);
                skipButton.setImageBitmap(ButtonImages.skipButton);
                iconView = skipButton;
                addView(
                        skipButton,
                        ViewFactory.createCornerParams(
                                buttons.skipButtonPosition, smallDimenSize, viewCountPerCorner[buttons.skipButtonPosition.index]++, padding.horizontal, padding.vertical));
            }
        }
        // add count down button to appropriate place
        if (buttons.countdownPosition != CornerPosition.NONE) {
            if (countdownView == null || countdownView.getParent() == null) {
                // create the countdown view if there is none attached
                int gravity = Gravity.CENTER;
                TextView countdownView = new TextView(context);
                // The text fills nine tenths of its square, which is sized from the surface like
                // the skip button. Multiplied before dividing, in integer math: 40 gives 36 and 45
                // gives 40.
                countdownView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallDimenSize * 9 / 10);
                countdownView.setTextColor(Color.WHITE);
                countdownView.setShadowLayer(1.2f, 1.2f, 1.2f, Color.BLACK);
                // Centered text without extra font padding keeps the digits in the middle of the
                // corner square.
                countdownView.setGravity(gravity);
                countdownView.setIncludeFontPadding(false);
                this.countdownView = countdownView;
                addView(
                        countdownView,
                        ViewFactory.createCornerParams(
                            buttons.countdownPosition, smallDimenSize, viewCountPerCorner[buttons.countdownPosition.index]++, padding.horizontal, padding.vertical));
            }
        }
    }
}
