/*
 * Shows a static image end card. show scales the format's image and click rectangles from ad
 * coordinates to the content area, adds them to the end card, and places skip, replay and
 * sound-toggle buttons in the corners the legacy config enables. Tapping the click area asks the
 * ad controller to redirect at the movie player's current position. prepare does nothing, so every
 * view is made in show and detached again by clear.
 */
package com.elvovia.ad;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvovia.ad.internal.LayoutInfo;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.format_config.ImageFormatConfig;
import com.elvovia.ad.internal.ad.legacy_config.CornerPosition;
import com.elvovia.ad.internal.ad.legacy_config.DisplayTiming;
import com.elvovia.ad.internal.ad.legacy_config.LegacyConfig;
import com.elvovia.ad.internal.cache.ViewCache;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.view.EndCardContent;

public class ImageAdView implements EndCardContent {
    public final Context context;
    public final LoadedAd loadedAd;
    public final LayoutInfo screenInfo;
    public final EndCardView endCardView;
    public final FrameLayout frameLayout;
    public final LegacyAdController adController;
    public final ImageFormatConfig formatConfig;
    public final ViewCache viewCache;

    /**
     * Set in show; imageView stays null when the ad has no image or the config has no image
     * rectangle.
     */
    public ImageView imageView;
    public View clickArea;
    public View skipButton;
    public View replayButton;
    public FrameLayout toggleLayout;

    public ImageAdView(final Context context,
                       final LoadedAd loadedAd,
                       final LayoutInfo screenInfo,
                       final EndCardView endCardView,
                       final FrameLayout frameLayout,
                       final LegacyAdController adController,
                       final ImageFormatConfig formatConfig,
                       final ViewCache viewCache) {
        this.context = context;
        this.loadedAd = loadedAd;
        this.screenInfo = screenInfo;
        this.endCardView = endCardView;
        this.frameLayout = frameLayout;
        this.adController = adController;
        this.formatConfig = formatConfig;
        this.viewCache = viewCache;
    }

    @Override
    public void prepare() {
        // do nothing
    }

    @Override
    public void clear() {
        // Only detaches the views; the fields keep their references until the next show replaces
        // them.
        ViewUtils.removeFromParent(imageView);
        ViewUtils.removeFromParent(clickArea);
        ViewUtils.removeFromParent(skipButton);
        ViewUtils.removeFromParent(replayButton);
        ViewUtils.removeFromParent(toggleLayout);
    }

    @Override
    public void show() {
        // show image if required
        final Ad ad = loadedAd.ad;
        // The image is optional and needs both an ad image and an image rectangle, while the click
        // area below is added in every case.
        if (ad.image != null && null != formatConfig.imageRect) {
            imageView = viewCache.createImageView(context, ad.image);
            // Rectangles are in ad coordinates and scaled per axis with integer math; e.g. x 100
            // on a 640-wide ad with 1080-pixel content gives 100 * 1080 / 640 = 168.
            final int imageWidth = formatConfig.imageRect.width * screenInfo.contentSize.width / ad.size.width;
            final int imageHeight = formatConfig.imageRect.height * screenInfo.contentSize.height / ad.size.height;
            final int imageLeft = formatConfig.imageRect.x * screenInfo.contentSize.width / ad.size.width;
            final int imageTop = formatConfig.imageRect.y * screenInfo.contentSize.height / ad.size.height;
            final FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(imageWidth, imageHeight);
            // Only left and top margins are set, so the view is positioned by its offset from the
            // end card's top-left corner.
            imageParams.setMargins(imageLeft, imageTop, 0, 0);
            endCardView.addView(imageView, imageParams);
            // The empty listener still makes the image clickable, so taps on it are consumed there
            // instead of reaching views beneath it.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    return;
                }
            });
        }
        // The click area is a View with no background, so only its bounds matter.
        clickArea = new View(context);
        final int clickAreaWidth = formatConfig.clickRect.width * screenInfo.contentSize.width / ad.size.width;
        final int clickAreaHeight = formatConfig.clickRect.height * screenInfo.contentSize.height / ad.size.height;
        final int clickAreaLeft = formatConfig.clickRect.x * screenInfo.contentSize.width / ad.size.width;
        final int clickAreaTop = formatConfig.clickRect.y * screenInfo.contentSize.height / ad.size.height;
        final FrameLayout.LayoutParams clickAreaParams = new FrameLayout.LayoutParams(clickAreaWidth, clickAreaHeight);
        clickAreaParams.setMargins(clickAreaLeft, clickAreaTop, 0, 0);
        endCardView.addView(clickArea, clickAreaParams);
        clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The redirect receives the playback position at tap time; any exception is
                    // logged and kept inside the click handler.
                    adController.redirect(endCardView.moviePlayer.getCurrentPosition());
                } catch (Throwable e) {
                    ErrorLogger.log(e);
                }
            }
        });

        // A corner gets its button only for AFTER_VIEW_THROUGH or ALL_TIME timing, and a null
        // legacy config adds none.
        final LegacyConfig legacyConfig = ViewFactory.getLegacyConfig(loadedAd.slotContext.format, adController.getFormatConfig());
        skipButton = ViewFactory.createSkipButton(context, endCardView, adController);
        replayButton = ViewFactory.createReplayButton(context, endCardView, adController);
        final FrameLayout layout = new FrameLayout(context);
        ViewFactory.addToggleButton(context, layout, adController);
        toggleLayout = layout;
        final boolean isAfterViewThroughOnTopRight = null != legacyConfig &&
                (DisplayTiming.AFTER_VIEW_THROUGH == legacyConfig.topRightTiming
                        || DisplayTiming.ALL_TIME == legacyConfig.topRightTiming);
        final boolean isAfterViewThroughOnTopLeft = null != legacyConfig &&
                (DisplayTiming.AFTER_VIEW_THROUGH == legacyConfig.topLeftTiming
                        || DisplayTiming.ALL_TIME == legacyConfig.topLeftTiming);
        final boolean isAfterViewThroughOnBottomRight = null != legacyConfig &&
                (DisplayTiming.AFTER_VIEW_THROUGH == legacyConfig.bottomRightTiming
                        || DisplayTiming.ALL_TIME == legacyConfig.bottomRightTiming);
        if (isAfterViewThroughOnTopRight) {
            // Sizes are fractions of the screen width; e.g. 0.1 on a 1080-pixel screen gives a
            // 108-pixel square after the int cast.
            final int topRightButtonSize = (int)(legacyConfig.topRightSize * screenInfo.screenSize.width);
            frameLayout.addView(skipButton, ViewFactory.createCornerParams(
                    CornerPosition.TOP_RIGHT, topRightButtonSize, 0, screenInfo.screenSize.width, screenInfo.screenSize.height));
        }
        if (isAfterViewThroughOnTopLeft) {
            final int topLeftButtonSize = (int)(legacyConfig.topLeftSize * screenInfo.screenSize.width);
            frameLayout.addView(replayButton, ViewFactory.createCornerParams(
                    CornerPosition.TOP_LEFT, topLeftButtonSize, 0, screenInfo.screenSize.width, screenInfo.screenSize.height));
        }
        if (isAfterViewThroughOnBottomRight) {
            final int toggleLayoutSize = (int)(legacyConfig.bottomRightSize * screenInfo.screenSize.width);
            // The toggle's area ends at the content rectangle's right and bottom edges, so it
            // lands in the content's bottom-right corner rather than the screen's.
            frameLayout.addView(toggleLayout, ViewFactory.createCornerParams(
                    CornerPosition.BOTTOM_RIGHT,
                    toggleLayoutSize,
                    0,
                    screenInfo.contentPosition.x + screenInfo.contentSize.width,
                    screenInfo.contentPosition.y + screenInfo.contentSize.height));
        }
    }

    @Override
    public FrameLayout getFrameLayout() {
        // Null until show has run.
        return toggleLayout;
    }
}
