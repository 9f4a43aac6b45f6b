/*
 * Drives the SDK's WebView support through the WebViewClient that setupWebView installs, calling
 * shouldInterceptRequest directly instead of loading pages. A request under the page's "_fivewv_"
 * path carries a URL-encoded JSON message whose "_" field selects what the interceptor does. The
 * response is the JSON answer, or an empty body for a message that has none. The setUp order
 * matters: the SDK must have cached its ads before any ad is asked for, and the WebView must be
 * shown and given a size before its viewability can be reported.
 */
package com.elvovia.ad;

import static com.elvovia.ad.TestServer.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.http.HttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebViewManagerTest {

    /**
     * Prefix of message URLs; a test appends the encoded JSON message to it.
     */
    private static final String PAGE = "https://page.example/_/_fivewv_/_";
    /**
     * The numeric error code the interceptor answers with for a request it rejects.
     */
    private static final int INVALID = ErrorCode.WEBVIEW_INVALID_REQUEST.code.toInt();

    private TestServer server;
    private SdkCore core;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        this.server = new TestServer();
        SdkCoreHolder.getInstance().sdkCore = null;
        assertTrue(SdkCoreHolder.start(RuntimeEnvironment.getApplication(), new FiveAdConfig("app-1")).success);
        this.core = SdkCoreHolder.getInstance().sdkCore;
        // Waits until the cache holds ads whose media files are all downloaded, so ad messages can
        // be answered.
        await(() -> TestServer.cached(core));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        this.webView = new WebView(activity);
        activity.setContentView(this.webView);
        // Robolectric never tells the window it is shown, and its WebView keeps an empty frame.
        TestServer.showWindow(activity.getWindow().getDecorView());
        // Setting the view's right and bottom edges gives it a 320 by 400 frame, so it has an area
        // that can count as viewable.
        ReflectionHelpers.setField(this.webView, "mRight", 320);
        ReflectionHelpers.setField(this.webView, "mBottom", 400);
        // With true, setupWebView installs its own client and returns null; the client is then
        // read back from the shadow.
        assertNull(this.core.webViewManager.setupWebView(this.webView, true));
        this.client = shadowOf(this.webView).getWebViewClient();
    }

    @After
    public void tearDown() {
        this.server.close();
        SdkCoreHolder.getInstance().sdkCore = null;
    }


    private byte[] request(String url) throws Exception {
        WebResourceResponse response = this.client.shouldInterceptRequest(this.webView, url);
        // Reads the whole response body and expects a response, so a URL the interceptor passes on
        // would throw here.
        return HttpClient.readAll(response.getData());
    }

    private JSONObject send(String message) throws Exception {
        byte[] body = request(PAGE + URLEncoder.encode(message, "UTF-8"));
        // An empty body means the message has no answer, which the tests read as null.
        return body.length == 0 ? null : new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private byte[] fixture(String name) throws Exception {
        // Reads the test resource directly, to compare it with what the interceptor serves.
        return Files.readAllBytes(new File(getClass().getResource("/server/" + name).toURI()).toPath());
    }

    @Test
    public void setUpWebViewGetsTheScriptAndIsToldWhenItIsViewable() throws Exception {
        assertTrue(this.client instanceof InterceptingWebViewClient);
        // an app with its own client gets the one shared interceptor to hand requests to
        assertSame(((InterceptingWebViewClient) this.client).interceptor,
                this.core.webViewManager.setupWebView(new WebView(this.webView.getContext()), false));
        assertTrue(this.webView.getSettings().getJavaScriptEnabled());
        // The ads script request is answered with the bytes of adswv.js, fetched from the test
        // server rather than from the script's own host.
        assertArrayEquals(fixture("adswv.js"), request("https://cdn.adsdk.example/ads.js?v=1"));
        assertTrue(this.server.requests().contains("GET /adswv.js"));
        // other requests of the page go to the network as they are
        assertNull(this.client.shouldInterceptRequest(this.webView, "https://page.example/index.html"));

        // After 400 ms of looper time the periodic check has run and told the page, through a
        // javascript: URL, that it is viewable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("javascript:window.five__document_viewable = true;", shadowOf(this.webView).getLastLoadedUrl());
        this.webView.setVisibility(View.INVISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("javascript:window.five__document_viewable = false;", shadowOf(this.webView).getLastLoadedUrl());

        // Taken off the screen the check stops, and put back it goes on.
        ViewGroup parent = (ViewGroup) this.webView.getParent();
        parent.removeView(this.webView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Once the view is detached, the manager's handler has nothing left queued, so the check
        // no longer repeats.
        assertFalse(ReflectionHelpers.<Boolean>callInstanceMethod(this.core.webViewManager.handler, "hasMessagesOrCallbacks"));
        parent.addView(this.webView);
        // Reattaching queues the check again at once, without advancing the looper.
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(this.core.webViewManager.handler, "hasMessagesOrCallbacks"));
    }

    @Test
    public void messagesOfTheWebScriptAreAnswered() throws Exception {
        // Message type 1 is answered with the environment: the ad request URL for this app and the
        // list of media ids, empty here.
        JSONObject env = send("{\"_\":1}");
        assertTrue(env.getString("adRequest").startsWith(this.server.stub.baseUrl() + "/ad?app=app-1"));
        assertEquals(0, env.getJSONArray("webViewMediaIds").length());

        // Message type 3 asks for an ad of format 3 in a slot; the answer holds an instance id,
        // the ad and its resources.
        JSONObject ad = send("{\"_\":3,\"af\":3,\"sl\":\"image-slot\"}");
        String iid = ad.getString("iid");
        assertEquals(21, ad.getJSONObject("ad").getJSONObject("id").getInt("creativeId"));
        JSONObject resource = ad.getJSONArray("rs").getJSONObject(0);
        assertEquals(this.server.stub.baseUrl() + "/image.png?ad=2", resource.getString("key"));
        // The resource's src is a path on the page's own origin, so its request goes through the
        // interceptor too.
        String src = "https://page.example" + resource.getJSONObject("s").getString("src");
        assertArrayEquals(fixture("image.png"), request(src));
        // only a file of the instance is streamed
        String other = "{\"_\":4,\"__\":2,\"iid\":\"" + iid + "\",\"lp\":\""
                + new File(getClass().getResource("/server/ad").toURI()).getPath() + "\"}";
        // A request to stream a local file that is not a resource of the instance is answered with
        // the invalid request code.
        assertEquals(INVALID, send(other).getInt("errorCode"));

        // Only requests logged after this point count, so earlier beacons or ad requests cannot
        // satisfy the waits below.
        int requests = this.server.requests().size();
        // Type 5 with t 2 reports an event; it has no answer, and a type 2 beacon for the slot's
        // campaign and creative reaches the server.
        assertNull(send("{\"_\":5,\"t\":2,\"sl\":\"image-slot\",\"af\":3,\"iid\":\"" + iid + "\",\"v\":1,\"its\":5,\"pt\":0}"));
        await(() -> this.server.requests().subList(requests, this.server.requests().size()).stream()
                .anyMatch(r -> r.startsWith("GET /beacon?app=app-1&slot=image-slot&campaign=2&creative=21&type=2")));
        // an impression asks for new ads
        await(() -> this.server.requests().subList(requests, this.server.requests().size()).stream()
                .anyMatch(r -> r.startsWith("GET /ad?")));

        // a redirect opens the landing page through the redirect beacon
        assertNull(send("{\"_\":5,\"t\":9,\"sl\":\"image-slot\",\"af\":3,\"iid\":\"" + iid + "\",\"v\":1,\"its\":5,\"pt\":0}"));
        // With t 9 an activity is started instead of an answer given; its data URL is the type 9
        // beacon, which leads on to the landing page.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString()
                .startsWith(this.server.stub.baseUrl() + "/beacon?app=app-1&slot=image-slot&campaign=2&creative=21&type=9&"));

        // Type 6 releases the instance, so its resource URL is rejected afterwards.
        assertNull(send("{\"_\":6,\"iid\":\"" + iid + "\"}"));
        assertEquals(INVALID, new JSONObject(new String(request(src), StandardCharsets.UTF_8)).getInt("errorCode"));
        // A message that is not JSON is rejected with the same code.
        assertEquals(INVALID, new JSONObject(new String(request(PAGE + "not%20json"), StandardCharsets.UTF_8)).getInt("errorCode"));
    }

    @Test
    public void adRequestForASlotWithoutAdAnswersTheErrorAndReportsIt() throws Exception {
        JSONObject answer = send("{\"_\":3,\"af\":3,\"sl\":\"empty-slot\"}");
        // A slot with no cached ad is answered with the NO_CACHED_AD code rather than with an
        // empty body.
        assertEquals(ErrorCode.NO_CACHED_AD.code.toInt(), answer.getInt("errorCode"));
        // The missing ad is also reported to the server's /error path with the app and the slot.
        await(() -> this.server.requests().stream().anyMatch(r -> r.startsWith("GET /error?app=app-1&slot=empty-slot")));
        // An unknown format number is an invalid request, even for a slot that has an ad.
        assertEquals(INVALID, send("{\"_\":3,\"af\":99,\"sl\":\"image-slot\"}").getInt("errorCode"));
    }
}
