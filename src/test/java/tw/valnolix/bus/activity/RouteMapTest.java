/*
 * Robolectric tests of RouteMap, using Taichung route 300 as queried through BikeStationApi from
 * the ServerRule server. open can pass a stop of the back direction. It runs a callback between
 * create and start so that choices made before the map is ready can be checked. shown encodes the
 * direction text, the visibility of the two polylines and the visibility of each marker as one
 * string.
 */
package tw.valnolix.bus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.valnolix.tratime.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Consumer;

import standin.ServerRule;
import tw.valnolix.bus.data.BikeStationApi;
import tw.valnolix.bus.model.Route;

@RunWith(RobolectricTestRunner.class)
public class RouteMapTest {
    @ClassRule
    public static final ServerRule server = new ServerRule();

    /** Route 300 of region 5 as RouteQuery passes it on (its third bus with no position). */
    static RouteMap open(boolean withStop, Consumer<RouteMap> beforeMap) {
        Route route = new Route();
        route.region = 5;
        route.routeId = 5004;
        route.forwardTerminal = "靜宜大學";
        route.backTerminal = "臺中車站";
        route = new BikeStationApi(RuntimeEnvironment.getApplication(), 5).query(route);
        route.entries.get(2).latitude = 0;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteMap.class).putExtra("ROUTE", route);
        // With a stop, the second back stop is passed as "STOP".
        ActivityController<RouteMap> controller = Robolectric.buildActivity(RouteMap.class, withStop ? intent.putExtra("STOP", route.backStops.get(1)) : intent).create();
        beforeMap.accept(controller.get());
        // The lifecycle is driven step by step so beforeMap runs before the map exists.
        RouteMap a = controller.start().postCreate(null).resume().visible().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** The direction, whether each line shows, then each marker: the three buses first, then the stops. */
    static String shown(RouteMap a) {
        StringBuilder sb = new StringBuilder(((TextView) a.findViewById(R.id.txtDirection)).getText() + ":"
                + (a.map.polylines.get(0).visible ? 1 : 0) + (a.map.polylines.get(1).visible ? 1 : 0) + ":");
        for (Marker m : a.map.markers)
            sb.append(m.visible ? '1' : '0');
        return sb.toString();
    }

    @Test
    public void drawsStopsLinesAndBusesOfTheChosenDirection() {
        RouteMap a = open(false, m -> {});
        GoogleMap map = a.map;
        assertEquals("將到站", map.markers.get(0).snippet);
        assertEquals("往 靜宜大學:10:10011110000", shown(a));
        // The camera fits the route's bounds with 30 pixels of padding.
        assertEquals(120.58, map.camera.bounds.southwest.longitude, 1e-9);
        assertEquals(30, map.camera.padding);
        // Clicking a stop marker is consumed, and clicking a bus marker is not.
        assertTrue(map.clickMarker(map.markers.get(3)));
        assertFalse(map.clickMarker(map.markers.get(0)));

        a.findViewById(R.id.btnBackward).performClick();
        assertEquals("往 臺中車站:01:01100001111", shown(a));

        // A menu choice and a direction tap made before the map is ready apply once it is.
        assertEquals("往 靜宜大學:10:10000000000", shown(open(false, m -> {
            shadowOf(m).clickMenuItem(R.id.noStops);
            m.findViewById(R.id.btnForward).performClick();
        })));
    }

    @Test
    public void givenStopPicksDirectionAndCameraAndMenuSwitchesModes() {
        RouteMap a = open(true, m -> {});
        GoogleMap map = a.map;
        // A given stop selects its direction and centres the camera on it at zoom 16.
        assertEquals(24.1617, map.camera.target.latitude, 1e-9);
        assertEquals(16, map.camera.zoom, 0);
        assertEquals(24.1372, map.markers.get(2).position.latitude, 1e-9);

        shadowOf(a).clickMenuItem(R.id.noStops);
        assertEquals("往 臺中車站:01:01100000000", shown(a));
        // Showing car ids swaps each bus icon for a drawn bitmap. Showing cars again restores the
        // bus_marker drawable.
        shadowOf(a).clickMenuItem(R.id.showCarIds);
        assertTrue(map.markers.get(1).icon.bitmap != null);
        shadowOf(a).clickMenuItem(R.id.noCars);
        assertEquals("往 臺中車站:01:00000000000", shown(a));
        shadowOf(a).clickMenuItem(R.id.showStops);
        shadowOf(a).clickMenuItem(R.id.showCars);
        assertEquals("往 臺中車站:01:01100001111", shown(a));
        assertEquals(R.drawable.bus_marker, map.markers.get(1).icon.resourceId);
    }
}
