/*
 * Stand-in for the app's update server (manifest meta-data MD_UPDATE_SERVER, used by
 * UpdateRequest and VersionRequest): a small HTTP server on loopback answering from what it is
 * given. The code's URLs keep their host: tests point http.proxyHost/http.proxyPort at
 * 127.0.0.1:port() (the start at the geocoder's server, which it shares), so requests also arrive
 * with absolute URIs; they are answered by path.
 *   GET /app/version?appuid=..&useruid=..  → {"versionCode":N,"versionName":"..","url":"http://<host>/app/download"}
 *                                            (400 without appuid and useruid)
 *   GET /app/download                      → the apk bytes
 *   GET /widget/version?current=..         → {"version":".."}
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {

    private final int versionCode;
    private final String versionName;
    private final byte[] apk;
    private final String widgetVersion;
    private HttpServer server;

    public UpdateServer(int versionCode, String versionName, byte[] apk, String widgetVersion) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apk = apk;
        this.widgetVersion = widgetVersion;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        addTo(server);
        server.start();
    }

    /** Answers on another stand-in's server too, every path that server leaves to it. */
    public void addTo(HttpServer other) {
        other.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        if (path.equals("/app/version") && query.containsKey("appuid") && query.containsKey("useruid")) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            send(exchange, 200, ("{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName
                    + "\",\"url\":\"http://" + host + "/app/download\"}").getBytes("UTF-8"));
        } else if (path.equals("/app/version")) {
            send(exchange, 400, "appuid and useruid required".getBytes("UTF-8"));
        } else if (path.equals("/app/download") && apk != null) {
            send(exchange, 200, apk);
        } else if (path.equals("/widget/version")) {
            send(exchange, 200, ("{\"version\":\"" + widgetVersion + "\"}").getBytes("UTF-8"));
        } else {
            send(exchange, 404, "not found".getBytes("UTF-8"));
        }
    }

    private static Map<String, String> parse(String rawQuery) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
