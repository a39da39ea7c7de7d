/*
 * Tests the bus screen's route database: the first copy of the bundled raw resource into twbus.db,
 * the automatic refresh from the server when checkDayB calls for it, the menu-started check with
 * its three outcome toasts, and the region buttons. serve writes a temporary file and points the
 * server's routedb.properties at it together with a version, and resetServer clears that data
 * after each test. Downloads finish asynchronously, so await polls a condition while idling the
 * main looper. Each test opens the screen the way the main menu does.
 */
package com.valnolix.tratime.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.Time;

import com.valnolix.tratime.R;
import com.valnolix.tratime.TRATimeActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.ServerRule;
import tw.valnolix.bus.activity.RouteList;

@RunWith(RobolectricTestRunner.class)
public class BusUnitTest {
    @ClassRule
    public static final ServerRule server = new ServerRule();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private final File database = RuntimeEnvironment.getApplication().getDatabasePath("twbus.db");
    /**
     * today uses the framework Time's 0-based day of year, the same scale as the checkDayB values
     * asserted below.
     */
    private final int today = today();

    @After
    public void resetServer() {
        server.data("routedb.properties", null);
    }

    private static int today() {
        Time time = new Time();
        time.setToNow();
        return time.yearDay;
    }

    /** The bus screen as the main menu's bus entry opens it. */
    private static BusUnit fromMenu() {
        // Building the menu first gives the bus screen the intent exactly as the menu fills it.
        TRATimeActivity menu = Robolectric.buildActivity(TRATimeActivity.class).setup().get();
        menu.findViewById(R.id.btnBus).performClick();
        return Robolectric.buildActivity(BusUnit.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    /** The route server offers this version with these bytes as its database. */
    private static void serve(int version, String content) throws Exception {
        File file = File.createTempFile("routedb", ".db");
        file.deleteOnExit();
        Files.write(file.toPath(), content.getBytes());
        // The properties body has two lines, version and file path; deleteOnExit removes the file
        // when the JVM exits.
        server.data("routedb.properties", "version=" + version + "\nfile=" + file.getPath());
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Up to 200 rounds of 25 ms, about 5 s, then asserts the condition so a timeout fails the
        // test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private String stored() throws Exception {
        return new String(Files.readAllBytes(database.toPath()));
    }

    @Test
    public void firstRunCopiesTheBundledDatabaseAndRecordsItsVersion() throws Exception {
        // today + 3 is what a check made today stores, as the next test asserts, so no automatic
        // check is expected here.
        prefs.edit().putInt("checkDayB", today + 3).commit();
        fromMenu();
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.twbus)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(database.toPath()));
        }
        assertEquals(1, prefs.getInt("currentRouteDB", 0));
        // A later launch leaves an existing database file untouched, whatever its content.
        Files.write(database.toPath(), "kept".getBytes());
        fromMenu();
        assertEquals("kept", stored());
    }

    @Test
    public void everyThreeDaysTheServersNewerDatabaseReplacesTheCopy() throws Exception {
        serve(2, "routes 2");
        // With checkDayB at today + 10 the launch does run the automatic check and picks up
        // version 2.
        prefs.edit().putInt("checkDayB", today + 10).commit();
        fromMenu();
        await(() -> prefs.getInt("currentRouteDB", 0) == 2);
        assertEquals("routes 2", stored());
        assertEquals(today + 3, prefs.getInt("checkDayB", 0));
        // The automatic check shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        // checkDayB is now today + 3, so this launch does not fetch version 3; the 500 ms sleep
        // leaves room for a download to show up if one had started.
        serve(3, "routes 3");
        fromMenu();
        Thread.sleep(500);
        assertEquals(2, prefs.getInt("currentRouteDB", 0));
    }

    @Test
    public void menuCheckTellsTheOutcome() throws Exception {
        prefs.edit().putInt("checkDayB", today + 3).commit();
        BusUnit bus = fromMenu();
        serve(1, "routes 1");
        // The same version as the one stored gives the up-to-date toast without changing anything.
        shadowOf(bus).clickMenuItem(R.id.btnCheckUpdate);
        await(() -> "路線資料已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        serve(2, "routes 2");
        shadowOf(bus).clickMenuItem(R.id.btnCheckUpdate);
        await(() -> "路線資料已更新".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("routes 2", stored());
        assertEquals(2, prefs.getInt("currentRouteDB", 0));
        // A path that does not exist makes the update fail; the failure toast appears and version
        // 2 stays recorded.
        server.data("routedb.properties", "version=3\nfile=/missing");
        shadowOf(bus).clickMenuItem(R.id.btnCheckUpdate);
        await(() -> "無法更新路線資料，請確認網路連線或稍後再嘗試".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, prefs.getInt("currentRouteDB", 0));
    }

    @Test
    public void regionButtonsOpenTheirRegionWithTheInterstitialFlag() {
        prefs.edit().putInt("checkDayB", today + 3).commit();
        BusUnit bus = fromMenu();
        int[] buttons = {R.id.btnTaipei, R.id.btnTaoyuan, R.id.btnTaichung, R.id.btnTainan, R.id.btnKaohsiung, R.id.btnHighway, R.id.btnOtherRegion};
        // Parallel to buttons: for example, btnKaohsiung at index 4 expects REGION 8.
        int[] regions = {1, 3, 5, 7, 8, 10, 0};
        for (int i = 0; i < buttons.length; i++) {
            bus.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(bus).getNextStartedActivity();
            assertEquals(RouteList.class.getName(), intent.getComponent().getClassName());
            assertEquals(regions[i], intent.getIntExtra("REGION", -1));
            // The menu launch recorded today as InstallDay, so no interstitial is flagged.
            assertFalse(intent.getBooleanExtra("ShowInterstitial", true));
        }
        // Calendar's day of year starts at 1, so InstallDay 0 is never the install day, and the
        // interstitial flag is set.
        prefs.edit().putInt("InstallDay", 0).commit();
        bus.findViewById(R.id.btnHighway).performClick();
        assertTrue(shadowOf(bus).getNextStartedActivity().getBooleanExtra("ShowInterstitial", false));
    }
}
