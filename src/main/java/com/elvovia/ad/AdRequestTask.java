/*
 * Performs one ad-request cycle in the background. It builds a request URL from the current ad
 * context, fetches it, and turns the HTTP outcome into either a parsed fetch result or an error
 * code. Successful results go to the cache manager, whose answer decides whether the task is
 * finished or must request again. Every failure is reported through the shared state holder, whose
 * last error is cleared after each successful update. The cycle runs at most twice, so one failed
 * or follow-up request gets a second attempt before execute returns false.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.AdFetchResult;
import com.elvovia.ad.internal.AdResponseParser;
import com.elvovia.ad.internal.BeaconUrlBuilder;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.StateHolder;
import com.elvovia.ad.internal.bgtask.BackgroundTask;
import com.elvovia.ad.internal.context.AdContextManager;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.exception.InvalidResponseException;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.util.Result;

import org.json.JSONException;

import java.net.HttpURLConnection;

/** Task that sends an ad request HTTP request and process the result. */
public class AdRequestTask extends BackgroundTask {
    public final AdContextManager contextManager;
    public final BeaconUrlBuilder requestBuilder;
    public final AdResponseParser jsonParser;
    public final AdCacheManager cacheManager;
    public final HttpClient httpClient;
    /**
     * Shared error state: it receives each failure through onError, and its lastError is set to
     * null here after a successful cache update.
     */
    public final StateHolder errorHandler;
    public final Logger logger;

    public AdRequestTask(final AdContextManager contextManager,
                         final BeaconUrlBuilder requestBuilder,
                         final AdResponseParser jsonParser,
                         final AdCacheManager cacheManager,
                         final HttpClient httpClient,
                         final StateHolder errorHandler,
                         final Logger logger,
                         final AdLauncher adLauncher) {
        // The task type and launcher go to the base class; the launcher is not kept in a field
        // here.
        super(BackgroundTask.TaskType.AdRequest, adLauncher);
        this.contextManager = contextManager;
        this.requestBuilder = requestBuilder;
        this.jsonParser = jsonParser;
        this.cacheManager = cacheManager;
        this.httpClient = httpClient;
        this.errorHandler = errorHandler;
        this.logger = logger;
    }

    @Override
    public boolean execute() throws Exception {
        // perform within 2 iterations
        for (int i = 0; i < 2; i++) {
            // get the properties of the environment we are running
            final AdContext context = this.contextManager.getRequestContext();
            // build the ad request url
            final String url = this.requestBuilder.build(context);
            // do the actual http request
            final Result<HttpResponse> httpResult = this.httpClient.request(url);
            Result<AdFetchResult> responseResult;
            // A transport failure keeps the client's own error instead of being mapped to a
            // status-based code.
            if (!httpResult.success) {
                responseResult = Result.failure(httpResult.error);
            } else {
                final HttpResponse httpResponse = httpResult.value;
                final int code = httpResponse.statusCode;
                // stable codes we know how to handle
                if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                    responseResult = Result.failure(ErrorCode.BAD_APP_ID);
                } else if (code / 100 == 5) {
                    responseResult = Result.failure(ErrorCode.NETWORK_SERVER_ERROR);
                } else if (code / 100 == 4) {
                    responseResult = Result.failure(ErrorCode.NETWORK_CLIENT_ERROR);
                } else {
                    // Any status outside the 4xx and 5xx ranges, including 1xx and 3xx, falls
                    // through to reading the body.
                    final String responseBody = httpResponse.getBody();
                    if (responseBody == null) {
                        // network error (response body is null)
                        responseResult = Result.failure(ErrorCode.NETWORK_RESPONSE_ERROR);
                    } else if (responseBody.isEmpty()) {
                        // no fill (response empty)
                        responseResult = Result.failure(ErrorCode.NO_FILL);
                    } else {
                        try {
                            responseResult = Result.success(this.jsonParser.parse(responseBody));
                        } catch (JSONException e) {
                            this.logger.log("com.elvovia.ad.f", "parse AdResponse failed with error " + e);
                            // Malformed JSON counts as a bad response; exception types the parser
                            // throws other than these two are not caught and propagate out of
                            // execute.
                            responseResult = Result.failure(new AdError(ErrorCode.NETWORK_RESPONSE_ERROR, e));
                        } catch (InvalidResponseException e) {
                            this.logger.log("com.elvovia.ad.f", "parse AdResponse failed with error " + e);
                            // Validation failures carry their own error code, so the reported code
                            // comes from the parser rather than from this class.
                            responseResult = Result.failure(new AdError(e.errorCode, e));
                        }
                    }
                }
            }
            if (responseResult.success) {
                // true when another request is needed
                final Result<Boolean> updateResult = this.cacheManager.applyUpdate(responseResult.value);
                if (updateResult.success) {
                    this.errorHandler.lastError = null;
                    // A false update result means no further request is needed and the task
                    // reports success; e.g. a first 503 followed by a 200 whose update returns
                    // false ends with true.
                    if (!updateResult.value) {
                        return true;
                    }
                    // A follow-up request uses the second pass; if that update also asks for more,
                    // the loop ends and false is returned.
                    continue;
                }
                // A failed cache update is reported and the loop tries once more, the same as a
                // failed fetch.
                this.errorHandler.onError("com.elvovia.ad.f", updateResult.error);
            } else {
                this.errorHandler.onError("com.elvovia.ad.f", responseResult.error);
            }
        }
        // Reached after two passes without a finishing update, whether both failed or the second
        // still asked for another request.
        return false;
    }
}
