package com.pelronor.hybird.md.engine.http.toolbox;

import android.content.Context;

import com.pelronor.hybird.md.engine.http.HttpRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app-wide queue: runs requests on a pool of worker threads (their listeners are called
 * on the main thread by the request itself).
 */
public class RequestQueue {

    private static RequestQueue instance;

    /**
     * At most four requests run at once, and later ones wait in the pool's queue. Daemon threads
     * do not keep the process alive.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "md-http");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * The context is not used. There is one queue per process, and synchronized keeps two first
     * calls from creating two pools.
     */
    public static synchronized RequestQueue getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueue();
        }
        return instance;
    }

    /** GET: the params' values go in the query string. */
    public void addRequest(HttpRequest<?> request) {
        submit(request, false);
    }

    /** POST: the params' values, body or files go in the request body. */
    public void addPostRequest(HttpRequest<?> request) {
        submit(request, true);
    }

    private void submit(final HttpRequest<?> request, final boolean post) {
        pool.execute(new Runnable() {
            public void run() {
                // The method is fixed by which add call was used, not by the request.
                request.run(post);
            }
        });
    }
}
