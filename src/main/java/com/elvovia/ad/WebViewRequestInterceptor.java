package com.elvovia.ad;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

// Answers the requests of a WebView set up for ads: the web script and the messages of the page.
// An app with its own WebViewClient hands both calls on to it.
public interface WebViewRequestInterceptor {

    WebResourceResponse shouldInterceptRequest(WebView view, String url);

    WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request);
}
