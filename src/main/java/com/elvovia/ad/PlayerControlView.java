/*
 * Builds a video ad's control bar: an optional row of left buttons, the elapsed time, a seek bar,
 * the total time and an optional row of right buttons, all in one horizontal row on a rounded
 * background. The constructor reads the position and duration from the player's playback
 * controller once. It sizes the bar and its buttons from the screen width and writes the resulting
 * height back into sizeRatios. Button images come from getBitmap, which reads the player's
 * secondary-view, playing and sound state when it is called, and button clicks act on the player
 * directly. Seek drags are gathered by the seek bar listener and reported once through
 * SeekListener when the touch ends.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvovia.ad.internal.AdContext;
import com.elvovia.ad.internal.Orientation;
import com.elvovia.ad.internal.ad.fullscreen.ButtonType;
import com.elvovia.ad.internal.ad.fullscreen.ControlType;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenConfig;
import com.elvovia.ad.internal.ad.fullscreen.SizeRatios;
import com.elvovia.ad.internal.util.Pair;
import com.elvovia.ad.internal.view.ButtonImages;

import java.util.ArrayList;
import java.util.List;

public class PlayerControlView extends FrameLayout {

    /**
     * Called at the end of each seek bar touch. Progress is on the bar's 0 to 100 scale, and
     * userSeeking is false when no user progress change was recorded, such as when seeking is
     * disabled in the config or the thumb never moved.
     */
    public interface SeekListener {
        void onSeekFinished(SeekBar seekBar, int progress, boolean userSeeking);
    }

    /**
     * Taken from the large ButtonImages set when config.largeButtons is set, otherwise from the
     * platform play/pause icons and the smaller ButtonImages; getBitmap chooses among them.
     */
    public final Bitmap pauseBitmap;
    public final Bitmap playBitmap;
    public final Bitmap replayBitmap;
    public final Bitmap soundOffBitmap;
    public final Bitmap soundOnBitmap;
    /**
     * Pairs each created button with the enum it was made for: ButtonType for left buttons and
     * ControlType for right ones. getBitmap accepts both, so a button's image can be looked up
     * again from its pair.
     */
    public final List<Pair<Object, ImageView>> buttonViews = new ArrayList<>();
    public final Context context;
    public final TextView positionText;
    public final SeekBar seekBar;
    public final FullScreenAdController player;
    /**
     * Total length in milliseconds, as read by formatTime and by the initial seek bar progress.
     */
    public final int duration;
    /**
     * Starts from fixed ratios; the constructor replaces the current orientation's height ratio
     * with the computed bar height divided by the bar width.
     */
    public final SizeRatios sizeRatios;
    /**
     * True from the first user progress change of a touch, when seeking is enabled, until
     * onStopTrackingTouch resets it.
     */
    public boolean seeking;

    public PlayerControlView(
            final Context context,
            final FullScreenAdController player, AdContext adContext,
            final FullscreenConfig config,
            final PlayerControlView.SeekListener listener ) {
        super(context);
        this.context = context;
        this.player = player;
        // The player's duration is used when positive; before it is prepared, the ad's configured
        // duration is used.
        this.duration = player.playbackController.getDuration() > 0
                ? player.playbackController.getDuration() : player.playbackController.getCreativeDuration();
        final int position = player.playbackController.getPlaybackPosition();
        if (config.largeButtons) {
            this.pauseBitmap = ButtonImages.largePause;
            this.playBitmap = ButtonImages.largePlay;
            this.replayBitmap = ButtonImages.largeReplay;
            this.soundOffBitmap = ButtonImages.largeSoundOff;
            this.soundOnBitmap = ButtonImages.largeSoundOn;
        } else {
            this.pauseBitmap = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_media_pause);
            this.playBitmap = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_media_play);
            this.replayBitmap = ButtonImages.replay;
            this.soundOffBitmap = ButtonImages.soundOff;
            this.soundOnBitmap = ButtonImages.soundOn;
        }
        seekBar = new SeekBar(context);
        // A max of 100 makes progress a percentage of duration, so a position of 15000 ms out of
        // 60000 ms sets progress to 25 below.
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int progress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    if (!config.seekEnabled) {
                        return;
                    }
                    // Programmatic setProgress calls, such as the initial one below, arrive with
                    // fromUser false and do not count as seeking.
                    if (!fromUser) {
                        return;
                    }
                    seeking = true;
                    this.progress = progress;
                } catch (Throwable e) {
                    ErrorLogger.log(e);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                try {
                    // cancel any running animation.
                    Animation animation = getAnimation();
                    if (animation != null) {
                        // The listener is detached before cancel because cancelling a started
                        // animation still ends it, and an end listener such as the one fadeOutView
                        // installs would then remove this bar while the user drags.
                        animation.setAnimationListener(null);
                        animation.cancel();
                    }
                    clearAnimation();
                } catch (Throwable e) {
                    ErrorLogger.log(e);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    // After a recorded user drag the stored drag value is reported; otherwise the
                    // bar's current progress is reported.
                    int finalProgress = seeking ? progress : seekBar.getProgress();
                    boolean wasSeeking = seeking;
                    // Reset before the listener runs so the next touch starts clear even if the
                    // listener throws into the catch below.
                    seeking = false;
                    listener.onSeekFinished(seekBar, finalProgress, wasSeeking);
                } catch (Throwable e) {
                    ErrorLogger.log(e);
                }
            }
        });
        seekBar.setProgress(seekBar.getMax() * position / duration);
        sizeRatios = new SizeRatios();
        sizeRatios.portraitWidthRatio = 0.9;
        sizeRatios.portraitHeightRatio = 0.111;
        sizeRatios.landscapeWidthRatio = 0.9;
        sizeRatios.landscapeHeightRatio = 0.0625;
        Orientation orientation = adContext.getOrientation();
        int width = adContext.getScreenWidth();
        adContext.getScreenHeight();
        // Large buttons get a floor of 48 dp converted to pixels for the display; otherwise the
        // floor is 0 and only the width ratios set the sizes.
        int buttonMinimumSizePx = config.largeButtons
                ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, adContext.context.getResources().getDisplayMetrics())
                : 0;
        // Enlarges the floor by 10/9 so a button drawn at 9/10 of its slot is still 48 dp; for
        // example, 144 px becomes 160 px.
        int marginPx = buttonMinimumSizePx * 10 / 9;
        int heightPx = 0; // height of control bar
        int buttonSizePx = 0; // button size (including margins)
        if (orientation == Orientation.PORTRAIT) {
            int minimumHeight = seekBar.getProgressDrawable().getMinimumHeight();
            // Example: a 1080 px wide portrait screen with large buttons, where 48 dp is 144 px,
            // has a bar width of 972 and a ratio height of 107, and marginPx is 160. So heightPx
            // is 160 unless the progress drawable's minimum height is larger.
            heightPx = Math.max(Math.max(minimumHeight, (int)(width * sizeRatios.portraitWidthRatio * sizeRatios.portraitHeightRatio)), marginPx);
            // A slot is a tenth of the bar width, 97 px in that example, raised to marginPx, so it
            // is 160 px.
            buttonSizePx = Math.max((int)(width * sizeRatios.portraitWidthRatio) / 10, marginPx);
            // Writing back 160 / 972 lets ViewUtils.createLayoutParams, given the same orientation
            // and width, produce a height of about heightPx.
            sizeRatios.portraitHeightRatio = heightPx / (width * sizeRatios.portraitWidthRatio);
        } else {
            int minimumHeight = seekBar.getProgressDrawable().getMinimumHeight();
            // Same formulas with the 0.0625 ratio: a 1920 px wide screen gives a 1728 px bar and a
            // ratio height of 108.
            heightPx = Math.max(Math.max(minimumHeight, (int)(width * sizeRatios.landscapeWidthRatio * sizeRatios.landscapeHeightRatio)), marginPx);
            buttonSizePx = Math.max((int)(width * sizeRatios.landscapeWidthRatio) / 10, marginPx);
            sizeRatios.landscapeHeightRatio = heightPx / (width * sizeRatios.landscapeWidthRatio);
        }
        positionText = new TextView(context);
        positionText.setText(formatTime(position));
        positionText.setTextColor(Color.WHITE);
        positionText.setGravity(Gravity.CENTER);
        positionText.setSingleLine(true);
        TextView durationText = new TextView(context);
        durationText.setText(formatTime(duration));
        durationText.setTextColor(Color.WHITE);
        durationText.setGravity(Gravity.CENTER);
        durationText.setSingleLine(true);

        final LinearLayout leftButtonsLayout;
        if (config.leftButtons != null && config.leftButtons.size() > 0) {
            leftButtonsLayout = new LinearLayout(this.context);
            leftButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
            leftButtonsLayout.setGravity(Gravity.CENTER_VERTICAL);
            for (int i = 0; i < config.leftButtons.size(); i++) {
                ButtonType buttonType = config.leftButtons.get(i);
                ImageView buttonView = null;
                // PAUSE_RESUME is play/pause and TOGGLE_SOUND is sound.
                switch (buttonType) {
                    case PAUSE_RESUME:
                        buttonView = createPlayPauseButton();
                        break;
                    case TOGGLE_SOUND:
                        buttonView = createSoundButton();
                        break;
                }
                // Types other than the two handled, or a null bitmap from getBitmap, leave
                // buttonView null, so the entry adds neither a view nor a pair.
                if (buttonView != null) {
                    buttonViews.add(new Pair<Object, ImageView>(buttonType, buttonView));
                    // Each button is 9/10 of its slot with a 1/20 margin on every side; a 160 px
                    // slot gives a 144 px image with 8 px margins, so the slot stays 160 px.
                    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonSizePx * 9 / 10, buttonSizePx * 9 / 10);
                    int margin = buttonSizePx / 20;
                    buttonParams.setMargins(margin, margin, margin, margin);
                    leftButtonsLayout.addView(buttonView, buttonParams);
                }
            }
        } else {
            leftButtonsLayout = null;
        }
        int thumbHeight = 0;
        // Below API 16 getThumb is not available, so the seek bar row takes the bar height instead
        // of the thumb's intrinsic height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Drawable thumbDrawable = seekBar.getThumb();
            thumbHeight = thumbDrawable.getIntrinsicHeight();
        } else {
            thumbHeight = heightPx;
        }
        final LinearLayout rightButtonsLayout;
        if (config.rightButtons != null && config.rightButtons.size() > 0) {
            rightButtonsLayout = new LinearLayout(this.context);
            rightButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
            rightButtonsLayout.setGravity(Gravity.CENTER_VERTICAL);
            // Walking from the end means config [PAUSE_RESUME, TOGGLE_SOUND] puts the sound button
            // first and the play/pause button at the far right.
            for (int i = config.rightButtons.size() - 1; i >= 0; i--) {
                ControlType controlType = config.rightButtons.get(i);
                ImageView buttonView = null;
                switch (controlType) {
                    case PAUSE_RESUME:
                        buttonView = createPlayPauseButton();
                        break;
                    case TOGGLE_SOUND:
                        buttonView = createSoundButton();
                        break;
                }
                if (buttonView != null) {
                    buttonViews.add(new Pair<Object, ImageView>(controlType, buttonView));
                    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonSizePx * 9 / 10, buttonSizePx * 9 / 10);
                    int margin = buttonSizePx / 20;
                    buttonParams.setMargins(margin, margin, margin, margin);
                    rightButtonsLayout.addView(buttonView, buttonParams);
                }
            }
        } else {
            rightButtonsLayout = null;
        }
        // compose the final layout
        LinearLayout controlBarLayout = new LinearLayout(context);
        controlBarLayout.setOrientation(LinearLayout.HORIZONTAL);
        controlBarLayout.setGravity(Gravity.CENTER);
        if (leftButtonsLayout != null) {
            controlBarLayout.addView(leftButtonsLayout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        controlBarLayout.addView(positionText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, heightPx));
        // MATCH_PARENT with weight 1 lets the seek bar fill whatever width the texts and button
        // rows leave.
        controlBarLayout.addView(seekBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, thumbHeight, 1.0f));
        controlBarLayout.addView(durationText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, heightPx));
        if (rightButtonsLayout != null) {
            controlBarLayout.addView(rightButtonsLayout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        addView(controlBarLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        int backgroundColor = ViewUtils.parseColorOrDefault(config.backgroundColor);
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setCornerRadius(5);
        ViewUtils.setBackgroundCompat(this, background);
    }

    /**
     * Picks a button's current image: replay while a secondary view is shown, else play/pause by
     * playback state, and sound on/off by mute state. Returns null for any other type.
     */
    public final Bitmap getBitmap(Object buttonType) {
        Bitmap bitmap = null;

        Bitmap playPauseBitmap;
        if (player.hasSecondaryView()) {
            playPauseBitmap = replayBitmap;
        } else {
            playPauseBitmap = player.playbackController.isPlaying() ? pauseBitmap : playBitmap;
        }
        Bitmap soundToggleBitmap = player.adViewManager.isSoundOn() ? soundOnBitmap : soundOffBitmap;

        // Both enum kinds are checked because buttonViews holds either; a null type matches
        // neither and yields null.
        if (buttonType instanceof ButtonType) {
            switch ((ButtonType) buttonType) {
                case PAUSE_RESUME:
                    bitmap = playPauseBitmap;
                    break;
                case TOGGLE_SOUND:
                    bitmap = soundToggleBitmap;
                    break;
            }
        }
        if (buttonType instanceof ControlType) {
            switch ((ControlType) buttonType) {
                case PAUSE_RESUME:
                    bitmap = playPauseBitmap;
                    break;
                case TOGGLE_SOUND:
                    bitmap = soundToggleBitmap;
                    break;
            }
        }
        return bitmap;
    }

    public final ImageView createPlayPauseButton() {
        final Bitmap bitmap = getBitmap(ButtonType.PAUSE_RESUME);
        if (bitmap == null) {
            return null;
        }
        ImageView playPauseButton = new ImageView(context);
        playPauseButton.setImageBitmap(bitmap);
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // While a secondary view is shown this button displays the replay image, so a
                    // click dismisses that view instead of toggling playback.
                    if (player.hasSecondaryView()) {
                        player.dismissView();
                    } else {
                        player.playbackController.toggleSuspended();
                    }
                } catch (Throwable e) {
                    ErrorLogger.log(e);
                }
            }
        });
        return playPauseButton;
    }

    /**
     * Splits milliseconds into whole minutes and leftover whole seconds and drops the remaining
     * milliseconds; 125999 ms gives "02:05", and minutes above 99 print more digits.
     */
    public final String formatTime(int msec) {
        int minute = msec / 1000 / 60;
        int second = (msec - minute * 1000 * 60) / 1000;
        return String.format("%02d:%02d", minute, second);
    }

    public final ImageView createSoundButton() {
        final Bitmap bitmap = getBitmap(ButtonType.TOGGLE_SOUND);
        if (bitmap == null) {
            return null;
        }
        ImageView soundToggleButton = new ImageView(context);
        soundToggleButton.setImageBitmap(bitmap);
        soundToggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    final boolean soundOn = player.adViewManager.isSoundOn();
                    player.adViewManager.setSoundOn(!soundOn);
                } catch (Throwable e) {
                    ErrorLogger.log(e);
                }
            }
        });
        return soundToggleButton;
    }

}
