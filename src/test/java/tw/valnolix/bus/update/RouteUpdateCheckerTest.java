/*
 * Tests the route database update run from BusUnit. routedb.properties on the server gives a
 * version and a file path, and each test waits for the currentRouteDB preference to reach the
 * expected version. A newer version replaces twbus.db with the served file and shows no toast. The
 * menu check reports that the data is up to date, or reports a failure when the file is missing,
 * leaving the stored version unchanged.
 */
package tw.valnolix.bus.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valnolix.tratime.R;
import com.valnolix.tratime.activity.BusUnit;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class RouteUpdateCheckerTest {
    @ClassRule
    public static final ServerRule server = new ServerRule();

    @After
    public void restoreData() {
        server.data("routedb.properties", null);
    }

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Polls done up to 200 times, sleeping 50 ms (about 10 s) and idling the main looper each
     * round so posted results run; the final assert fails the test on timeout.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void busUnitDownloadsANewerDatabaseOverTheCopy() throws Exception {
        File served = File.createTempFile("routedb", ".db");
        Files.write(served.toPath(), "NEW ROUTES".getBytes());
        server.data("routedb.properties", "version=5\nfile=" + served.getPath());
        BusUnit activity = Robolectric.setupActivity(BusUnit.class);
        // The test waits for the version from the served properties, 5, before reading the file.
        waitFor(() -> prefs.getInt("currentRouteDB", 0) == 5);
        assertArrayEquals("NEW ROUTES".getBytes(), Files.readAllBytes(activity.getDatabasePath("twbus.db").toPath()));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void menuCheckSaysLatestOrFailed() throws Exception {
        BusUnit activity = Robolectric.setupActivity(BusUnit.class);
        // Without an override the version settles at 2, so the first menu check finds nothing
        // newer.
        waitFor(() -> prefs.getInt("currentRouteDB", 0) == 2);
        shadowOf(activity).clickMenuItem(R.id.btnCheckUpdate);
        waitFor(() -> "路線資料已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        // Version 3 is newer than 2 but its file is missing, so the download fails and the stored
        // version stays 2.
        server.data("routedb.properties", "version=3\nfile=missing");
        shadowOf(activity).clickMenuItem(R.id.btnCheckUpdate);
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("無法更新路線資料"));
        assertEquals(2, prefs.getInt("currentRouteDB", 0));
    }
}
