/*
 * Robolectric tests of highway route 1610 in region 10. RouteQueryHW loads its stops, lets the
 * user pick a path and opens RouteMapHW through an intent. open polls until the loading dialog
 * closes. map builds RouteMapHW from the last started intent and clicks menu items between create
 * and start. drawn lists the bus titles and a sign for each stop marker.
 */
package tw.valnolix.bus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.valnolix.tratime.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.ServerRule;
import tw.valnolix.bus.model.Route;

@RunWith(RobolectricTestRunner.class)
public class RouteQueryHWTest {
    @ClassRule
    public static final ServerRule server = new ServerRule();

    static RouteQueryHW open() throws Exception {
        Route route = new Route();
        route.region = 10;
        route.routeId = 1610;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteQueryHW.class).putExtra("QUERY_ROUTE", route);
        RouteQueryHW a = Robolectric.buildActivity(RouteQueryHW.class, intent).setup().get();
        // Polls at most 250 times, each with a 20 ms real sleep and an idle of the main looper.
        for (int i = 0; i < 250 && a.loadingDialog.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a;
    }

    static RouteMapHW map(Activity a, int... menuBeforeMap) {
        ActivityController<RouteMapHW> controller = Robolectric.buildActivity(RouteMapHW.class, shadowOf(a).getNextStartedActivity()).create();
        for (int item : menuBeforeMap)
            shadowOf(controller.get()).clickMenuItem(item);
        RouteMapHW m = controller.start().postCreate(null).resume().visible().get();
        ShadowLooper.idleMainLooper();
        return m;
    }

    /** The path, the bus titles, then + or - per stop marker shown or hidden. */
    static String drawn(RouteMapHW m) {
        StringBuilder sb = new StringBuilder(((TextView) m.findViewById(R.id.txtDirection)).getText() + ": ");
        for (Marker marker : m.map.markers)
            sb.append(marker.title != null ? marker.title + " " : marker.visible ? "+" : "-");
        return sb.toString();
    }

    static void choosePath(Activity a, int path) {
        a.findViewById(R.id.btnChangePath).performClick();
        // The path dialog's item index picks the path, so 1 is the second path.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(path);
    }

    @Test
    public void showsTheChosenPathAndOpensTheMapOnATappedStop() throws Exception {
        RouteQueryHW a = open();
        ListView list = a.findViewById(R.id.listStops);
        assertEquals("臺北 → 高雄", ((TextView) a.findViewById(R.id.txtDirection)).getText());
        choosePath(a, 1);
        // The adapter builds row 1 afresh, so its estimate can be read without layout.
        assertEquals("約 22 分", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.estTime)).getText());

        // Tapping a stop after choosing path 1 opens the map on that path, centred on the stop at
        // zoom 16.
        shadowOf(list).performItemClick(2);
        RouteMapHW m = map(a);
        assertEquals("高雄 → 臺北: KKA-1602 KKA-1603 ++++", drawn(m));
        assertEquals(24.17, m.map.camera.target.latitude, 1e-9);
        assertEquals(16, m.map.camera.zoom, 0);
    }

    @Test
    public void mapDrawsThePathAndItsButtonAndMenuRedrawIt() throws Exception {
        RouteQueryHW a = open();
        a.findViewById(R.id.btnMap).performClick();
        // A menu choice made before the map is ready applies once it is.
        assertEquals("臺北 → 高雄: KKA-1601 ----", drawn(map(a, R.id.noStops)));
        a.findViewById(R.id.btnMap).performClick();
        RouteMapHW m = map(a);
        assertEquals("臺北 → 高雄: KKA-1601 ++++", drawn(m));
        // The path's polyline has four points, and the camera uses 30 pixels of padding.
        assertEquals(4, m.map.polylines.get(0).points.size());
        assertEquals(30, m.map.camera.padding);
        choosePath(m, 1);
        assertEquals("高雄 → 臺北: KKA-1602 KKA-1603 ++++", drawn(m));
        shadowOf(m).clickMenuItem(R.id.noStops);
        assertEquals("高雄 → 臺北: KKA-1602 KKA-1603 ----", drawn(m));
        // Car ids give the bus markers a drawn bitmap. Hiding cars leaves no titled marker.
        shadowOf(m).clickMenuItem(R.id.showCarIds);
        assertTrue(m.map.markers.get(0).icon.bitmap != null);
        shadowOf(m).clickMenuItem(R.id.noCars);
        assertEquals("高雄 → 臺北: ----", drawn(m));
    }
}
