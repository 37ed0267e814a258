package com.pelronor.hybird.md.engine.http;

import android.os.Handler;
import android.os.Looper;

import com.pelronor.hybird.md.engine.http.HttpCallbacks.ErrorListener;
import com.pelronor.hybird.md.engine.http.HttpCallbacks.ProgressListener;
import com.pelronor.hybird.md.engine.http.HttpCallbacks.ResponseListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * One HTTP exchange over HttpURLConnection. RequestQueue runs it on a worker thread; its
 * listeners are called on the main thread, and not at all once it is cancelled.
 */
public abstract class HttpRequest<T> {

    protected final String url;
    protected final RequestParams params;
    private final ResponseListener<T> responseListener;
    private final ErrorListener errorListener;
    private final ProgressListener progressListener;
    private int timeout = 30000;
    private boolean shouldCache;
    /**
     * volatile because cancel writes these on the main thread while the worker reads them.
     */
    protected volatile boolean canceled;
    private volatile HttpURLConnection connection;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts at -1, so the first report goes through even at 0%.
     */
    private int lastPercent = -1;

    protected HttpRequest(String url, RequestParams params, ResponseListener<T> responseListener,
                          ErrorListener errorListener, ProgressListener progressListener) {
        this.url = url;
        // Never null, so open can read the headers without a check.
        this.params = params != null ? params : new RequestParams();
        this.responseListener = responseListener;
        this.errorListener = errorListener;
        this.progressListener = progressListener;
    }

    /** Lets HttpURLConnection answer from / store into an installed response cache. */
    public void setShouldCache(boolean shouldCache) {
        this.shouldCache = shouldCache;
    }

    /** Connect and read timeout, in milliseconds. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void cancel() {
        canceled = true;
        // Local copy, because the field may change between the check and the use.
        final HttpURLConnection c = connection;
        if (c != null) {
            // disconnect waits for a read in progress to end: not on the caller's (main) thread
            new Thread(new Runnable() {
                public void run() {
                    c.disconnect();
                }
            }).start();
        }
    }

    /** Does the exchange on the calling thread; post: the params go in the request body. */
    protected abstract T perform(boolean post) throws IOException, VolleyError;

    /** Called by RequestQueue on a worker thread. */
    public void run(boolean post) {
        try {
            final T result = perform(post);
            deliver(new Runnable() {
                public void run() {
                    if (responseListener != null) responseListener.onResponse(result);
                }
            });
        } catch (Exception e) {
            // Other failures are wrapped with status 0; String.valueOf turns a null message into
            // "null".
            final VolleyError error = e instanceof VolleyError ? (VolleyError) e
                    : new VolleyError(String.valueOf(e.getMessage()), e);
            deliver(new Runnable() {
                public void run() {
                    if (errorListener != null) errorListener.onErrorResponse(error);
                }
            });
        } finally {
            // Runs after success, failure or cancel, so the connection is always released.
            if (connection != null) connection.disconnect();
        }
    }

    /** Reports progress on the main thread, once per whole percent. */
    protected void reportProgress(long done, long total) {
        // Silent when the total is unknown (Content-Length -1) or the whole percent has not
        // changed. Example: 1500 of 10000 bytes reports 15%; the next report comes only at 1600.
        if (progressListener == null || total <= 0 || done * 100 / total == lastPercent) {
            return;
        }
        // Only this worker thread updates lastPercent.
        lastPercent = (int) (done * 100 / total);
        final int progress = (int) done;
        final int sum = (int) total;
        deliver(new Runnable() {
            public void run() {
                progressListener.onProgress(progress, sum);
            }
        });
    }

    private void deliver(final Runnable task) {
        mainHandler.post(new Runnable() {
            public void run() {
                // Checked when the task runs, so a cancel that comes after posting still
                // suppresses it.
                if (!canceled) task.run();
            }
        });
    }

    protected HttpURLConnection open(String target) throws IOException, VolleyError {
        HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
        c.setUseCaches(shouldCache);
        for (Map.Entry<String, String> header : params.headers.entrySet()) {
            c.setRequestProperty(header.getKey(), header.getValue());
        }
        // Stored before the check: a later cancel finds the connection and disconnects it, and an
        // earlier cancel is caught just below.
        connection = c;
        if (canceled) {
            // Status 0, so pages receive the message "canceled".
            throw new VolleyError("canceled", 0);
        }
        return c;
    }

    /** Throws for an answer outside 2xx. */
    protected static void checkStatus(HttpURLConnection c) throws IOException, VolleyError {
        int status = c.getResponseCode();
        // Example: 204 passes, while 304 and 404 throw with their status.
        if (status < 200 || status > 299) {
            throw new VolleyError("HTTP " + status + " " + c.getResponseMessage(), status);
        }
    }
}
