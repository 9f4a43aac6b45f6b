package com.elvovia.ad.internal.http;

import com.elvovia.ad.internal.TextConstants;

// The status code and body of an HTTP response; the body is null when the server sent none.
public class HttpResponse {

    public final int statusCode;
    public final byte[] bodyBytes;
    public final String bodyString;

    public HttpResponse(int statusCode, byte[] bodyBytes) {
        this.statusCode = statusCode;
        this.bodyBytes = bodyBytes;
        this.bodyString = bodyBytes == null ? null : new String(bodyBytes, TextConstants.CHARSET);
    }

    public String getBody() {
        return this.bodyString;
    }
}
