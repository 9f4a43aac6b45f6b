/*
 * Shows an HTML end card in a WebView. prepare creates the WebView and loads a page generated from
 * the format's HTML template. show later sizes the WebView, adds corner buttons from the legacy
 * config and plays a scale-in animation. loadHtml fills the template's macros with cached file
 * paths and fixed callback URLs, then intercepts navigation to those URLs and turns each into a
 * call on the WebEventListener, which the ad controller is passed as. prepare must run before
 * show, because show does nothing while the WebView is null.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.LayoutInfo;
import com.elvovia.ad.internal.ad.MediaResource;
import com.elvovia.ad.internal.ad.format_config.HtmlFormatConfig;
import com.elvovia.ad.internal.ad.legacy_config.CornerPosition;
import com.elvovia.ad.internal.ad.legacy_config.DisplayTiming;
import com.elvovia.ad.internal.ad.legacy_config.LegacyConfig;
import com.elvovia.ad.internal.cache.CachedResource;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.storage.LocalFileStorage;
import com.elvovia.ad.internal.view.EndCardContent;

import java.util.List;

public class HtmlAdView implements EndCardContent {
    /**
     * Callbacks fired when the page navigates to one of the fixed callback URLs; onChoice receives
     * the number parsed from a choice URL, or -1 when that number cannot be parsed.
     */
    public interface WebEventListener {
        void onInstall();
        void onClose();
        void onChoice(int choiceNumber);
        void onError(Throwable e);
    }

    public static String getTag() {
        return "com.elvovia.ad.a0";
    }

    public final Context context;
    public final LocalFileStorage localFileStorage;
    public final LoadedAd loadedAd;
    public final LayoutInfo screenInfo;
    public final EndCardView endCardView;
    public final FrameLayout frameLayout;
    public final LegacyAdController adController;
    public final HtmlFormatConfig formatConfig;

    /**
     * Created in prepare and null until then.
     */
    public WebView webView;
    /**
     * These three are created anew on each show call and stay null before the first one.
     */
    public View skipButton;
    public View replayButton;
    public FrameLayout toggleLayout;

    public HtmlAdView(final Context context,
                      final LocalFileStorage localFileStorage,
                      final LoadedAd loadedAd,
                      final LayoutInfo screenInfo,
                      final EndCardView endCardView,
                      final FrameLayout frameLayout,
                      final LegacyAdController adController,
                      final HtmlFormatConfig formatConfig) {
        this.context = context;
        this.localFileStorage = localFileStorage;
        this.loadedAd = loadedAd;
        this.screenInfo = screenInfo;
        this.endCardView = endCardView;
        this.frameLayout = frameLayout;
        this.adController = adController;
        this.formatConfig = formatConfig;
    }

    @Override
    public void prepare() {
        webView = new WebView(context);
        HtmlAdView.loadHtml(webView, localFileStorage, formatConfig, loadedAd.ad.image, adController);
    }

    @Override
    public void clear() {
        // Only detaches the views; this object keeps its references, including the WebView with
        // its loaded page.
        ViewUtils.removeFromParent(webView);
        ViewUtils.removeFromParent(skipButton);
        ViewUtils.removeFromParent(replayButton);
        ViewUtils.removeFromParent(toggleLayout);
    }

    @Override
    public void show() {
        if (null == webView) {
            return;
        }
        final HtmlFormatConfig formatConfig = this.formatConfig;
        // The template size is in ad coordinates and is scaled to the content area with integer
        // math, multiplying first; e.g. width 320 on a 640-wide ad with 1080-pixel content gives
        // 320 * 1080 / 640 = 540.
        final int webViewWidth = formatConfig.width * screenInfo.contentSize.width / loadedAd.ad.size.width;
        final int webViewHeight = formatConfig.height * screenInfo.contentSize.height / loadedAd.ad.size.height;
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(webViewWidth, webViewHeight);
        layoutParams.gravity = Gravity.CENTER;
        // Undoes the GONE set in loadHtml; the view itself is attached further down, after the
        // corner buttons are placed.
        webView.setVisibility(View.VISIBLE);
        final LegacyConfig legacyConfig = ViewFactory.getLegacyConfig(loadedAd.slotContext.format, adController.getFormatConfig());
        skipButton = ViewFactory.createSkipButton(context, endCardView, adController);
        replayButton = ViewFactory.createReplayButton(context, endCardView, adController);
        final FrameLayout layout = new FrameLayout(context);
        ViewFactory.addToggleButton(context, layout, adController);
        toggleLayout = layout;
        // A corner gets its button only when its timing is AFTER_VIEW_THROUGH or ALL_TIME; a null
        // legacy config adds no corner buttons.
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
            // Corner sizes are fractions of the screen width; e.g. 0.1 on a 1080-pixel screen
            // gives a 108-pixel square, truncated by the int cast.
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
            // The toggle's area ends at the content rectangle's right and bottom edges rather than
            // the screen's, so it sits in the content's bottom-right corner.
            frameLayout.addView(toggleLayout, ViewFactory.createCornerParams(
                    CornerPosition.BOTTOM_RIGHT,
                    toggleLayoutSize,
                    0,
                    screenInfo.contentPosition.x + screenInfo.contentSize.width,
                    screenInfo.contentPosition.y + screenInfo.contentSize.height));
        }
        endCardView.addView(webView, layoutParams);
        // Grows from zero to full size around the view's center over 300 ms; setFillAfter keeps
        // the full-size end state after the animation ends.
        final ScaleAnimation scaleAnimation = new ScaleAnimation(
                0.0f, 1.0f,
                0.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        scaleAnimation.setDuration(300);
        scaleAnimation.setFillAfter(true);
        webView.startAnimation(scaleAnimation);
    }

    @Override
    public FrameLayout getFrameLayout() {
        // Null until show has run.
        return toggleLayout;
    }

    /**
     * Builds a complete HTML page around the template, configures the WebView and wires link
     * interception so the listener receives every recognised callback URL.
     */
    public static void loadHtml(
            final WebView webView,
            final LocalFileStorage localFileStorage,
            final HtmlFormatConfig formatConfig,
            final MediaResource image,
            final WebEventListener listener) {
        final StringBuilder builder = new StringBuilder();
        builder.append("<html><head>");
        builder.append("<meta charset='utf-8' />");
        // The viewport width equals the template width in pixels; the wide-viewport and overview
        // settings below let the WebView scale that page to the view's size.
        builder.append(String.format("<meta name='viewport' content='width=%dpx' />", formatConfig.width));
        builder.append("</head><body style='margin:0;padding:0'>");

        String formatContent = formatConfig.html;
        // {{image}} is replaced only when image is non-null and its cached file is available;
        // otherwise the placeholder stays in the page as written.
        if (image != null) {
            final CachedResource cRes = localFileStorage.getCachedResource(image);
            if (cRes.isAvailable()) {
                formatContent = formatContent.replace("{{image}}", "file://" + cRes.getLocalPath());
            }
        }
        // These macros become fixed callback URLs that the WebViewClient below recognises;
        // String.replace swaps every occurrence, not just the first.
        formatContent = formatContent.replace("{{install-url}}", "https://callback.adsdk.example/click");
        formatContent = formatContent.replace("{{back-url}}", "https://callback.adsdk.example/closeDeprecated");
        formatContent = formatContent.replace("{{replay-url}}", "https://callback.adsdk.example/replay");
        // The captured digits are kept, so {{choice3-url}} becomes the choice callback URL ending
        // in 3, which the click handler later parses back to 3.
        formatContent = formatContent.replaceAll(
                "\\{\\{choice([0-9]+)-url\\}\\}",
                "https://callback.adsdk.example/choice$1");

        // replace {{resource:...}} patterns with corresponding resource
        final List<MediaResource> resMediaList = formatConfig.resources;
        if (resMediaList != null) {
            // Unavailable resources leave their {{resource:id}} text in place; if two entries
            // share an id, the first available one replaces every occurrence and later ones find
            // nothing to replace.
            for (final MediaResource media : resMediaList) {
                final CachedResource cRes = localFileStorage.getCachedResource(media);
                if (cRes.isAvailable()) {
                    final String localFilePath = cRes.getLocalPath();
                    final String resString = "{{resource:" + media.id + "}}";
                    formatContent = formatContent.replace(resString, "file://" + localFilePath);
                }
            }
        }

        builder.append(formatContent);
        builder.append("</body></html>");
        final String content = builder.toString();

        final WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setUseWideViewPort(true);
        webViewSettings.setLoadWithOverviewMode(true);
        webViewSettings.setSupportZoom(false);
        // The filled macros point at cached files (file://), which API 30+ blocks by default.
        webViewSettings.setAllowFileAccess(true);
        webView.setBackgroundColor(Color.WHITE);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollbarOverlay(true);
        // kept hidden until show() is called
        webView.setVisibility(View.GONE);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // disable long click
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                // do nothing and consume the event
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                try {
                    if (url.equals("https://callback.adsdk.example/click")) {
                        listener.onInstall();
                        return true;
                    } else if (url.equals("https://callback.adsdk.example/closeDeprecated")) {
                        listener.onClose();
                        return true;
                    } else if (url.startsWith("https://callback.adsdk.example/choice")) {
                        int choiceNumber = -1;
                        try {
                            choiceNumber = Integer.parseInt(url.replace("https://callback.adsdk.example/choice", ""));
                        } catch (Throwable e) {
                            listener.onError(e);
                        }
                        listener.onChoice(choiceNumber);
                        return true;
                    }
                    return false;
                } catch (Throwable e) {
                    ErrorLogger.log(e);
                    return true;
                }
            }
        });
        // Loads the generated string as the page, with empty base and history URLs.
        webView.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");
    }
}
