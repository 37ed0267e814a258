package com.pelronor.hybird.md.engine.http;

/**
 * Listeners of an HttpRequest; RequestQueue calls them on the main thread.
 */
public class HttpCallbacks {

    public interface ResponseListener<T> {
        /**
         * Not called once the request has been cancelled.
         */
        void onResponse(T response);
    }

    public interface ErrorListener {
        /**
         * statusCode is 0 when no HTTP answer came.
         */
        void onErrorResponse(VolleyError error);
    }

    /** Bytes sent (uploads) or received (downloads) so far, out of total bytes. */
    public interface ProgressListener {
        void onProgress(int progress, int total);
    }
}
