/**
 * Stand-in for the app's remote servers: the app update check (app.updates.example), the railway
 * fare page (www.railway.gov.tw), the Taichung fare pages (www.traffic.taichung.gov.tw) and the
 * route server (api.routes.example). HTTP on 127.0.0.1:80, HTTPS on 127.0.0.1:443 with the
 * committed keystore; answers by Host and path from the data files under /standin/ on the class
 * path (data(file, content) replaces one for a test).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInServer {
    private final Map<String, String> overrides = new ConcurrentHashMap<>();
    private HttpServer http;
    private HttpsServer https;

    public static StandInServer start() throws Exception {
        StandInServer s = new StandInServer();
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        s.http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        s.https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        s.https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        s.http.createContext("/", s::handle);
        s.https.createContext("/", s::handle);
        s.http.start();
        s.https.start();
        return s;
    }

    public void close() {
        http.stop(0);
        https.stop(0);
    }

    /** Replaces the data file's content until called again with null. */
    public StandInServer data(String file, String content) {
        if (content == null)
            overrides.remove(file);
        else
            overrides.put(file, content);
        return this;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/standin.p12")) {
            ks.load(in, password);
        }
        // SunJSSE by name: under Robolectric another provider may be registered first.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private String text(String file) throws IOException {
        String s = overrides.get(file);
        if (s != null)
            return s;
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/" + file)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private Properties properties(String file) throws IOException {
        Properties p = new Properties();
        p.load(new StringReader(text(file)));
        return p;
    }

    private void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host != null && host.indexOf(':') >= 0)
            host = host.substring(0, host.indexOf(':'));
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        Object body;
        try {
            body = answer(host + ex.getRequestURI().getPath(), q);
        } catch (Exception e) {
            e.printStackTrace();
            body = null;
        }
        byte[] bytes = body instanceof byte[] ? (byte[]) body
                : body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        // The request body, such as a posted form, is read and dropped, so nothing posted changes
        // the answer, which depends only on Host, path and query.
        ex.getRequestBody().readAllBytes();
        if (bytes == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "application/octet-stream"
                    : body instanceof JSONObject ? "application/json; charset=utf-8" : "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }

    /** The answer for host+path and the query: a String, a JSONObject, bytes, or null (404). */
    private Object answer(String where, Map<String, String> q) throws Exception {
        switch (where) {
            case "app.updates.example/app.php": {
                String version = properties("apps.properties").getProperty(q.get("app"));
                return version == null ? null : version + ",";
            }
            case "www.railway.gov.tw/tw/ticketprice_excel.aspx": {
                // __VIEWSTATE is fresh random bytes on every request, so it holds no page state,
                // and posting the form back returns just another such form.
                byte[] state = new byte[24];
                new SecureRandom().nextBytes(state);
                return "<html><body><form method=\"post\" action=\"ticketprice_excel.aspx\">"
                        + "<input type=\"hidden\" name=\"__VIEWSTATE\" value=\""
                        + Base64.getEncoder().encodeToString(state) + "\" /></form></body></html>";
            }
            case "www.traffic.taichung.gov.tw/bus_price/showBusprice.inc.asp": {
                String stops = properties("taichung.properties").getProperty(q.get("id") + ".stops");
                if (stops == null)
                    return null;
                StringBuilder sb = new StringBuilder("<select name=\"DEST\">");
                for (String stop : stops.split(","))
                    sb.append("<option>").append(stop).append("</option>");
                return sb.append("</select>").toString();
            }
            case "www.traffic.taichung.gov.tw/bus_price/index-js.asp": {
                // Parser=…,CODE: fares of each later stop to every earlier one, rows joined in order
                String parser = q.get("Parser");
                String code = parser.substring(parser.lastIndexOf(',') + 1);
                Properties p = properties("taichung.properties");
                String adult = p.getProperty(code + ".adult"), half = p.getProperty(code + ".half");
                if (adult == null || half == null)
                    return null;
                return "var CoinAdult = new Array(" + adult.replace(';', ',') + ");\n"
                        + "var CoinHalf = new Array(" + half.replace(';', ',') + ");\n";
            }
            case "api.routes.example/api/route.php": {
                JSONObject data = new JSONObject(text("routes.json")).optJSONObject(q.get("region") + "/" + q.get("routeId"));
                if (data == null || !data.has("directions"))
                    return null;
                JSONObject route = new JSONObject().put("region", Integer.parseInt(q.get("region")))
                        .put("name", data.getString("name")).put("forwardDirection", 0);
                JSONArray stops = new JSONArray(), buses = new JSONArray();
                JSONArray directions = data.getJSONArray("directions");
                for (int d = 0; d < directions.length(); d++)
                    addDirection(directions.getJSONObject(d), d, data.getInt("stopSeconds"), stops, buses);
                return route.put("stops", stops).put("buses", buses);
            }
            case "api.routes.example/api/pathgroup.php": {
                JSONObject data = new JSONObject(text("routes.json")).optJSONObject("10/" + q.get("id"));
                if (data == null || !data.has("paths"))
                    return null;
                JSONArray paths = new JSONArray();
                JSONArray dataPaths = data.getJSONArray("paths");
                for (int i = 0; i < dataPaths.length(); i++) {
                    JSONArray stops = new JSONArray(), buses = new JSONArray();
                    addDirection(dataPaths.getJSONObject(i), 0, data.getInt("stopSeconds"), stops, buses);
                    paths.put(new JSONObject().put("name", dataPaths.getJSONObject(i).getString("name"))
                            .put("stops", stops).put("buses", buses));
                }
                return new JSONObject().put("id", Integer.parseInt(q.get("id"))).put("paths", paths);
            }
            case "api.routes.example/api/routeInfo.php": {
                JSONObject data = new JSONObject(text("routes.json")).optJSONObject(q.get("region") + "/" + q.get("routeId"));
                if (data == null)
                    return null;
                JSONArray parts = data.has("paths") ? data.getJSONArray("paths") : data.getJSONArray("directions");
                StringBuilder sb = new StringBuilder("<html><body><h3>").append(data.getString("name")).append("</h3>");
                for (int i = 0; i < parts.length(); i++) {
                    JSONArray stops = parts.getJSONObject(i).getJSONArray("stops");
                    sb.append("<p>").append(stops.getJSONArray(0).getString(1)).append(" → ")
                            .append(stops.getJSONArray(stops.length() - 1).getString(1))
                            .append("（").append(stops.length()).append(" 站）</p>");
                }
                return sb.append("</body></html>").toString();
            }
            case "api.routes.example/api/bikes.php": {
                JSONArray data = new JSONObject(text("bikes.json")).optJSONArray(q.get("city"));
                if (data == null)
                    return null;
                JSONArray stations = new JSONArray();
                for (int i = 0; i < data.length(); i++) {
                    // [name, lat, lon, docks in all, bikes parked]
                    JSONArray s = data.getJSONArray(i);
                    stations.put(new JSONObject().put("name", s.getString(0)).put("lat", s.getDouble(1))
                            .put("lon", s.getDouble(2)).put("bikes", s.getInt(4)).put("docks", s.getInt(3) - s.getInt(4)));
                }
                return new JSONObject().put("stations", stations);
            }
            case "api.routes.example/api/dbversion.php":
                // A missing version property makes parseInt throw; handle catches that and answers
                // 404.
                return new JSONObject().put("version", Integer.parseInt(properties("routedb.properties").getProperty("version")));
            case "api.routes.example/api/routedb.php": {
                File file = new File(properties("routedb.properties").getProperty("file"));
                return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            }
        }
        return null;
    }

    /**
     * One direction (or path) of data {"stops": [[id, name, lat, lon, key?], …], "buses": [[id,
     * position, reported direction?], …]}, a bus's position counting stops from 0 (1.5: halfway
     * between the second and third stop). A stop's estimate is the time the nearest bus before it
     * needs at stopSeconds per stop; with no bus before it, estimate -1 and status 1 (not departed).
     * A bus heading to a stop with a key names that stop by key alone (stopId 0).
     */
    private static void addDirection(JSONObject data, int direction, int stopSeconds, JSONArray outStops, JSONArray outBuses) throws Exception {
        JSONArray stops = data.getJSONArray("stops");
        JSONArray buses = data.optJSONArray("buses");
        if (buses == null)
            buses = new JSONArray();
        for (int i = 0; i < stops.length(); i++) {
            JSONArray s = stops.getJSONArray(i);
            double nearest = -1;
            for (int b = 0; b < buses.length(); b++) {
                // Example with stopSeconds 60 and buses at 1.5 and 3: stop 2 takes 1.5 as nearest
                // and gets estimate round(0.5 × 60) = 30, stop 3 gets 0, and stops 0 and 1 have no
                // bus at or before them, so they get -1 with status 1.
                double at = buses.getJSONArray(b).getDouble(1);
                if (at <= i && at > nearest)
                    nearest = at;
            }
            outStops.put(new JSONObject().put("direction", direction).put("seq", i + 1).put("stopId", s.getInt(0))
                    .put("name", s.getString(1)).put("lat", s.getDouble(2)).put("lon", s.getDouble(3))
                    .put("stopKey", s.optString(4, null))
                    .put("estimate", nearest < 0 ? -1 : (int) Math.round((i - nearest) * stopSeconds))
                    .put("status", nearest < 0 ? 1 : 0));
        }
        for (int b = 0; b < buses.length(); b++) {
            JSONArray bus = buses.getJSONArray(b);
            double at = bus.getDouble(1);
            // A bus at 1.5 sits between stops 1 and 2 with f 0.5, so its lat/lon is their
            // midpoint, its stopSeq is 3 and its estimate is round(0.5 × stopSeconds); a whole
            // position such as 3 makes from and to the same stop, with estimate 0.
            JSONArray from = stops.getJSONArray((int) Math.floor(at));
            JSONArray to = stops.getJSONArray((int) Math.ceil(at));
            double f = at - Math.floor(at);
            outBuses.put(new JSONObject().put("name", bus.getString(0)).put("direction", bus.optInt(2, direction))
                    .put("stopId", to.isNull(4) ? to.getInt(0) : 0).put("stopKey", to.optString(4, null)).put("stopSeq", (int) Math.ceil(at) + 1)
                    .put("lat", from.getDouble(2) + (to.getDouble(2) - from.getDouble(2)) * f)
                    .put("lon", from.getDouble(3) + (to.getDouble(3) - from.getDouble(3)) * f)
                    .put("estimate", (int) Math.round((Math.ceil(at) - at) * stopSeconds)).put("status", 0));
        }
    }
}
