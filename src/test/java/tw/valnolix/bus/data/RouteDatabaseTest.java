/*
 * Tests RouteDatabase and FavoriteStore against a copy of the raw twbus database, written to the
 * activity's database path before each test. The tests check that search text containing quotes
 * and SQL fragments still matches only within the given region, and that pinned routes come first.
 * They also check that the pin button in RouteListAdapter saves and removes "region,key" entries,
 * that stops and Taichung fare routes are read, and that an unreadable file gives null.
 */
package tw.valnolix.bus.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.valnolix.tratime.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.valnolix.bus.adapter.RouteListAdapter;
import tw.valnolix.bus.model.Route;

@RunWith(RobolectricTestRunner.class)
public class RouteDatabaseTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private File file;

    @Before
    public void copyDatabase() throws Exception {
        // mkdirs is needed because the databases folder may not exist yet; REPLACE_EXISTING
        // restores the file before each test, including after the test that overwrites it with
        // text.
        file = activity.getDatabasePath("twbus.db");
        file.getParentFile().mkdirs();
        try (InputStream in = activity.getResources().openRawResource(R.raw.twbus)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Marking pinned routes with * lets one list comparison check both the order and the pin
     * flags.
     */
    private static List<String> names(List<Route> routes) {
        List<String> names = new ArrayList<>();
        for (Route r : routes)
            names.add(r.name + (r.sticked ? "*" : ""));
        return names;
    }

    @Test
    public void splicedFragmentsStayInTheRegionWithPinnedRoutesFirst() {
        // Pins are saved as "region,key|" pairs; only the region 1 and region 8 pins can affect
        // the queries below.
        FavoriteStore.save(activity, "1,1011|8,8008|");
        RouteDatabase db = new RouteDatabase(activity);
        // The search text closes the quote and adds an OR clause, yet only region 1 routes come
        // back, the pinned 市民小巴1 first.
        assertEquals(Arrays.asList("市民小巴1*", "小1"), names(db.getRoutes(1, "小%' OR name LIKE '市民小巴")));
        assertEquals(Arrays.asList("50五福幹線*"), names(db.getRoutes(8, "%幹線%' OR od LIKE '%幹線")));
        assertEquals(Arrays.asList("300", "301", "台灣大道專用道接駁"),
                names(db.getRoutes(5, "%專用道%' OR name <> '30' AND name LIKE'30%")));
        assertEquals(Arrays.asList("貓空左線"), names(db.getRoutes(1, "%' AND searchKey LIKE '%O")));
        List<String> all = names(db.getRoutes(1, null));
        // A null search gives all 16 region 1 routes, still led by the pinned one.
        assertEquals(16, all.size());
        assertEquals("市民小巴1*", all.get(0));
        db.close();
    }

    @Test
    public void pinButtonSavesTheKeyAndTheRouteListsFirstNextTime() {
        ArrayList<Route> routes = new RouteDatabase(activity).getRoutes(0, null);
        RouteListAdapter adapter = new RouteListAdapter(activity, routes, 0);
        FrameLayout parent = new FrameLayout(activity);
        adapter.getView(routes.size() - 1, null, parent).findViewById(R.id.btnStick).performClick();
        adapter.getView(0, null, parent).findViewById(R.id.btnStick).performClick();
        // Pinning the last and first rows saves two region 0 keys.
        assertEquals(new java.util.HashSet<>(Arrays.asList("0,ILA-G1", "0,1")), FavoriteStore.load(activity));
        // A new RouteDatabase reads the saved pins, so both pinned routes now come before the
        // unpinned 103.
        assertEquals(Arrays.asList("101*", "綠1*", "103"), names(new RouteDatabase(activity).getRoutes(0, null)).subList(0, 3));

        // The adapter still holds the old order, so position 0 is the same route as before and a
        // second click removes its key.
        adapter.getView(0, null, parent).findViewById(R.id.btnStick).performClick();
        assertEquals(Collections.singleton("0,ILA-G1"), FavoriteStore.load(activity));
    }

    @Test
    public void stopsAndTaichungFareRoutesComeFromTheDatabase() {
        RouteDatabase db = new RouteDatabase(activity);
        Route route = db.findRoute(5, 5004);
        assertTrue(db.hasStops(route));
        assertEquals("靜宜大學", route.forwardStops.get(3).name);
        assertEquals("臺中車站", route.backStops.get(3).name);
        // Route 5004 has stop rows and 5001 has none.
        assertFalse(db.hasStops(db.findRoute(5, 5001)));
        assertEquals("300 臺中車站-靜宜大學", db.getRouteList().get(2).get("RouteName"));
        // Each getRouteList entry is a map; route 300's PriceCode is 1300.
        assertEquals("1300", db.getRouteList().get(2).get("PriceCode"));
        db.close();
    }

    @Test
    public void unreadableDatabaseGivesNull() throws Exception {
        // Overwriting the file with plain text makes the queries below give null instead of
        // throwing.
        Files.write(file.toPath(), "not a database".getBytes());
        RouteDatabase db = new RouteDatabase(activity);
        assertNull(db.getRoutes(1, null));
        assertNull(db.getRouteList());
        assertNull(db.findRoute(5, 5004));
        db.close();
    }
}
