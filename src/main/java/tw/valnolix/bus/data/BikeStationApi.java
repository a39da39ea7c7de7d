/*
 * Fetches live route data from a JSON server whose base address comes from the "routeServerUrl"
 * preference. read joins the base with a relative path and downloads the whole body. readJson
 * parses that body as a UTF-8 JSON object. The public calls build model objects from fixed keys
 * through the shared toStop and toEntries converters. Any exception in a call, whether from the
 * network, an error status or a missing key, is caught and printed. The call then gives its
 * failure value: null, or -1 for the version query.
 */
package tw.valnolix.bus.data;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import tw.valnolix.bus.model.BikeStation;
import tw.valnolix.bus.model.Path;
import tw.valnolix.bus.model.PathGroup;
import tw.valnolix.bus.model.Route;
import tw.valnolix.bus.model.StopArrival;
import tw.valnolix.bus.model.StopEntry;

/**
 * Client of the route server (base URL from the "routeServerUrl" setting): a route's stops with
 * estimates and buses, a highway route's paths, the bike stations of a city and the latest route
 * database. Each call returns null when the server cannot be reached or answers wrongly.
 */
public class BikeStationApi {
    /**
     * The context is used only to read the default shared preferences for the base address.
     */
    Context context;
    int region;

    public BikeStationApi(Context context, int region) {
        this.context = context;
        this.region = region;
    }

    /**
     * Reads the full response body into memory and throws on any connection or read failure; the
     * public methods catch those failures.
     */
    byte[] read(String path) throws Exception {
        // The path is appended as-is, so a configured base must end with a slash. For example, a
        // base ending in "api/" plus "dbversion.php" gives ".../api/dbversion.php".
        String base = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("routeServerUrl", "http://api.routes.example/api/");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        // Connecting and reading each wait at most 15 seconds before throwing.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        // InputStream.read returns -1 at end of stream, which ends the loop.
        while ((length = in.read(buffer)) > 0)
            out.write(buffer, 0, length);
        in.close();
        return out.toByteArray();
    }

    JSONObject readJson(String path) throws Exception {
        // The body is decoded as UTF-8 and must be a single JSON object, not an array.
        return new JSONObject(new String(read(path), "UTF-8"));
    }

    /**
     * The route's stops of both directions with their estimates, and its buses in entries.
     */
    public Route query(Route route) {
        try {
            // A routeId other than -1 is sent as a number; otherwise the code is sent. For
            // example, region 1 with id 307 gives "route.php?region=1&routeId=307", and id -1 with
            // code "A12" gives "...&routeId=A12".
            JSONObject json = readJson("route.php?region=" + region + "&routeId="
                    + (route.routeId != -1 ? Integer.toString(route.routeId) : route.routeCode));
            // The result is a new Route: identity and terminals are copied from the argument, and
            // only the direction, stops and buses come from the server.
            Route result = new Route();
            result.region = route.region;
            result.routeId = route.routeId;
            result.routeCode = route.routeCode;
            result.name = route.name;
            result.forwardTerminal = route.forwardTerminal;
            result.backTerminal = route.backTerminal;
            result.forwardDirection = json.getInt("forwardDirection");
            JSONArray stops = json.getJSONArray("stops");
            // A single stop with a missing key throws, which makes the whole query return null.
            for (int i = 0; i < stops.length(); i++)
                result.addStop(toStop(stops.getJSONObject(i)));
            result.entries = toEntries(json.getJSONArray("buses"));
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The current estimates (stopArrivals) and buses (entries) of the route.
     */
    public Route update(Route route) {
        // Makes the same full request as query, so each update refetches every stop and bus.
        return query(route);
    }

    /**
     * The paths of a highway route, each with its stops, estimates and buses.
     */
    public PathGroup queryPathGroup(Route route) {
        try {
            // Sends only routeId, with no fallback to routeCode, so a route with id -1 asks for id
            // -1.
            JSONObject json = readJson("pathgroup.php?id=" + route.routeId);
            PathGroup group = new PathGroup();
            group.id = json.getInt("id");
            JSONArray paths = json.getJSONArray("paths");
            for (int i = 0; i < paths.length(); i++) {
                JSONObject p = paths.getJSONObject(i);
                Path path = new Path();
                path.name = p.getString("name");
                JSONArray stops = p.getJSONArray("stops");
                for (int j = 0; j < stops.length(); j++)
                    path.stopArrivals.add(toStop(stops.getJSONObject(j)));
                // Each path gets its own bus list from its own "buses" array; the buses are not
                // merged across paths.
                path.stopEntries = toEntries(p.getJSONArray("buses"));
                group.paths.add(path);
            }
            return group;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public BikeStation[] fetchStations(int city) {
        try {
            JSONArray array = readJson("bikes.php?city=" + city).getJSONArray("stations");
            // The array is sized to the station count. Any malformed station makes the whole
            // result null instead of a partly filled array.
            BikeStation[] stations = new BikeStation[array.length()];
            for (int i = 0; i < stations.length; i++) {
                JSONObject s = array.getJSONObject(i);
                stations[i] = new BikeStation();
                stations[i].name = s.getString("name");
                stations[i].latitude = s.getDouble("lat");
                stations[i].longitude = s.getDouble("lon");
                stations[i].bikes = s.getInt("bikes");
                stations[i].docks = s.getInt("docks");
            }
            return stations;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The latest route database version on the server, or -1.
     */
    public int latestRouteDatabase() {
        try {
            // Returns -1 on failure, so callers must treat -1 as unknown rather than as a version.
            return readJson("dbversion.php").getInt("version");
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public byte[] routeDatabase() {
        try {
            // Returns the raw body bytes with no JSON parsing; null means the download failed.
            return read("routedb.php");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads a single stop. Every key except "stopKey" is required, and a missing one throws, which
     * fails the calling query.
     */
    StopArrival toStop(JSONObject s) throws Exception {
        StopArrival stop = new StopArrival();
        stop.name = s.getString("name");
        stop.stopId = s.getInt("stopId");
        // stopKey is optional and is null when the key is absent.
        stop.stopKey = s.optString("stopKey", null);
        stop.seq = s.getInt("seq");
        stop.direction = s.getInt("direction");
        stop.latitude = s.getDouble("lat");
        stop.longitude = s.getDouble("lon");
        stop.estimate = s.getInt("estimate");
        stop.status = s.getInt("status");
        return stop;
    }

    /**
     * Converts bus objects to StopEntry. "estimate" and "status" go to arrivalTime and
     * arrivalStatus, and "stopSeq" gives the stop's position.
     */
    ArrayList<StopEntry> toEntries(JSONArray buses) throws Exception {
        ArrayList<StopEntry> entries = new ArrayList<>();
        for (int i = 0; i < buses.length(); i++) {
            JSONObject b = buses.getJSONObject(i);
            StopEntry entry = new StopEntry();
            entry.name = b.getString("name");
            entry.direction = b.getInt("direction");
            entry.stopId = b.getInt("stopId");
            entry.stopKey = b.optString("stopKey", null);
            entry.stopSeq = b.getInt("stopSeq");
            entry.latitude = b.getDouble("lat");
            entry.longitude = b.getDouble("lon");
            entry.arrivalTime = b.getInt("estimate");
            entry.arrivalStatus = b.getInt("status");
            entries.add(entry);
        }
        return entries;
    }
}
