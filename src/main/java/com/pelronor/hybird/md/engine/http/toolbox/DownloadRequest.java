package com.pelronor.hybird.md.engine.http.toolbox;

import com.pelronor.hybird.md.engine.http.HttpCallbacks.ErrorListener;
import com.pelronor.hybird.md.engine.http.HttpCallbacks.ProgressListener;
import com.pelronor.hybird.md.engine.http.HttpCallbacks.ResponseListener;
import com.pelronor.hybird.md.engine.http.HttpRequest;
import com.pelronor.hybird.md.engine.http.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Streams a GET answer into a file (progress = bytes received of Content-Length); the response is
 * the saved file's path, or null when the download failed. A failed or aborted download leaves no
 * file behind.
 */
public class DownloadRequest extends HttpRequest<String> {

    private final File saveFile;

    public DownloadRequest(String url, File saveFile, ProgressListener progressListener,
                           ResponseListener<String> listener, ErrorListener errorListener) {
        // No params, so this is a GET with no added headers.
        super(url, null, listener, errorListener, progressListener);
        this.saveFile = saveFile;
    }

    /** Stops the download; no listener is called afterwards. */
    public void abort() {
        // Sets canceled: the read loop stops at the next chunk, and the partial file is deleted.
        cancel();
    }

    @Override
    protected String perform(boolean post) {
        try {
            return save();
        } catch (Exception e) {
            return null;
        }
    }

    private String save() throws IOException, VolleyError {
        HttpURLConnection conn = open(url);
        checkStatus(conn);
        // -1 when the server sends no length, which keeps progress silent.
        long total = conn.getContentLength();
        InputStream in = conn.getInputStream();
        // An existing file at this path is overwritten.
        OutputStream out = new FileOutputStream(saveFile);
        boolean saved = false;
        try {
            long done = 0;
            byte[] buffer = new byte[8192];
            // canceled is checked after each read of up to 8192 bytes, and that last chunk is
            // dropped.
            for (int n; (n = in.read(buffer)) != -1 && !canceled; ) {
                out.write(buffer, 0, n);
                done += n;
                reportProgress(done, total);
            }
            // A cancel during the final read still counts as not saved.
            saved = !canceled;
        } finally {
            in.close();
            out.close();
            // Both streams are closed before a partial file is deleted.
            if (!saved) saveFile.delete();
        }
        if (!saved) {
            // perform catches this and turns it into null.
            throw new VolleyError("canceled", 0);
        }
        return saveFile.getPath();
    }
}
