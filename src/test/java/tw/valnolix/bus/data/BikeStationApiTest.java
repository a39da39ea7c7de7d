/*
 * Tests BikeStationApi against JSON served by ServerRule. route builds a routes.json holding one
 * route under "5/7", with three forward stops, two back stops and one bus at a fractional
 * position. The tests check how query, update and fetchStations turn that JSON into Route,
 * StopArrival, StopEntry and BikeStation values, and when they give null. restoreData clears both
 * overrides after each test.
 */
package tw.valnolix.bus.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ServerRule;
import tw.valnolix.bus.model.BikeStation;
import tw.valnolix.bus.model.Route;
import tw.valnolix.bus.model.StopArrival;
import tw.valnolix.bus.model.StopEntry;

@RunWith(RobolectricTestRunner.class)
public class BikeStationApiTest {
    @ClassRule
    public static final ServerRule server = new ServerRule();

    @After
    public void restoreData() {
        server.data("routes.json", null).data("bikes.json", null);
    }

    private final BikeStationApi api = new BikeStationApi(RuntimeEnvironment.getApplication(), 5);

    /**
     * busAt is a position along the forward stop list, so 0.5 sits halfway between A and B and 1.5
     * halfway between B and C.
     */
    private static String route(double busAt) {
        return "{\"5/7\": {\"name\": \"7\", \"stopSeconds\": 100, \"directions\": ["
                + "{\"stops\": [[71, \"A\", 24.0, 120.0], [72, \"B\", 24.2, 120.2], [73, \"C\", 24.4, 120.4]], \"buses\": [[\"BUS-1\", " + busAt + "]]},"
                + "{\"stops\": [[73, \"C\", 24.4, 120.4], [71, \"A\", 24.0, 120.0]]}]}}";
    }

    @Test
    public void queryAndUpdateReadStopsEstimatesAndBuses() {
        Route route = new Route();
        route.region = 5;
        route.routeId = 7;
        route.name = "7";
        server.data("routes.json", route(0.5));
        Route loaded = api.query(route);
        assertEquals(3, loaded.forwardStops.size());
        assertEquals(2, loaded.backStops.size());
        StopArrival b = loaded.findStop(true, 72);
        assertEquals("B", b.name);
        assertEquals(24.2, b.latitude, 1e-9);
        // With stopSeconds 100, B is 0.5 stops ahead of a bus at 0.5, giving 0.5 × 100 = 50
        // seconds.
        assertEquals(50, b.estimate);
        assertEquals(1, loaded.forwardStops.get(0).status);
        StopEntry bus = loaded.entries.get(0);
        assertEquals("BUS-1", bus.name);
        assertEquals(72, bus.stopId);
        // stopSeq is 2, B's 1-based place in the forward list.
        assertEquals(2, bus.stopSeq);
        // Halfway between A at 24.0 and B at 24.2 gives 24.1.
        assertEquals(24.1, bus.latitude, 1e-9);

        server.data("routes.json", route(1.5));
        Route updated = api.update(route);
        // At 1.5 the bus is again half a stop short, now of C, so C's estimate is 50 as well.
        assertEquals(50, updated.findStop(true, 73).estimate);
        assertEquals(73, updated.entries.get(0).stopId);

        route.routeId = 8;
        // Route 8 has no "5/8" entry in the JSON, so query gives null.
        assertNull(api.query(route));
    }

    @Test
    public void fetchStationsReadsBikesAndFreeDocksOrGivesNull() {
        server.data("bikes.json", "{\"5\": [[\"S\", 24.1, 120.6, 10, 4]]}");
        BikeStation station = api.fetchStations(5)[0];
        assertEquals("S", station.name);
        assertEquals(4, station.bikes);
        // docks is 10 − 4 = 6, the capacity minus the bikes present.
        assertEquals(6, station.docks);
        assertNull(api.fetchStations(8));

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("routeServerUrl", "http://api.routes.example/none/").commit();
        assertNull(api.fetchStations(5));
    }
}
