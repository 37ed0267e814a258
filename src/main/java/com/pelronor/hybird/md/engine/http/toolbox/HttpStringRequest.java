/*
 * Runs one text request on a worker thread, going by how the request is sent (the post flag).
 * perform builds the url-encoded query from params.values and picks the target URL. It opens the
 * connection with the inherited open, then writes any POST body through send. It calls the
 * inherited checkStatus before reading the whole body. The result is decoded with the response's
 * charset and comes back as an HttpResponse with the joined headers; upload progress goes to the
 * inherited reportProgress.
 */
package com.pelronor.hybird.md.engine.http.toolbox;

import com.pelronor.hybird.md.engine.http.HttpCallbacks.ErrorListener;
import com.pelronor.hybird.md.engine.http.HttpCallbacks.ProgressListener;
import com.pelronor.hybird.md.engine.http.HttpCallbacks.ResponseListener;
import com.pelronor.hybird.md.engine.http.HttpRequest;
import com.pelronor.hybird.md.engine.http.RequestParams;
import com.pelronor.hybird.md.engine.http.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A request answered with text. GET sends the values in the query string; POST sends a
 * multipart form when there are files (progress = bytes uploaded), else the raw body (values then
 * in the query string), else the values as a url-encoded form.
 */
public class HttpStringRequest extends HttpRequest<HttpResponse> {

    public HttpStringRequest(String url, RequestParams params, ResponseListener<HttpResponse> listener,
                             ErrorListener errorListener) {
        this(url, params, listener, errorListener, null);
    }

    public HttpStringRequest(String url, RequestParams params, ResponseListener<HttpResponse> listener,
                             ErrorListener errorListener, ProgressListener progressListener) {
        super(url, params, listener, errorListener, progressListener);
    }

    @Override
    protected HttpResponse perform(boolean post) throws IOException, VolleyError {
        // Built even for multipart POSTs, where it goes unused, because the raw-body case and GET
        // need it in the URL and the form case needs it as the body.
        String query = encode(params.values);
        boolean multipart = post && !params.files.isEmpty();
        // GET is true; POST with files is false; POST with a raw body is true; a plain form POST
        // is false, since its query becomes the body.
        boolean queryInUrl = !post || (!multipart && params.getBody() != null);
        String target = queryInUrl && query.length() > 0 ? url + (url.contains("?") ? "&" : "?") + query : url;
        HttpURLConnection conn = open(target);
        if (post) {
            List<Object> parts = new ArrayList<Object>();
            if (multipart) {
                // nanoTime gives each request its own boundary; it is not checked against the
                // content of the parts.
                String boundary = "MDBoundary" + System.nanoTime();
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                for (Map.Entry<String, String> value : params.values.entrySet()) {
                    parts.add(bytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + value.getKey() + "\"\r\n\r\n" + value.getValue() + "\r\n"));
                }
                for (Map.Entry<String, Set<String>> field : params.files.entrySet()) {
                    for (String path : field.getValue()) {
                        File file = new File(path);
                        parts.add(bytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                                + field.getKey() + "\"; filename=\"" + file.getName()
                                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n"));
                        // The File itself is queued, not its bytes, so send streams it in chunks
                        // instead of loading it into memory.
                        parts.add(file);
                        parts.add(bytes("\r\n"));
                    }
                }
                // The closing delimiter carries the trailing "--" that ends the multipart body.
                parts.add(bytes("--" + boundary + "--\r\n"));
            } else if (params.getBody() != null) {
                parts.add(bytes(params.getBody()));
            } else {
                // Keeps a Content-Type already set on the connection; the multipart branch sets
                // its own and the raw-body branch sets none.
                if (conn.getRequestProperty("Content-Type") == null) {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                }
                parts.add(bytes(query));
            }
            // Only POST reaches send, which sets the method; a GET keeps the connection's default
            // method.
            send(conn, parts);
        }
        checkStatus(conn);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = conn.getInputStream();
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        Map<String, String> headers = new HashMap<String, String>();
        // The loop skips the null key, which HttpURLConnection uses for the status line.
        for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
            if (header.getKey() != null) {
                headers.put(header.getKey(), join(header.getValue()));
            }
        }
        // The body is buffered as bytes and decoded only at the end, so multi-byte characters
        // split across reads decode correctly.
        return new HttpResponse(body.toString(charset(conn.getContentType())), headers);
    }

    /** Writes the parts (byte[] or File) as a fixed-length body, reporting upload progress. */
    private void send(HttpURLConnection conn, List<Object> parts) throws IOException {
        // The byte count must be known before any write, because fixed-length mode needs exactly
        // this many bytes. The files must not change length between this sum and their upload.
        long total = 0;
        for (Object part : parts) {
            total += part instanceof File ? ((File) part).length() : ((byte[]) part).length;
        }
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setFixedLengthStreamingMode(total);
        OutputStream out = conn.getOutputStream();
        try {
            long done = 0;
            byte[] buffer = new byte[8192];
            for (Object part : parts) {
                if (part instanceof byte[]) {
                    out.write((byte[]) part);
                    done += ((byte[]) part).length;
                    // done is cumulative, e.g. a 100-byte header then a 20000-byte file reports
                    // 100, 8292, 16484, 20100.
                    reportProgress(done, total);
                    continue;
                }
                InputStream in = new FileInputStream((File) part);
                try {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        reportProgress(done, total);
                    }
                } finally {
                    in.close();
                }
            }
        } finally {
            out.close();
        }
    }

    /**
     * Pairs follow the map's iteration order; URLEncoder turns spaces into '+', and a null value
     * gives "k=".
     */
    private static String encode(Map<String, String> values) throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> value : values.entrySet()) {
            if (query.length() > 0) query.append('&');
            query.append(URLEncoder.encode(value.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(value.getValue() == null ? "" : value.getValue(), "UTF-8"));
        }
        return query.toString();
    }

    /**
     * An empty list gives "".
     */
    private static String join(List<String> values) {
        StringBuilder joined = new StringBuilder();
        for (String value : values) {
            if (joined.length() > 0) joined.append(", ");
            joined.append(value);
        }
        return joined.toString();
    }

    private static String charset(String contentType) {
        int at = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
        // Example: "text/html; charset=\"ISO-8859-1\"; x=y" gives ISO-8859-1; no charset, or a
        // null type, falls back to UTF-8.
        return at < 0 ? "UTF-8" : contentType.substring(at + 8).split(";")[0].trim().replace("\"", "");
    }

    /**
     * UTF-8 is always supported, so the declared IOException does not arise here.
     */
    private static byte[] bytes(String text) throws IOException {
        return text.getBytes("UTF-8");
    }
}
