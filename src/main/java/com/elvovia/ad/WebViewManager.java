/*
 * Connects ad JavaScript running in a WebView to the native ad SDK by intercepting the WebView's
 * resource requests. setupWebView turns on JavaScript and autoplay, lazily creates one shared
 * WebViewRequestHandler on API 21 and above, and starts a main-thread polling task that pushes
 * viewability changes into the page. It then either installs an intercepting client or returns the
 * interceptor to the caller. The handler decodes a URL-encoded JSON message from any URL holding
 * the marker path, dispatches on its "_" code and answers with a WebResourceResponse. Ads chosen
 * for the page are kept in a map shared by manager and handler, keyed by a generated instance id
 * that later messages must send back until a release message removes it.
 */
package com.elvovia.ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.elvovia.ad.internal.BeaconSender;
import com.elvovia.ad.internal.BeaconUrlBuilder;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.TextConstants;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.MediaResource;
import com.elvovia.ad.internal.ad.RedirectType;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.adselector.AdSelector;
import com.elvovia.ad.internal.beacon.Beacon;
import com.elvovia.ad.internal.beacon.BeaconScreenMode;
import com.elvovia.ad.internal.beacon.ErrorBeacon;
import com.elvovia.ad.internal.cache.AdStateCache;
import com.elvovia.ad.internal.cache.CachedResource;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.AdContextManager;
import com.elvovia.ad.internal.context.LoadedAd;
import com.elvovia.ad.internal.exception.AdRuntimeException;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.storage.LocalFileStorage;
import com.elvovia.ad.internal.util.Result;

/** WebViewの設定正等を行う */
public class WebViewManager {
    public final Context context;
    public final AdContextManager contextManager;
    public final LocalFileStorage storage;
    public final AdStateCache adStateCache;
    public final AdSelector adSelector;
    public final BeaconSender beaconSender;
    public final AdLauncher adLauncher;
    public final BeaconUrlBuilder beaconUrlBuilder;
    public final HttpClient httpClient;
    public final Logger logger;
    /**
     * Shared with every handler this manager creates, so an instance registered through one
     * WebView can be found by later requests from any WebView. It is concurrent because
     * shouldInterceptRequest is called off the UI thread while entries are added and removed.
     */
    public final Map<String, LoadedAd> adInstanceMap;
    /**
     * Bound to the main looper, so the visibility task reads view geometry and calls loadUrl on
     * the UI thread.
     */
    public final Handler handler;

    /** requestInterceptorは共通 */
    public WebViewRequestInterceptor requestInterceptor;

    /**
     * Only stores the dependencies and creates the map and main-thread handler. The interceptor is
     * not built here but on the first setupWebView call.
     */
    public WebViewManager(
            Context context,
            AdContextManager contextManager,
            LocalFileStorage storage,
            AdStateCache adStateCache,
            AdSelector adSelector,
            BeaconSender beaconSender,
            AdLauncher adLauncher,
            BeaconUrlBuilder beaconUrlBuilder,
            HttpClient httpClient,
            Logger logger) {
        this.requestInterceptor = null;
        this.adInstanceMap = new ConcurrentHashMap<>();
        this.context = context;
        this.contextManager = contextManager;
        this.storage = storage;
        this.adStateCache = adStateCache;
        this.adSelector = adSelector;
        this.beaconSender = beaconSender;
        this.adLauncher = adLauncher;
        this.beaconUrlBuilder = beaconUrlBuilder;
        this.httpClient = httpClient;
        this.logger = logger;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Fixed log tag passed to every warn and debug call in the handler.
     */
    public static String getTag() {
        return "com.elvovia.ad.v0";
    }

    /**
     * Serves all intercepted WebView traffic. Its fields mirror the manager's, and adInstances is
     * the map it was given rather than a copy, so entries added in handleAdRequest are the ones
     * that resource, beacon and release messages look up.
     */
    public static class WebViewRequestHandler implements WebViewRequestInterceptor {
        public final Context context;
        public final AdContextManager contextManager;
        public final LocalFileStorage storage;
        public final AdStateCache adStateCache;
        public final AdSelector adSelector;
        public final BeaconSender beaconSender;
        public final AdLauncher adLauncher;
        public final BeaconUrlBuilder beaconUrlBuilder;
        public final HttpClient httpClient;
        public final Logger logger;
        public final Map<String, LoadedAd> adInstances;

        public WebViewRequestHandler(
                Context context,
                AdContextManager contextManager,
                LocalFileStorage storage,
                AdStateCache adStateCache,
                AdSelector adSelector,
                BeaconSender beaconSender,
                AdLauncher adLauncher,
                BeaconUrlBuilder beaconUrlBuilder,
                HttpClient httpClient,
                Logger logger,
                Map adInstances) {
            this.context = context;
            this.contextManager = contextManager;
            this.storage = storage;
            this.adStateCache = adStateCache;
            this.adSelector = adSelector;
            this.beaconSender = beaconSender;
            this.adLauncher = adLauncher;
            this.beaconUrlBuilder = beaconUrlBuilder;
            this.httpClient = httpClient;
            this.logger = logger;
            this.adInstances = adInstances;
        }

        /**
         * Builds one entry of the "rs" array: "key" and "r.src" carry the remote URL, and "s.src"
         * is a path that loops back into shouldInterceptRequest. Requesting that path yields an
         * SDK_SPECIFIED STREAM_SHARED_RESOURCE message holding the instance id and cached local
         * path, which handleSdkSpecified then serves from disk.
         */
        public final JSONObject buildResourceObject(String instanceId, MediaResource mediaResource)
                throws JSONException {
            JSONObject resource = new JSONObject();

            CachedResource cachedResource = storage.getCachedResource(mediaResource);

            resource.put("key", mediaResource.url);

            JSONObject s = new JSONObject();
            JSONObject sChild = new JSONObject();
            sChild.put("_", MessageType.SDK_SPECIFIED.code);
            sChild.put("__", SdkSpecifiedType.STREAM_SHARED_RESOURCE.code);
            sChild.put("iid", instanceId);
            // The local path written here must equal what getCachedResource returns later in
            // handleSdkSpecified, because the file is looked up by exact string comparison.
            sChild.put("lp", cachedResource.getLocalPath());
            String childArgs = "";
            try {
                // URLEncoder turns '/' into %2F, so the encoded JSON has no slash and
                // shouldInterceptRequest can locate it after the last '/'. An encoding failure is
                // rethrown unchecked, because the method only declares JSONException.
                childArgs = URLEncoder.encode(sChild.toString(), "UTF-8");
            } catch(Throwable e) {
                throw new RuntimeException(e);
            }
            String src = "/_/_fivewv_/_" + childArgs;
            s.put("src", src);
            resource.put("s", s);

            JSONObject r = new JSONObject();
            r.put("src", mediaResource.url);
            resource.put("r", r);

            return resource;
        }

        /**
         * Parses t, sl, af, iid, v, its and pt in that order. The first field that is missing or
         * malformed, or an unknown ad format, stops processing and returns a
         * WEBVIEW_INVALID_REQUEST error body, so no beacon is sent for partial messages.
         */
        public final WebResourceResponse handleBeacon(JSONObject message) {
            BeaconType beaconType;
            try {
                int code = message.getInt("t");
                beaconType = BeaconType.fromCode(code);
            } catch (Throwable t) {
                logger.error(t);
                return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
            }

            String slotId;
            try {
                slotId = message.getString("sl");
            } catch (Throwable t) {
                logger.error(t);
                return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
            }

            FiveAdFormat adFormat;
            try {
                int af = message.getInt("af");
                adFormat = FiveAdFormat.get(af);
                if (adFormat == null) {
                    logger.warn(getTag(), "invalid ad format");
                    return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
                }
            } catch (Throwable t) {
                logger.error(t);
                return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
            }

            // A fresh context is created for the slot on each beacon. It is built before iid is
            // checked, so a message that fails later still creates one.
            AdContext adContext = contextManager.createContext(slotId, adFormat, false, true);

            String instanceId;
            try {
                instanceId = message.getString("iid");
            } catch (Throwable t) {
                logger.error(t);
                return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
            }

            boolean isViewable;
            try {
                int v = message.getInt("v");
                // Only the value 1 counts as viewable; 0, 2 or any other integer is treated as not
                // viewable.
                isViewable = (v == 1);
            } catch (Throwable t) {
                logger.error(t);
                return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
            }

            long impressionTimestamp;
            try {
                impressionTimestamp = message.getLong("its");
            } catch (Throwable t) {
                logger.error(t);
                return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
            }

            int impressionTouchCount;
            try {
                impressionTouchCount = message.getInt("pt");
            } catch (Throwable t) {
                logger.error(t);
                return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
            }

            // The id must have been registered by handleAdRequest and not yet removed by
            // releaseAd; otherwise no beacon is built.
            final LoadedAd adInstance = adInstances.get(instanceId);
            if (adInstance == null) {
                logger.warn(getTag(), "ad is not found for instanceId: " + instanceId);
                return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
            }

            // The redirect runs on a new thread, so the intercepted request gets its empty
            // acknowledgement at once and does not wait for URL building or the main-thread
            // hand-off inside openRedirect.
            if (beaconType == BeaconType.REDIRECT) {
                // 非同期で呼び出す
                new Thread(new Task() {
                    @Override
                    public void execute() {
                        openRedirect(adInstance.ad, adContext, impressionTimestamp, isViewable, impressionTouchCount);
                    }
                }).start();
                return emptyResponse();
            }

            Beacon beacon = new Beacon(
                    adInstance.ad,
                    adContext,
                    beaconType,
                    BeaconScreenMode.NORMAL,
                    isViewable,
                    false,
                    impressionTouchCount,
                    impressionTimestamp,
                    -1.0
                    );
            beaconSender.send(beacon);
            // Besides the beacon, these three types also call adLauncher.start(); other beacon
            // types are only sent.
            if (beaconType == BeaconType.IMPRESSION
                    || beaconType == BeaconType.VIMP
                    || beaconType == BeaconType.VIEW_THROUGH) {
                adLauncher.start();
            }
            return emptyResponse();
        }

        /**
         * Removing an id that is not in the map still returns the empty response. Only a missing
         * or non-string iid produces an error.
         */
        public final WebResourceResponse releaseAd(JSONObject message) {
            try {
                String instanceId = message.getString("iid");
                adInstances.remove(instanceId);
            } catch (Throwable t) {
                logger.error(t);
                return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            return emptyResponse();
        }

        /**
         * The "__" code is matched by a linear scan over SdkSpecifiedType. An unknown code throws
         * inside the try and becomes WEBVIEW_INVALID_REQUEST. Known types other than the two
         * streaming ones are acknowledged with an empty response.
         */
        public final WebResourceResponse handleSdkSpecified(
                JSONObject message) {
            SdkSpecifiedType sdkSpecifiedType;
            try {
                int sdkSpecifiedMessageType = message.getInt("__");
                sdkSpecifiedType = null;
                for (SdkSpecifiedType v : SdkSpecifiedType.values()) {
                    if (v.code == sdkSpecifiedMessageType) {
                        sdkSpecifiedType = v;
                        break;
                    }
                }
                if (sdkSpecifiedType == null) {
                    throw new AdRuntimeException(
                            ErrorCode.ENUM_UNKNOWN_WEB_VIEW_SDK_SPECIFIED_MESSAGE_TYPE,
                            sdkSpecifiedMessageType);
                }
            } catch (Throwable t) {
                logger.error(t);
                return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            switch (sdkSpecifiedType) {
                case STREAM_PRIVATE_RESOURCE:
                case STREAM_SHARED_RESOURCE:
                    try {
                        String instanceId = message.getString("iid");
                        String targetLocalPath = message.getString("lp");
                        LoadedAd adInstance = adInstances.get(instanceId);
                        if (adInstance == null) {
                            logger.warn(getTag(), "ad is not found for instanceId: " + instanceId);
                            return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
                        }
                        if (targetLocalPath == null) {
                            logger.warn(getTag(), "given localPath is null " + instanceId);
                            return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
                        }

                        // targetLocalPathに対応するリソースを探し、あればそのファイルの中身を返す
                        CachedResource target = null;
                        for (MediaResource assetResource : adInstance.ad.resources) {
                            CachedResource res = storage.getCachedResource(assetResource);
                            if (targetLocalPath.equals(res.getLocalPath())) {
                                target = res;
                                break;
                            }
                        }
                        if (target == null) {
                            logger.warn(getTag(), "resource not found for localPath: " + targetLocalPath);
                            return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
                        }
                        try {
                            // The MIME type comes from the file extension; for example, "clip.mp4"
                            // gives "mp4" and then "video/mp4". An extension the map does not know
                            // yields a null MIME type.
                            String extension = MimeTypeMap.getFileExtensionFromUrl(targetLocalPath);
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            return new WebResourceResponse(
                                    mimeType,
                                    /*encoding=*/"binary",
                                    new FileInputStream(new File(targetLocalPath)));
                        } catch(Throwable t) {
                            logger.error(t);
                            return errorResponse(ErrorCode.STORAGE_ERROR);
                        }
                    } catch (Throwable t) {
                        logger.error(t);
                        return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
                    }
                default:
                    return emptyResponse();
            }
        }

        /**
         * Reads af and then sl, creates a context, and asks the selector for an ad. On failure it
         * logs, sends an ErrorBeacon with no ad, and returns that failure's own error code. On
         * success it registers the instance and returns JSON holding iid, the ad JSON and its
         * resource list.
         */
        public final WebResourceResponse handleAdRequest(
                JSONObject message) {
            FiveAdFormat adFormat;
            try {
                int af = message.getInt("af");
                adFormat = FiveAdFormat.get(af);
                if (adFormat == null) {
                    logger.warn(getTag(), "Invalid ad format");
                    return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
                }
            } catch (Throwable t) {
                logger.error(t);
                return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
            }

            String slotId;
            try {
                slotId = message.getString("sl");
            } catch (Throwable t) {
                logger.error(t);
                return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
            }

            AdContext adContext = contextManager.createContext(slotId, adFormat, false, true);

            AdSelector selector = this.adSelector;
            Result<Ad> selectResult = selector.select(adContext);
            Result<LoadedAd> loadedAdResult;
            if (selectResult.success) {
                loadedAdResult = Result.success(selector.createInstance(selectResult.value, adContext, false));
            } else {
                loadedAdResult = Result.failure(selectResult.error);
            }
            if (!loadedAdResult.success) {
                logger.error(loadedAdResult.error);
                ErrorBeacon failureBeacon = new ErrorBeacon(
                        null,
                        adContext,
                        loadedAdResult.error,
                        null,
                        0L);
                beaconSender.sendError(failureBeacon);
                return errorResponse(loadedAdResult.error);
            }
            LoadedAd adInstance = loadedAdResult.value;
            // jsで使うinstance id
            String instanceId = adInstance.ad.id + UUID.randomUUID().toString();

            // Registered before the JSON is built, so the resource src paths embedding this id
            // already resolve when the page requests them.
            adInstances.put(instanceId, adInstance);

            try {
                JSONObject responseJson = new JSONObject();
                responseJson.put("iid", instanceId);
                // The ad's stored JSON text is parsed again here. If it or any resource entry
                // fails, the caller gets WEBVIEW_INVALID_RESPONSE instead of a partial body.
                responseJson.put("ad", new JSONObject(adInstance.ad.adJson));
                JSONArray resourcesJson = new JSONArray();
                for (MediaResource adResource : adInstance.ad.resources) {
                    resourcesJson.put(buildResourceObject(instanceId, adResource));
                }
                responseJson.put("rs", resourcesJson);
                byte[] content = responseJson.toString().getBytes(TextConstants.CHARSET);

                return new WebResourceResponse(
                        "application/json",
                        "UTF-8",
                        new ByteArrayInputStream(content));
            } catch (Throwable t) {
                logger.error(t);
                return errorResponse(ErrorCode.WEBVIEW_INVALID_RESPONSE);
            }
        }

        /**
         * A zero-byte text/plain body is used as the acknowledgement for messages that need no
         * data.
         */
        public final WebResourceResponse emptyResponse() {
            return new WebResourceResponse(
                    "text/plain",
                    "UTF-8",
                    new ByteArrayInputStream(new byte[] {}));
        }

        /**
         * Both errorResponse overloads produce the same body shape, {"errorCode": n}. This one
         * takes n from an exception, the other from an ErrorCode constant.
         */
        public final WebResourceResponse errorResponse(AdException exception) {
            Map<String, Object> info = new HashMap<>();
            info.put("errorCode", exception.getErrorCode().toInt());
            JSONObject infoJson = new JSONObject(info);
            return new WebResourceResponse(
                    "application/json",
                    "UTF-8",
                    new ByteArrayInputStream(infoJson.toString().getBytes(TextConstants.CHARSET)));
        }

        private WebResourceResponse errorResponse(ErrorCode errorCode) {
            Map<String, Object> info = new HashMap<>();
            info.put("errorCode", errorCode.code.toInt());
            JSONObject infoJson = new JSONObject(info);
            return new WebResourceResponse(
                    "application/json",
                    "UTF-8",
                    new ByteArrayInputStream(infoJson.toString().getBytes(TextConstants.CHARSET)));
        }

        /**
         * Builds a REDIRECT beacon with no retry and sentBySdk false, and turns it into a URL that
         * becomes the VIEW intent's destination. On the main thread, redirectType decides what
         * happens. For browser redirects, the beacon URL is opened. For in-WebView redirects,
         * nothing happens. For BEACON, the beacon is sent directly. For REDIRECT_TO_APP, it is
         * sent and the app URL is launched. Any other type does nothing.
         */
        public final void openRedirect(Ad ad, AdContext adContext, long impressionTimestamp, boolean isViewable, int impressionTouchCount) {
            Beacon beacon = new Beacon(
                    ad,
                    adContext,
                    BeaconType.REDIRECT,
                    BeaconScreenMode.NORMAL,
                    isViewable,
                    false,
                    impressionTouchCount,
                    impressionTimestamp,
                    -1.0
                    );
            beacon.retryOnFailure = false;
            beacon.sentBySdk = false;
            Uri destinationUrl = Uri.parse(beaconUrlBuilder.buildUrl(beacon));
            final Intent intent = new Intent(Intent.ACTION_VIEW, destinationUrl);
            // The context may not be an Activity, and starting an activity from a non-Activity
            // context requires FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            new Handler(Looper.getMainLooper()).post(new Task() {
                @Override
                public void execute() {
                    if (ad.redirectType == RedirectType.REDIRECT_IN_BROWSER) {
                        context.startActivity(intent);
                    } else if (ad.redirectType == RedirectType.REDIRECT_IN_WEBVIEW) {
                        // WebViewでのリダイレクトでは何もしない
                    } else if (ad.redirectType == RedirectType.BEACON) {
                        // sentBySdk is set to true only on the paths where the SDK itself sends
                        // the beacon, not when the browser opens the beacon URL.
                        beacon.sentBySdk = true;
                        beaconSender.send(beacon);
                    } else if (ad.redirectType == RedirectType.REDIRECT_TO_APP) {
                        String url = ad.appUrl;
                        if (url != null) {
                            beacon.sentBySdk = true;
                            beaconSender.send(beacon);
                            try {
                                // The app URL is parsed as an intent: URI. If parsing or launching
                                // throws, the code falls back to opening the beacon URL in the
                                // browser, and the beacon has already been sent above.
                                Intent appIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                appIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                // Clearing the component and selector leaves the parsed intent to
                                // resolve only through normal BROWSABLE intent matching rather
                                // than naming a target class.
                                appIntent.setComponent(null);
                                appIntent.setSelector(null);
                                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(appIntent);
                            }catch (Throwable t) {
                                logger.error(t);
                                context.startActivity(intent);
                            }
                        }else {
                            context.startActivity(intent);
                        }
                    }
                }
            });
        }

        /**
         * Returns a fixed PNG byte buffer. A new stream is created on each call, so repeated pings
         * each get a readable body.
         */
        public final WebResourceResponse pingResponse() {
            // 1x1ピクセルの画像
            byte[] buffer = new byte[] {
                    (byte)0x89, (byte)0x50, (byte)0x4e, (byte)0x47, 0x0d, 0x0a, (byte)0x1a, 0x0a, 0x00, 0x00, 0x00, 0x0d, (byte)0x49, (byte)0x48, (byte)0x44, (byte)0x52,
                    0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01, 0x08, 0x04, 0x00, 0x00, 0x00, (byte)0xb5, 0x1c, 0x0c, 0x02, 0x00,
                    0x00, 0x00, 0x0b, 0x49, 0x44, 0x41, 0x54, 0x78, (byte)0x9c, 0x63, (byte)0xfa, (byte)0xcf, 0x00, 0x00, 0x02, 0x07, 0x01, 0x02,
                    (byte)0x9a, 0x1c, 0x31, 0x71, 0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4e, 0x44, (byte)0xae, 0x42, 0x60, (byte)0x82
            };
            return new WebResourceResponse(
                    "image/png",
                    "binary",
                    new ByteArrayInputStream(buffer)
            );
        }

        /**
         * Answers the page's env request with "adRequest", built by beaconUrlBuilder from the
         * current request context, and "webViewMediaIds". The list is empty when the cached media
         * config or its id list is absent.
         */
        public final WebResourceResponse envResponse() {
            Map<String, Object> adInstanceInfo = new HashMap<>();

            AdContext adContext = contextManager.getRequestContext();

            adInstanceInfo.put("adRequest", beaconUrlBuilder.build(adContext));

            JSONArray mediaIdJsonArray;
            MediaConfig mediaConfig = adStateCache.getCacheData().mediaConfig;
            if (mediaConfig != null && mediaConfig.webViewMediaIds != null) {
                mediaIdJsonArray = new JSONArray(mediaConfig.webViewMediaIds);
            } else {
                mediaIdJsonArray = new JSONArray();
            }
            adInstanceInfo.put("webViewMediaIds", mediaIdJsonArray);

            JSONObject adInstanceInfoJson = new JSONObject(adInstanceInfo);
            return new WebResourceResponse(
                    "application/json",
                    "UTF-8",
                    new ByteArrayInputStream(adInstanceInfoJson.toString().getBytes(TextConstants.CHARSET)));
        }

        /**
         * Has three outcomes. A URL containing the SDK script path is answered with the script
         * fetched from the base URL. A URL without the marker returns null, so the WebView loads
         * it normally. A marker URL is decoded into a JSON message and dispatched on its "_" code.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(
                WebView view, String url) {
            logger.debug(getTag(), "shouldInterceptRequest   " + url);

            final String sdkScriptPath = "//cdn.adsdk.example/ads.js";
            if (url.contains(sdkScriptPath)) {
                // WebViewがJS SDKを差し込んだ時の処理
                // ドメインにかかわらず、URLにsdkScriptPathが含まれていればSDK本体を差し込む
                Result<HttpResponse> httpResult =
                        httpClient.request(
                                beaconUrlBuilder.baseUrlManager.getBaseUrl() + "/adswv.js",
                                "GET",
                                null);
                // A failed fetch is turned into the JSON error body, served in place of the
                // script.
                if (!httpResult.success) {
                    return errorResponse(httpResult.error);
                }
                HttpResponse httpResponse = httpResult.value;

                // Raw body bytes are used in preference to the string body, which is encoded only
                // when no bytes are present.
                byte[] content = null;
                if (httpResponse.bodyBytes != null) {
                    content = httpResponse.bodyBytes;
                } else if (httpResponse.bodyString != null) {
                    content = httpResponse.bodyString.getBytes(TextConstants.CHARSET);
                }
                return new WebResourceResponse(
                        "text/javascript",
                        "UTF-8",
                        new ByteArrayInputStream(content));
            }

            final String urlPrefix = "_/_fivewv_/_";
            if (!url.contains(urlPrefix)) {
                // 他のURLの接続はそのまま
                return null;
            }
            String messageString;
            try {
                // The message is the text after the last '/', skipping one extra character. For
                // src "/_/_<m>/_" + encoded, lastIndexOf('/') finds the slash before the final
                // '_', and +2 skips both, leaving just the encoded JSON.
                messageString = URLDecoder.decode(
                        url.substring(url.lastIndexOf('/') + 2), "UTF-8");
            } catch (Throwable e) {
                logger.error(e);
                // 意味のあるエラーレスポンスを返す
                Map<String, Object> info = new HashMap<>();
                info.put("errorCode", ErrorCode.WEBVIEW_INVALID_REQUEST.code.toInt());
                JSONObject infoJson = new JSONObject(info);
                byte[] content = infoJson.toString().getBytes(TextConstants.CHARSET);
                return new WebResourceResponse(
                        "application/json",
                        "UTF-8",
                        new ByteArrayInputStream(content));
            }
            logger.debug(getTag(), "Message from JS: " + messageString);

            // message entityをJSONObjectとして処理する
            JSONObject message;
            try {
                message = new JSONObject(messageString);
            } catch (Throwable t) {
                logger.error(t);
                // 意味のあるエラーレスポンスを返す
                return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
            }

            // Each known code returns from inside the loop. If the loop finishes, no MessageType
            // matched, and the throw below is caught in this method and turned into
            // WEBVIEW_INVALID_REQUEST.
            try {
                int messageTypeCode = message.getInt("_");
                for (MessageType v : MessageType.values()) {
                    if (v.code == messageTypeCode) {
                        switch (v) {
                            case ENV: {
                                logger.debug(getTag(), "respond to env request: " + message.toString());
                                return envResponse();
                            }
                            case PING: {
                                logger.debug(getTag(), "respond to ping: " + message.toString());
                                return pingResponse();
                            }
                            case AD_REQUEST: {
                                logger.debug(getTag(), "respond to ad request: " + message.toString());
                                return handleAdRequest(message);
                            }
                            case SDK_SPECIFIED: {
                                logger.debug(getTag(), "respond to sdk specified: " + message.toString());
                                return handleSdkSpecified(message);
                            }
                            case BEACON: {
                                logger.debug(getTag(), "respond to beacon: " + message.toString());
                                return handleBeacon(message);
                            }
                            case RELEASE_AD: {
                                logger.debug(getTag(), "respond to release ad: " + message.toString());
                                return releaseAd(message);
                            }
                            case LOG_LEVEL_DEBUG: {
                                // optString gives an empty string when "msg" is missing, so the
                                // page's log call never fails and is always acknowledged.
                                logger.debug(getTag(), "" + message.optString("msg"));
                                return emptyResponse();
                            }
                            case LOG_LEVEL_WARN: {
                                logger.warn(getTag(), "" + message.optString("msg"));
                                return emptyResponse();
                            }
                            default: {
                                logger.warn(getTag(), "Unknown messageType: " + v);
                                return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
                            }
                        }
                    }
                }
                throw new AdRuntimeException(
                        ErrorCode.ENUM_UNKNOWN_WEB_VIEW_SDK_MESSAGE_TYPE,
                        messageTypeCode);
            } catch (Throwable t) {
                logger.error(t);
                return errorResponse(ErrorCode.WEBVIEW_INVALID_REQUEST);
            }
        }

        /**
         * Used by WebView clients on API 21 and above. It takes the URL string and delegates; any
         * exception returns null, so the WebView falls back to its normal load instead of failing
         * the request.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request) {
            try {
                return shouldInterceptRequest(view, request.getUrl().toString());
            } catch (Throwable t) {
                logger.error(t);
                return null;
            }
        }
    }

    /**
     * Returns null in three cases: when webView is null, when the API is below 21, or when the
     * intercepting client is installed here. Otherwise it returns the shared interceptor so the
     * caller can call it from its own WebViewClient. JavaScript is enabled whenever webView is
     * non-null.
     */
    public WebViewRequestInterceptor setupWebView(final WebView webView, boolean applyInterceptingWebViewClient) {
        if (webView == null) {
            return null;
        }
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // auto playのために必要？
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Built once and then reused, so every configured WebView shares one handler and its
            // adInstanceMap.
            if (requestInterceptor == null) {
                requestInterceptor = new WebViewRequestHandler(
                        context,
                        contextManager,
                        storage,
                        adStateCache,
                        adSelector,
                        beaconSender,
                        adLauncher,
                        beaconUrlBuilder,
                        httpClient,
                        logger,
                        adInstanceMap);
            }

            final WebViewRequestInterceptor interceptor = requestInterceptor;
            // Polls every 200 ms while the view is attached. The view counts as viewable when
            // ViewUtils reports it visible and its visible area exceeds half of its parent's area.
            // Only changes are pushed to the page, through a javascript: URL that sets a window
            // flag.
            final Task visibilityTask = new Task()  {
                // 前回可視だったか否か
                public boolean wasViewable;
                {
                    wasViewable = false;
                }

                @Override
                public void execute() {
                    boolean visibleToUser = false, coversHalfParent = false;

                    // contextがnullの場合は可視と判定しない
                    Context context = webView.getContext();
                    if (context != null) {
                        visibleToUser = ViewUtils.isViewVisibleToUser(context, webView);
                    }

                    // 親Viewの面積の半分より大きく表示されているか
                    ViewParent parent = webView.getParent();
                    if (parent != null && parent instanceof ViewGroup) {
                        ViewGroup parentLayout = (ViewGroup) parent;
                        // Half of the parent's area, using integer division. For example, a
                        // 1080x1920 parent gives 2,073,600 / 2 = 1,036,800.
                        int parentLayoutMeasuredArea = (parentLayout.getWidth() * parentLayout.getHeight()) / 2;

                        Rect globalVisibleRect = new Rect();
                        int viewSize = 0;
                        if (webView.getGlobalVisibleRect(globalVisibleRect)) {
                            // A visible rectangle with any negative coordinate leaves viewSize at
                            // 0. With the parent above, a 1080x1000 visible rectangle gives
                            // 1,080,000, which exceeds 1,036,800 and counts as covering half.
                            if (globalVisibleRect.left >= 0 &&
                                    globalVisibleRect.right >= 0 &&
                                    globalVisibleRect.top >= 0 &&
                                    globalVisibleRect.bottom >= 0) {
                                viewSize = (globalVisibleRect.bottom - globalVisibleRect.top) *
                                        (globalVisibleRect.right - globalVisibleRect.left);
                            }
                        }
                        // The comparison is strict, so exactly half is not enough. A parent with
                        // zero width or height gives a threshold of 0, and then any positive
                        // visible area passes.
                        coversHalfParent = viewSize > parentLayoutMeasuredArea;
                    }

                    boolean isViewable = (visibleToUser && coversHalfParent);

                    // wasViewable starts false, so a first check that finds the view not viewable
                    // sends nothing to the page.
                    if (isViewable && !wasViewable) {
                        webView.loadUrl("javascript:window.five__document_viewable = true;");
                    } else if (!isViewable && wasViewable) {
                        webView.loadUrl("javascript:window.five__document_viewable = false;");
                    }
                    wasViewable = isViewable;
                    // 画面から外れたら止め、再び付いたら再開する
                    if (webView.isAttachedToWindow()) {
                        handler.postDelayed(this, 200L);
                    }
                }
            };
            // The first run is posted at once. If the view is not yet attached, that run checks
            // once and stops until the attach callback posts it again.
            handler.post(visibilityTask);
            webView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Removing pending runs before posting keeps an attach that happens while a
                    // delayed run is queued from starting a second parallel loop.
                    handler.removeCallbacks(visibilityTask);
                    handler.post(visibilityTask);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });

            if (applyInterceptingWebViewClient) {
                // With interception wired into this client, the caller gets null rather than the
                // interceptor.
                webView.setWebViewClient(new InterceptingWebViewClient(this, interceptor));
                return null;
            } else {
                return interceptor;
            }
        }

        // Below API 21, only the settings above are applied: no interceptor is created and no
        // viewability polling runs.
        return null;
    }
}
