/*
 * Drives ajax, cancelAjax, download and cancelDownload against a real loopback HttpServer whose
 * handler answers by path: an echo of method, raw query, X-Test header and body; 20000 zero bytes
 * for paths ending in "file"; an empty body for /empty; status 500 for /fail and 404 for
 * /none.bin; /slow and /slowfile hold until the release latch opens. A default ResponseCache
 * records each URI offered for caching, which shows whether a request asked to be cached. Answers
 * arrive as md.callback(...) scripts; mine() parses them into the shared seen list and run() polls
 * it until a final answer appears. tearDown opens the latch before stopping the server so handler
 * threads that are still blocked can finish.
 */
package com.pelronor.hybird.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelronor.hybird.AppDriver;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class NetApiTest {
    /**
     * One-shot latch: once a step or tearDown counts it down, every later awaitRelease returns at
     * once.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Accumulates parsed callbacks across calls, because each look at driver.scripts() hands over
     * only scripts not yet seen.
     */
    private final List<JSONObject> seen = new ArrayList<>();
    private final List<URI> cached = new ArrayList<>();
    private HttpServer server;
    private AppDriver driver;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 binds a free port, read back for base; the cached thread pool keeps a handler
        // blocked on the latch from stalling other requests.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // get returns null so nothing is served from cache, and put returns null so nothing is
        // stored; only the URI is recorded.
        ResponseCache.setDefault(new ResponseCache() {
            public CacheResponse get(URI uri, String m, Map<String, List<String>> h) {
                return null;
            }

            public CacheRequest put(URI uri, URLConnection c) {
                cached.add(uri);
                return null;
            }
        });
        driver = new AppDriver().launch();
    }

    @After
    public void tearDown() {
        // The default cache is process-wide, so it is reset here to keep it out of later tests.
        ResponseCache.setDefault(null);
        release.countDown();
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String in = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
        // Example: GET /echo?a=1 with no X-Test header and no body echoes "GET a=1 null ", the
        // missing header printing as null and the empty body leaving a trailing space.
        byte[] body = path.endsWith("file") ? new byte[20000] : path.equals("/empty") ? new byte[0]
                : (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
                + ex.getRequestHeaders().getFirst("X-Test") + " " + in).getBytes("UTF-8");
        if (path.equals("/slow")) {
            awaitRelease();
        }
        ex.getResponseHeaders().set("X-Reply", "yes");
        // A length of -1 tells HttpServer there is no body; the 500 and 404 paths still send a
        // body.
        ex.sendResponseHeaders(path.equals("/fail") ? 500 : path.equals("/none.bin") ? 404 : 200, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        // /slowfile sends its first 1000 bytes and flushes them so the client can report progress,
        // then holds the other 19000 until the latch opens.
        int first = path.equals("/slowfile") ? 1000 : body.length;
        out.write(body, 0, first);
        if (first < body.length) {
            out.flush();
            awaitRelease();
            out.write(body, first, body.length - first);
        }
        ex.close();
    }

    private void awaitRelease() {
        try {
            release.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the handler thread still sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    private List<JSONObject> mine(String id) throws Exception {
        for (String s : driver.scripts()) {
            if (s.startsWith("md.callback(")) {
                // substring(12, length - 1) strips the 12 characters of "md.callback(" and the
                // closing parenthesis, leaving the JSON argument.
                seen.add(new JSONObject(s.substring(12, s.length() - 1)));
            }
        }
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : seen) {
            if (o.getString("callbackId").equals(id)) {
                list.add(o);
            }
        }
        return list;
    }

    /** Calls the method and waits for its last callback (not a progress one); returns its callbacks. */
    private List<JSONObject> run(String method, String params) throws Exception {
        // Up to 200 polls of 50 ms of driver time; the last callback counts as final when it has
        // no data object, or data without progress whose state is not 0, a missing state counting
        // as 1. Example: a download's {state:0} keeps the loop waiting, while {state:1} or
        // {state:2} ends it.
        driver.call("md", method, params.replace("URL", base));
        String id = driver.lastCallbackId();
        for (int i = 0; i < 200; i++) {
            List<JSONObject> list = mine(id);
            JSONObject data = list.isEmpty() ? null : list.get(list.size() - 1).optJSONObject("data");
            if (!list.isEmpty() && (data == null || !data.has("progress") && data.optInt("state", 1) != 0)) {
                return list;
            }
            driver.waitFor(50);
        }
        // fail throws, so the return below is never reached.
        fail("no answer to " + method);
        return null;
    }

    private static JSONObject data(List<JSONObject> list) throws Exception {
        return list.get(list.size() - 1).getJSONObject("data");
    }

    @Test
    public void ajaxSendsValuesBodyFilesAndHeaders() throws Exception {
        // Values on a GET go into the query with spaces encoded as +; returnAll adds the response
        // headers; cache true makes exactly one URI reach the cache.
        JSONObject get = data(run("ajax", "{\"url\":\"URL/echo\",\"data\":{\"values\":{\"a\":\"1\",\"b\":\"x y\"}},"
                + "\"returnAll\":true,\"cache\":true}"));
        assertEquals(1, get.getInt("status"));
        assertEquals("GET a=1&b=x+y null ", get.getString("body"));
        assertEquals("yes", get.getJSONObject("headers").getString("X-reply"));
        assertEquals(1, cached.size());
        // A null method is treated as GET, and an already-escaped query is sent unchanged.
        assertEquals("GET q=a%20b null ", data(run("ajax", "{\"url\":\"URL/echo?q=a%20b\",\"method\":null}")).getString("body"));

        // Without returnAll the headers object is empty, and without cache the cached count stays
        // at 1.
        JSONObject post = data(run("ajax", "{\"url\":\"URL/echo\",\"method\":\"post\","
                + "\"data\":{\"body\":\"hello\"},\"headers\":{\"X-Test\":\"t1\"}}"));
        assertEquals("POST null t1 hello", post.getString("body"));
        assertEquals(0, post.getJSONObject("headers").length());
        assertEquals(1, cached.size());

        File file = new File(driver.app.getFilesDir(), "up.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("filedata".getBytes("UTF-8"));
        }
        // A post with files is sent as a multipart form; with report true the first callback is a
        // progress one with status 0 and progress below 100.
        List<JSONObject> up = run("ajax", "{\"url\":\"URL/echo\",\"method\":\"post\",\"report\":true,"
                + "\"data\":{\"values\":{\"k\":\"v\"},\"files\":{\"f\":[\"" + file + "\"]}}}");
        assertEquals(0, up.get(0).getJSONObject("data").getInt("status"));
        assertTrue(up.get(0).getJSONObject("data").getInt("progress") < 100);
        String body = data(up).getString("body");
        assertTrue(body, body.contains("name=\"k\"\r\n\r\nv") && body.contains("filename=\"up.txt\"") && body.contains("filedata"));

        assertEquals("", data(run("ajax", "{\"url\":\"URL/empty\"}")).getString("body"));
        // A 500 answer produces an error callback whose data is null, and run returns on it
        // because that data is not an object.
        List<JSONObject> failed = run("ajax", "{\"url\":\"URL/fail\"}");
        assertEquals("server error 500", failed.get(0).getString("error"));
        assertTrue(failed.get(0).isNull("data"));

        // Neither a request without url nor one with null params gets any callback, checked here
        // for the last of them.
        driver.call("md", "ajax", "{\"method\":\"get\"}");
        driver.call("md", "ajax", null);
        driver.waitFor(100);
        assertTrue(mine(driver.lastCallbackId()).isEmpty());
    }

    @Test
    public void ajaxTimesOutAndCancels() throws Exception {
        // A 1 second timeout against /slow gives the timeout error while the handler stays blocked
        // on the latch.
        assertEquals("request timed out", run("ajax", "{\"url\":\"URL/slow\",\"timeout\":1}").get(0).getString("error"));

        driver.call("md", "ajax", "{\"url\":\"" + base + "/slow\",\"tag\":\"t\"}");
        String cancelled = driver.lastCallbackId();
        // cancelAjax without a tag is called first, then with tag t; the echo run after the
        // release makes sure the server has answered before the cancelled id is checked for
        // callbacks.
        driver.call("md", "cancelAjax", "{}");
        driver.call("md", "cancelAjax", "{\"tag\":\"t\"}");
        release.countDown();
        run("ajax", "{\"url\":\"URL/echo\"}");
        assertTrue(mine(cancelled).isEmpty());
    }

    @Test
    public void downloadSavesWithProgressFailsAndCancels() throws Exception {
        // With report true the first callback has state 0; the final one has state 1, percent 100,
        // an absolute savePath ending in /dl/d.bin and the full 20000 bytes.
        List<JSONObject> list = run("download", "{\"url\":\"URL/file\",\"savePath\":\"fs://dl/d.bin\",\"report\":true}");
        assertEquals(0, list.get(0).getJSONObject("data").getInt("state"));
        JSONObject done = data(list);
        assertEquals(1, done.getInt("state"));
        assertEquals(100, done.getInt("percent"));
        assertTrue(done.getString("savePath").endsWith("/dl/d.bin"));
        assertEquals(20000, new File(done.getString("savePath")).length());
        done = data(run("download", "{\"url\":\"URL/fil%65\",\"savePath\":\"fs://dl/e.bin\"}")); // escaped: /file
        assertEquals(20000, new File(done.getString("savePath")).length());
        // A 404 ends with data that is exactly {"state":2}, with no path or percent.
        assertEquals("{\"state\":2}", data(run("download", "{\"url\":\"URL/none.bin\",\"savePath\":\"fs://dl/none.bin\",\"report\":true}")).toString());

        driver.call("md", "download", "{\"url\":\"" + base + "/file\"}");
        // The same raw URL, space included, is passed to cancelDownload below to cancel this
        // download; the loop waits up to 100 × 50 ms for its first progress callback, whose
        // savePath names the partly written file.
        driver.call("md", "download", "{\"url\":\"" + base + "/slowfile?n=a b\",\"savePath\":\"fs://dl/c.bin\",\"report\":true}");
        final String id = driver.lastCallbackId();
        for (int i = 0; i < 100 && mine(id).isEmpty(); i++) {
            driver.waitFor(50);
        }
        final File part = new File(mine(id).get(0).getJSONObject("data").getString("savePath"));
        driver.call("md", "cancelDownload", "{\"url\":\"" + base + "/slowfile?n=a b\"}");
        release.countDown();
        // After the cancel and the release the partly written file must disappear, and after an
        // echo round trip the progress callback is still the only one this download produced.
        assertTrue(driver.until(() -> !part.exists()));
        run("ajax", "{\"url\":\"URL/echo\"}");
        assertEquals(1, mine(id).size());
    }
}
