// Stand-in for Baidu's reverse geocoder (http://api.map.baidu.com/geocoder/v2/) that md.getAddress
// (JSBridge.getAddress) calls. A loopback HTTP server reached through http.proxyHost/http.proxyPort,
// so the code's URL stays; it answers "location=lat,lng" (query or form body) with the nearest place
// of the table below, in Baidu's v2 JSON shape (result.formatted_address, result.addressComponent).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class GeocoderServer {

    // lat, lng, country, province, city, district, street, street_number
    private static final String[][] PLACES = {
        {"39.9087", "116.3975", "中国", "北京市", "北京市", "东城区", "东长安街", ""},
        {"31.2400", "121.4900", "中国", "上海市", "上海市", "黄浦区", "中山东一路", "1号"},
        {"23.1064", "113.3245", "中国", "广东省", "广州市", "海珠区", "阅江西路", "222号"},
        {"22.5431", "114.0579", "中国", "广东省", "深圳市", "福田区", "福中三路", "2012号"},
        {"30.2590", "120.1300", "中国", "浙江省", "杭州市", "西湖区", "北山街", ""},
    };

    private HttpServer server;

    public GeocoderServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/geocoder/v2/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public HttpServer server() {
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String params = (query == null ? "" : query) + "&" + readAll(exchange.getRequestBody());
        String answer;
        try {
            // Only the location parameter is read. A key or any other parameter is ignored, unlike
            // the real service, which rejects a request without a valid key.
            answer = answer(param(params, "location"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String answer(String location) throws JSONException {
        String[] latLng = location == null ? new String[0] : location.split(",");
        double lat, lng;
        try {
            lat = Double.parseDouble(latLng[0]);
            lng = Double.parseDouble(latLng[1]);
        } catch (RuntimeException e) {
            return new JSONObject().put("status", 2).put("message", "Parameter Invalid").toString();
        }
        String[] best = null;
        double bestDist = Double.MAX_VALUE;
        // The nearest of the five table places is answered however far away it is, where the real
        // service describes the actual spot.
        for (String[] place : PLACES) {
            double dLat = Double.parseDouble(place[0]) - lat;
            double dLng = (Double.parseDouble(place[1]) - lng) * Math.cos(Math.toRadians(lat));
            if (dLat * dLat + dLng * dLng < bestDist) {
                bestDist = dLat * dLat + dLng * dLng;
                best = place;
            }
        }
        JSONObject component = new JSONObject().put("country", best[2]).put("province", best[3])
                .put("city", best[4]).put("district", best[5]).put("street", best[6])
                .put("street_number", best[7]);
        JSONObject result = new JSONObject()
                .put("location", new JSONObject().put("lat", lat).put("lng", lng))
                .put("formatted_address", best[3] + (best[3].equals(best[4]) ? "" : best[4]) + best[5] + best[6] + best[7])
                .put("addressComponent", component);
        return new JSONObject().put("status", 0).put("result", result).toString();
    }

    private static String param(String params, String name) throws IOException {
        for (String pair : params.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
