/*
 * Shows a plain fullscreen ad. On top of the base view's content and controls, it puts the ad's
 * background image into the ad model view and adds a centred vertical stack of tappable elements.
 * The base layout comes from a LayoutConfig built with the ad's size, and no lifecycle listener is
 * passed on. Each setUpContent() call first lets the base class rebuild its overlays, then
 * replaces the background view and the element stack.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvovia.ad.internal.CustomLayoutActionListener;
import com.elvovia.ad.internal.ad.MediaResource;
import com.elvovia.ad.internal.ad.fullscreen.ElementInfo;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenAd;
import com.elvovia.ad.internal.ad.fullscreen.Position;
import com.elvovia.ad.internal.ad.fullscreen.VisibilityMode;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.Orientation;

import java.util.List;

/** Full-screen ad view that adds a background image and a vertical stack of elements. */
public class FullscreenAdView extends BaseFullscreenAdView {

    public final FullscreenAd fullscreenAd;
    /**
     * The background image view is held in adModel, not in this view, and is null when none is
     * attached.
     */
    public ImageView adImageView = null;

    public FullscreenAdView(Activity activity, SdkCore sdkCore, BaseAdView adModel,
                     LoadedAd loadedAd, FullScreenAdController playbackController, FullscreenAd fullscreenAd,
                     AdPresenter outerLayout, CustomLayoutActionListener eventListener,
                     ViewTouchHandler.Callback touchCallback) {
        // The lifecycle listener is passed as null, so this view has none.
        super(activity, sdkCore, adModel, loadedAd,
                playbackController, new BaseFullscreenAdView.LayoutConfig(fullscreenAd, loadedAd.ad),
                outerLayout, null, eventListener, touchCallback);
        this.fullscreenAd = fullscreenAd;
    }

    @Override
    public void clear() {
        // remove the view hierarchy that we added inside the contentLayout
        contentLayout.removeAllViews();
        // Unlike the base clear(), this also detaches the background image from adModel.
        ViewUtils.removeFromParent(adImageView);
        adImageView = null;
    }

    @Override
    public void setUpContent() {
        // The base call also removes the previous element stack, because it was recorded through
        // addOverlayView().
        super.setUpContent();
        ViewUtils.removeFromParent(adImageView);
        adImageView = null;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    handleClick();
                } catch (Throwable e) {
                    ErrorLogger.log(e);
                }
            }
        });
        MediaResource backgroundResource = fullscreenAd.backgroundImage;
        if (backgroundResource != null && adImageView == null) {
            // The background is created only when the ad supplies an image resource.
            adImageView = imageCache.createImageView(activity, backgroundResource);
            // The background goes into adModel at full size, not into this view. That is why
            // clear() and setUpContent() detach it from whatever parent holds it.
            adModel.addView(adImageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }

        List<ElementInfo> elements = fullscreenAd.elements;
        if (elements != null && elements.size() > 0) {
            // super.setUpContent() has refreshed the screen facts.
            Orientation orientation = layoutContext.getOrientation();
            int availSize = layoutContext.getScreenWidth();

            // stack these elements on top of each other.
            LinearLayout cardLayout = new LinearLayout(activity);
            cardLayout.setOrientation(LinearLayout.VERTICAL);
            // Elements whose view cannot be created are skipped. The others are stacked top to
            // bottom in list order, each keeping the width and height from its ratios.
            for (final ElementInfo info : fullscreenAd.elements) {
                View v = ViewUtils.createFullscreenView(activity, imageCache,
                        info.element);
                if (v != null) {
                    FrameLayout.LayoutParams layoutParams = ViewUtils.createLayoutParams(
                            orientation, info.sizeRatios, availSize);
                    // Each element's tap action is captured in this listener when the stack is
                    // built.
                    v.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // CLOSE closes the ad, CLICK reports completion with the ad's
                                // allowSkip flag and REPLAY dismisses the view. A failure is logged and does not leave the
                                // click handler.
                                switch (info.action) {
                                    case CLOSE:
                                        playbackController.close();
                                        break;
                                    case CLICK:
                                        playbackController.onCompleted(
                                                fullscreenAd.allowSkip);
                                        break;
                                    case REPLAY:
                                        playbackController.dismissView();
                                        break;
                                }
                            } catch (Throwable e) {
                                ErrorLogger.log(e);
                            }
                        }
                    });
                    cardLayout.addView(v, new LinearLayout.LayoutParams(
                            layoutParams.width, layoutParams.height));
                }
            }
            // The stack wraps its children and is centred. As an ALWAYS overlay, it is attached at
            // once.
            FrameLayout.LayoutParams outerParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ViewUtils.applyGravity(outerParams, Position.MIDDLE_CENTER);
            addOverlayView(cardLayout, outerParams, VisibilityMode.ALWAYS);
        }
    }
}
