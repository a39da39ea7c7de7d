/*
 * Robolectric tests of RouteQuery against the ServerRule server. Before each test the route
 * database is copied from its raw resource and routes.json is set back to its default. open looks
 * up a route by region and name, starts the screen with it and waits for the loading dialog to
 * close. The tests read rows straight from the adapters and drive countdowns by advancing the main
 * looper's clock. They also check tracker hits, the map intent, the popup for a tapped stop, and
 * the rate prompt.
 */
package tw.valnolix.bus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnolix.tratime.R;
import com.valnolix.tratime.TRATimeActivity;
import com.valnolix.tratime.TRATimeActivityTest;
import com.valnolix.tratime.activity.MyApplication;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.ServerRule;
import tw.valnolix.bus.data.RouteDatabase;
import tw.valnolix.bus.model.Route;
import tw.valnolix.bus.model.StopArrival;

@RunWith(RobolectricTestRunner.class)
public class RouteQueryTest {
    @ClassRule
    public static final ServerRule server = new ServerRule();
    final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    /** The route database as BusUnit copies it on first start. */
    @Before
    public void copyDatabase() throws Exception {
        app.getDatabasePath("twbus.db").getParentFile().mkdirs();
        Files.copy(app.getResources().openRawResource(R.raw.twbus), app.getDatabasePath("twbus.db").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // null puts the server's default routes back, undoing any test that changed them.
        server.data("routes.json", null);
    }

    /**
     * Polls at most 500 times, each with a 20 ms real sleep and a main looper idle (about ten
     * seconds), then asserts the condition.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /** RouteQuery as the route list opens it for the route of that name, once loaded. */
    RouteQuery open(int region, String name) throws Exception {
        RouteDatabase db = new RouteDatabase(app);
        // Takes the first route matching the name and closes the database before the screen opens
        // its own.
        Intent intent = new Intent(app, RouteQuery.class).putExtra("QUERY_ROUTE", db.getRoutes(region, name).get(0));
        db.close();
        RouteQuery a = Robolectric.buildActivity(RouteQuery.class, intent).setup().get();
        waitFor(() -> !a.loadingDialog.isShowing());
        return a;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static View row(RouteQuery a, boolean forward, int position) {
        ListView list = forward ? a.forwardStopList : a.backStopList;
        // Builds a fresh row from the adapter, so rows not on screen can be read.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Advances the looper's clock, which runs every countdown and retry message that falls due.
     */
    static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    static String status(RouteQuery a) {
        return text(a.getWindow().getDecorView(), R.id.txtUpdate);
    }

    String hits() {
        return app.getTracker().hits.toString();
    }

    /**
     * A region 1 bus whose stop is missing from its reported direction goes to the other one. Region 0
     * takes its page titles from each direction's last stop; its info page goes by code.
     */
    @Test
    public void loadListsBothDirectionsWithEstimatesAndBuses() throws Exception {
        // A one-route override, keyed "1/1003", with two stops going forward and one going back.
        server.data("routes.json", "{'1/1003': {name: '', stopSeconds: 60, directions: [{stops: [[1, 'A', 0, 0], [2, 'B', 0, 0]], "
                + "buses: [['X', 0, 1]]}, {stops: [[2, 'C', 0, 0]]}]}}");
        RouteQuery a = open(1, "307");
        a.findViewById(R.id.chkShowProvider).performClick();
        assertEquals("即將進站", text(row(a, true, 1), R.id.estTime));
        assertEquals("尚未發車", text(row(a, false, 0), R.id.estTime));
        assertEquals("X", text(row(a, true, 0), R.id.carsIdView));
        assertTrue(hits().contains("{&t=screenview, &cd=台北路線查詢}") && hits().contains("&ea=查詢, &el=1,307"));

        server.data("routes.json", null);
        a = open(0, "綠1");
        assertEquals("往  羅東轉運站", a.viewPager.getAdapter().getPageTitle(0));
        assertEquals("往  宜蘭轉運站", a.viewPager.getAdapter().getPageTitle(1));
        // Region 0 hides the provider checkbox.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.chkShowProvider).getVisibility());
        shadowOf(a).clickMenuItem(R.id.routeInfo);
        WebView info = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0);
        // The info page URL carries the region and the route's code.
        assertEquals("http://api.routes.example/api/routeInfo.php?region=0&routeId=ILA-G1&theme=-1", shadowOf(info).getLastLoadedUrl());
    }

    /** The main menu's rate listener outlives a garbage collection and stores the answer. */
    @Test
    public void ratePromptAfterALoadStoresTheAnswer() throws Exception {
        // Sets up the rate library for a returning user with 20 launches. The main activity is
        // built, and a garbage collection runs before the route screen loads.
        TRATimeActivityTest.newRateLibrary();
        TRATimeActivityTest.returningUser();
        app.getSharedPreferences("android_rate_pref_file", 0).edit().putLong("android_rate_install_date", 1)
                .putInt("android_rate_launch_times", 20).commit();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        preferences.edit().putBoolean("ShouldPromptRate67", true).commit();
        Robolectric.buildActivity(TRATimeActivity.class).setup();
        System.gc();

        open(8, "紅27");
        // Fifteen seconds after the load, the rate dialog is up. Its positive button stores state
        // 1 and marks the app as rated.
        idle(15);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, preferences.getInt("AppRateState", 0));
        assertTrue(preferences.getBoolean("Rated", false));
    }

    /** Region 8 buses name their stop by key alone. */
    @Test
    public void countdownRefreshAndRetryUpdateEstimatesAndBuses() throws Exception {
        RouteQuery a = open(8, "紅27");
        a.findViewById(R.id.chkShowProvider).performClick();
        assertEquals("KHA-2701", text(row(a, true, 1), R.id.carsIdView));
        idle(5);
        // Five seconds after the load, the status reads 25 seconds, so a countdown runs 30
        // seconds.
        assertEquals("25秒後更新", status(a));

        // A body of "{}" makes the refresh fail, and the status then says it will retry in five
        // seconds.
        server.data("routes.json", "{}");
        shadowOf(a).clickMenuItem(R.id.Refresh);
        idle(1);
        waitFor(() -> status(a).equals("時間更新失敗，五秒後重試"));
        // Working data is set again before the retry, now with the bus at the third stop.
        server.data("routes.json", "{'8/8003': {name: '', stopSeconds: 120, directions: [{stops: [[80301, '', 0, 0, 'R27-01'], "
                + "[80302, '', 0, 0, 'R27-02'], [80303, '', 0, 0, 'R27-03']], buses: [['KHA-2701', 1.5]]}]}}");
        idle(3);
        assertEquals("3秒後更新", status(a));
        idle(3);
        waitFor(() -> status(a).equals("到站時間已更新"));
        assertEquals("即將進站", text(row(a, true, 2), R.id.estTime));
        assertEquals("KHA-2701", text(row(a, true, 2), R.id.carsIdView));
        // The bus id moves to row 2, and row 1 hides its id view.
        assertEquals(View.GONE, row(a, true, 1).findViewById(R.id.carsIdView).getVisibility());
        // The last tracker hit is the update event for this route.
        assertTrue(hits().endsWith("&ea=更新, &el=8,紅27, &cd=高雄路線查詢}]"));

        // Coming back before the next countdown keeps its one chain; a countdown due while away starts on return.
        a.onPause();
        a.onResume();
        assertEquals("到站時間已更新", status(a));
        a.onPause();
        idle(5);
        a.onResume();
        // A countdown that fell due while paused triggers an update as soon as the screen resumes.
        assertEquals("更新中", status(a));
    }

    @Test
    public void failedFirstLoadShowsErrorAndMapComesFromTheDatabase() throws Exception {
        // A body of "{}" makes the first load fail with an error dialog. The stop map is still
        // filled from the database with eight stops.
        server.data("routes.json", "{}");
        RouteQuery a = open(1, "307");
        assertEquals("發生錯誤", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alertTitle));
        shadowOf(a).clickMenuItem(R.id.busStopMap);
        assertEquals(8, ((Route) shadowOf(a).getNextStartedActivity().getSerializableExtra("ROUTE")).stopArrivals.size());

        // Route 1 has no stops in the database, so the map menu only shows a toast and starts
        // nothing.
        a = open(1, "1");
        shadowOf(a).clickMenuItem(R.id.busStopMap);
        assertEquals("無站牌資料，請重新整理", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** The popup offers only the map unless the mode is set. */
    @Test
    public void tappedStopOpensItsMapOrBecomesAFavorite() throws Exception {
        RouteQuery a = open(1, "307");
        // Without a mode set, tapping back row 2 gives a popup with one entry. That entry passes
        // the stop with direction 1 to the map.
        shadowOf(a.backStopList).performItemClick(2);
        ViewGroup entries = (ViewGroup) a.tabDialog.getContentView();
        assertEquals(1, entries.getChildCount());
        entries.getChildAt(0).performClick();
        StopArrival stop = (StopArrival) shadowOf(a).getNextStartedActivity().getSerializableExtra("STOP");
        assertEquals("捷運府中站,1", stop.name + "," + stop.direction);
        shadowOf(a).clickMenuItem(R.id.busStopMap);
        assertEquals(3, ((Route) shadowOf(a).getNextStartedActivity().getSerializableExtra("ROUTE")).entries.size());

        // With mode 1 the popup has more entries, and the third one saves the stop to
        // "FavoriteStops" as id, direction and name.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("mode", 1).commit();
        a = open(1, "307");
        shadowOf(a.forwardStopList).performItemClick(1);
        ((ViewGroup) a.tabDialog.getContentView()).getChildAt(2).performClick();
        assertEquals("10302,0,捷運府中站|", PreferenceManager.getDefaultSharedPreferences(app).getString("FavoriteStops", ""));
    }
}
