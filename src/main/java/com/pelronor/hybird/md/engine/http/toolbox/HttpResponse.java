package com.pelronor.hybird.md.engine.http.toolbox;

import java.util.Map;

/**
 * A successful answer of an HttpStringRequest: the body as text and the response headers
 * (a header sent several times has its values joined with ", ").
 */
public class HttpResponse {

    public final String body;
    /**
     * Header names as the connection reports them; the null-keyed status line entry is left out.
     */
    public final Map<String, String> headers;

    public HttpResponse(String body, Map<String, String> headers) {
        this.body = body;
        this.headers = headers;
    }
}
