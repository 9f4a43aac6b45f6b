/*
 * Routes both shouldInterceptRequest overloads to one shared interceptor and returns its response
 * unchanged. The URL overload is the one older Android versions call, and the request overload is
 * the one newer versions call; a null response lets the WebView load the resource itself.
 */
package com.elvovia.ad;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// The WebViewClient that setupWebView installs: every request goes to the shared interceptor.
public class InterceptingWebViewClient extends WebViewClient {
    public final WebViewManager webViewManager;
    public final WebViewRequestInterceptor interceptor;

    public InterceptingWebViewClient(WebViewManager webViewManager, WebViewRequestInterceptor interceptor) {
        this.webViewManager = webViewManager;
        this.interceptor = interceptor;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return this.interceptor.shouldInterceptRequest(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return this.interceptor.shouldInterceptRequest(view, request);
    }
}
