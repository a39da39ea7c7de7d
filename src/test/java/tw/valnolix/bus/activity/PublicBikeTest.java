/*
 * Robolectric tests of the PublicBike station map, using data from the ServerRule server. Native
 * graphics mode lets marker icons be compared as bitmaps. build stores the city, grants or denies
 * fine location, and can plant a last known GPS fix. open then delays the screen's handler
 * messages and waits until the progress dialog closes. The tests check markers, icon colours, the
 * camera target, the tips text, the order in which the map and the data arrive, and the toasts
 * shown on a refused permission or a failed fetch.
 */
package tw.valnolix.bus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.ui.IconGenerator;
import com.valnolix.tratime.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import standin.ServerRule;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublicBikeTest {
    /**
     * One server runs for the whole class. Tests that change its bikes.json put the default back
     * afterwards.
     */
    @ClassRule
    public static final ServerRule server = new ServerRule();

    static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    /** The screen for the city, with the permission granted or not and a last known location or none. */
    static ActivityController<PublicBike> build(int city, boolean granted, Location location) {
        // The screen reads the city from the "city" key of the default preferences.
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("city", city).commit();
        if (granted)
            shadowOf((Application) app).grantPermissions(FINE);
        else
            shadowOf((Application) app).denyPermissions(FINE);
        // With no location, nothing is planted, and the camera stays on the city's own centre.
        if (location != null)
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", location);
        return Robolectric.buildActivity(PublicBike.class);
    }

    /**
     * Polls at most 200 times. Each pass sleeps 20 ms of real time for the background fetch and
     * advances the main looper by 20 ms, which gives roughly four seconds before the final
     * assertion fails.
     */
    static void waitForStations(PublicBike a) throws Exception {
        for (int i = 0; i < 200 && a.progressDialog.isShowing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertFalse(a.progressDialog.isShowing());
    }

    /** Opens the screen for the city, with the permission granted or not, and waits for the stations. */
    static PublicBike open(int city, boolean granted, Location location) throws Exception {
        ActivityController<PublicBike> controller = build(city, granted, location);
        // As on a device, the stations arrive after the location client has connected.
        controller.get().handler = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                // Each message is pushed 100 ms later than asked.
                return super.sendMessageAtTime(message, uptimeMillis + 100);
            }
        };
        PublicBike a = controller.setup().get();
        waitForStations(a);
        return a;
    }

    static Location at(double lat, double lng) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    /**
     * Draws the expected icon with the same style and text and compares the pixels with the
     * marker's bitmap. This needs native graphics mode.
     */
    static boolean iconIs(PublicBike a, Marker marker, int style, String text) {
        IconGenerator generator = new IconGenerator(a);
        generator.setStyle(style);
        return marker.icon.bitmap.sameAs(generator.makeIcon(text));
    }

    static String tips(PublicBike a) {
        return ((TextView) a.findViewById(R.id.txtTips)).getText().toString();
    }

    @Test
    public void stationsOfTheCityShowAsRentOrReturnMarkersWithTips() throws Exception {
        PublicBike a = open(5, true, null);
        assertEquals(120.663040, a.map.camera.target.longitude, 1e-9);
        // Three stations give six markers, one rent and one return marker each. Indexes 0 to 2 in
        // each list are the same station.
        assertEquals(6, a.map.markers.size());
        assertEquals("秋紅谷", a.rentMarkers.get(1).getTitle());
        for (int i = 0; i < 3; i++) {
            assertTrue(a.rentMarkers.get(i).visible);
            assertFalse(a.returnMarkers.get(i).visible);
        }
        // 15 bikes / 25 docks, 2 / 28, 36 / 0
        assertTrue(iconIs(a, a.rentMarkers.get(0), IconGenerator.STYLE_GREEN, "15"));
        // Colour follows the count: 15 bikes gives green, 2 gives orange, and 0 free docks gives
        // red on the return marker.
        assertTrue(iconIs(a, a.rentMarkers.get(1), IconGenerator.STYLE_ORANGE, "2"));
        assertTrue(iconIs(a, a.returnMarkers.get(2), IconGenerator.STYLE_RED, "0"));
        // Shows that iconIs really compares styles and is not always true.
        assertFalse(iconIs(a, a.returnMarkers.get(2), IconGenerator.STYLE_GREEN, "0"));

        // The return button hides every rent marker and shows the return markers.
        a.findViewById(R.id.btnReturn).performClick();
        assertFalse(a.rentMarkers.get(0).visible);
        assertTrue(a.returnMarkers.get(0).visible);

        // Tapping a return marker fills the tips with the station name and both counts.
        a.map.clickMarker(a.returnMarkers.get(1));
        assertEquals("秋紅谷\n可借 2 輛，可還 28 位", tips(a));
    }

    @Test
    public void aNearLocationMovesTheCameraAndGivesDistances() throws Exception {
        // A last known fix near the stations moves the camera onto it, turns on the my-location
        // layer and adds a distance line to the tips.
        PublicBike a = open(5, true, at(24.1617, 120.6569));
        assertEquals(24.1617, a.map.camera.target.latitude, 1e-9);
        assertTrue(a.map.myLocationEnabled);
        a.map.clickMarker(a.rentMarkers.get(0));
        assertEquals("臺中市政府\n可借 15 輛，可還 25 位\n距離您約 1015 公尺", tips(a));

        // Taichung is more than 80 km from Kaohsiung's centre.
        a = open(8, true, at(24.1617, 120.6569));
        // City 8's centre stays the camera target because the fix is too far away.
        assertEquals(22.631386, a.map.camera.target.latitude, 1e-9);
    }

    /** As when the map fragment is slow: permission and stations come first, the map last. */
    @Test
    public void locationAndStationsBeforeTheMapWaitForIt() throws Exception {
        // This handler puts every message at the front of the queue at once, ignoring any delay.
        ActivityController<PublicBike> controller = build(5, true, at(24.1617, 120.6569));
        controller.get().handler = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                return sendMessageAtFrontOfQueue(message);
            }
        };
        // Only create runs here. The permission answer and half a second of real time for the
        // fetch come before start and resume bring up the map.
        PublicBike a = controller.create().get();
        a.onRequestPermissionsResult(0, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Thread.sleep(500);
        controller.start().resume();
        waitForStations(a);
        assertEquals(24.1617, a.map.camera.target.latitude, 1e-9);
        assertEquals(6, a.map.markers.size());
    }

    @Test
    public void refusedPermissionAndFailedFetchShowToasts() throws Exception {
        PublicBike a = open(1, false, null);
        // Without the permission, the screen asks for fine location.
        assertEquals(FINE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // A denial answer shows the settings toast.
        a.onRequestPermissionsResult(0, new String[]{FINE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("無法取得您的位置，請至設定開啟權限", ShadowToast.getTextOfLatestToast());

        // A body of "{}" makes the fetch fail. The finally block puts the default back even if
        // open throws.
        server.data("bikes.json", "{}");
        try {
            a = open(1, true, null);
        } finally {
            server.data("bikes.json", null);
        }
        // A failed fetch leaves the map without markers and shows the network error toast.
        assertTrue(a.map.markers.isEmpty());
        assertEquals("發生錯誤，請檢查網路連線，或稍後重試", ShadowToast.getTextOfLatestToast());
    }
}
