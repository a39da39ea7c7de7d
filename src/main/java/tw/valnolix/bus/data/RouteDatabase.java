/*
 * Read-only SQLite access to the route database file named by CitySettings. The file is opened
 * once in the constructor. If opening fails, db stays null and the null-checked queries return
 * null. Route rows are built by readRoute, which depends on one fixed column order. Callers must
 * call close when finished.
 */
package tw.valnolix.bus.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import tw.valnolix.bus.model.Route;
import tw.valnolix.bus.model.StopArrival;

/**
 * The route database BusUnit copies from R.raw.twbus: routes per region, stops of some routes
 * and the Taichung fare routes. Every query gives null when the database cannot be read.
 */
public class RouteDatabase {
    Context context;
    SQLiteDatabase db;

    public RouteDatabase(Context context) {
        this.context = context;
        try {
            // The file name is the setting plus ".db", resolved under the app's database
            // directory, and opened read-only.
            db = SQLiteDatabase.openDatabase(context.getDatabasePath(CitySettings.getDatabaseName(context) + ".db").getPath(),
                    null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes of the region whose name matches the fragment, pinned routes first and marked. The
     * fragment is spliced into name LIKE '…%' as it is: RouteList's fragments close and reopen the
     * quotes to add conditions. A null fragment lists the whole region.
     */
    public ArrayList<Route> getRoutes(int region, String fragment) {
        // A database that failed to open gives null here instead of an empty list.
        if (db == null)
            return null;
        HashSet<String> pinned = FavoriteStore.load(context);
        ArrayList<Route> routes = new ArrayList<>();
        int pinnedCount = 0;
        Cursor c = null;
        try {
            // Region is bound as a parameter, while the fragment is spliced into the text as a
            // prefix match. For example, "30" matches "30", "300" and "307".
            c = db.rawQuery("SELECT region, routeId, routeCode, name, departure, destination, od, city FROM routes"
                    + " WHERE region = ? AND (name LIKE '" + (fragment != null ? fragment : "") + "%') ORDER BY rowid",
                    new String[]{ Integer.toString(region) });
            while (c.moveToNext()) {
                Route r = readRoute(c);
                // The key follows FavoriteStore's format. It is "region,code" when routeId is -1
                // and a code exists, and "region,id" otherwise; for example, region 1 with id 307
                // gives "1,307".
                r.sticked = pinned.contains(r.routeId == -1 && r.routeCode != null ? r.region + "," + r.routeCode : r.region + "," + r.routeId);
                // Pinned rows are inserted at a growing front index, so they keep rowid order
                // ahead of the others. For example, rows A, B (pinned) and C (pinned) come out as
                // B, C, A.
                if (r.sticked)
                    routes.add(pinnedCount++, r);
                else
                    routes.add(r);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null)
                c.close();
        }
        return routes;
    }

    /**
     * The route with its stops (direction 0 forward), or null.
     */
    public Route findRoute(int region, int routeId) {
        if (db == null)
            return null;
        String[] args = { Integer.toString(region), Integer.toString(routeId) };
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT region, routeId, routeCode, name, departure, destination, od, city FROM routes"
                    + " WHERE region = ? AND routeId = ?", args);
            // No matching route gives null, and the finally block still closes the cursor.
            if (!c.moveToFirst())
                return null;
            Route route = readRoute(c);
            // The first cursor is closed before c is reused for the stops query, because finally
            // only closes the last one.
            c.close();
            // Ordering by direction and then seq feeds addStop all forward stops in sequence
            // before the other direction.
            c = db.rawQuery("SELECT stopId, seq, direction, name, latitude, longitude FROM stops"
                    + " WHERE region = ? AND routeId = ? ORDER BY direction, seq", args);
            while (c.moveToNext()) {
                StopArrival stop = new StopArrival();
                stop.stopId = c.getInt(0);
                stop.seq = c.getInt(1);
                stop.direction = c.getInt(2);
                stop.name = c.getString(3);
                stop.latitude = c.getDouble(4);
                stop.longitude = c.getDouble(5);
                route.addStop(stop);
            }
            return route;
        } catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Counts stop rows for the route's region and id; true means at least one stop is stored.
     */
    public boolean hasStops(Route route) {
        return DatabaseUtils.queryNumEntries(db, "stops", "region = ? AND routeId = ?",
                new String[]{ Integer.toString(route.region), Integer.toString(route.routeId) }) > 0;
    }

    /**
     * The Taichung fare routes, each with RouteName and PriceCode.
     */
    public ArrayList<HashMap<String, String>> getRouteList() {
        if (db == null)
            return null;
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        Cursor c = null;
        try {
            // Reads every fare row in table order; there are no parameters to bind.
            c = db.rawQuery("SELECT RouteName, PriceCode FROM tcprice ORDER BY rowid", null);
            while (c.moveToNext()) {
                HashMap<String, String> item = new HashMap<>();
                item.put("RouteName", c.getString(0));
                item.put("PriceCode", c.getString(1));
                list.add(item);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null)
                c.close();
        }
        return list;
    }

    public void close() {
        if (db != null)
            db.close();
    }

    /**
     * Column indexes follow the SELECT lists in getRoutes and findRoute. The departure column goes
     * to backTerminal and destination to forwardTerminal.
     */
    Route readRoute(Cursor c) {
        Route r = new Route();
        r.region = c.getInt(0);
        r.routeId = c.getInt(1);
        r.routeCode = c.getString(2);
        r.name = c.getString(3);
        r.backTerminal = c.getString(4);
        r.forwardTerminal = c.getString(5);
        r.odText = c.getString(6);
        r.city = c.getString(7);
        return r;
    }
}
