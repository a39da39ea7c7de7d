/*
 * Drives the Taichung fare screen under Robolectric. open walks from BusUnit to RouteList to
 * TaichungPrice by building each activity from the intent the previous one started. select changes
 * a spinner and pumps the main looper until the progress dialog closes, while items and events
 * flatten adapters and tracker hits into strings for comparison. The first test checks route
 * filtering, stop loading, fare rows and analytics events, including loads whose results must be
 * dropped; the second overrides server data so fetches fail and checks the error toasts.
 */
package tw.valnolix.bus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valnolix.tratime.R;
import com.valnolix.tratime.activity.BusUnit;
import com.valnolix.tratime.activity.MyApplication;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class TaichungPriceTest {
    /**
     * One server serves every test in this class, so a data override made by a test must be reset,
     * as the second test does in finally, or it leaks into later tests.
     */
    @ClassRule
    public static final ServerRule server = new ServerRule();

    /** BusUnit (which copies the route database), Taichung's route list, its fare menu entry. */
    static TaichungPrice open() {
        Time time = new Time();
        time.setToNow();
        // commit writes synchronously, so the value is in place before BusUnit is set up on the
        // next line.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("checkDayB", time.yearDay + 3).commit();
        BusUnit bus = Robolectric.buildActivity(BusUnit.class).setup().get();
        bus.findViewById(R.id.btnTaichung).performClick();
        // getNextStartedActivity hands over the intent the button click started, so RouteList is
        // built with the same extras it would get on a device.
        RouteList list = Robolectric.buildActivity(RouteList.class, shadowOf(bus).getNextStartedActivity()).setup().get();
        shadowOf(list).clickMenuItem(R.id.btnTCPriceQuery);
        return Robolectric.buildActivity(TaichungPrice.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /**
     * After the selection, idling runs the posted listener; the loop then polls up to 200 times at
     * 20 ms (about 4 s), idling each round so results posted back to the main thread are handled,
     * and the final assert fails a load that never finishes.
     */
    static void select(TaichungPrice a, int spinner, int position) throws Exception {
        // setSelection(int) would also call the listener directly under Robolectric
        ((Spinner) a.findViewById(spinner)).setSelection(position, false);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 200 && a.progressDialog.isShowing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(a.progressDialog.isShowing());
    }

    /**
     * List.toString gives the "[a, b]" form the assertions compare; an empty adapter gives "[]".
     */
    static String items(Adapter adapter) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            items.add(adapter.getItem(i));
        return items.toString();
    }

    /**
     * Keeps only hits whose &t is "event" and joins action and label as "action:label;" in hit
     * order, so assertions check the order of events too.
     */
    static String events() {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> hit : ((MyApplication) RuntimeEnvironment.getApplication()).getTracker().hits)
            if ("event".equals(hit.get("&t")))
                sb.append(hit.get("&ea")).append(':').append(hit.get("&el")).append(';');
        return sb.toString();
    }

    @Test
    public void routeThenStopListsTheFaresToEveryOtherStop() throws Exception {
        TaichungPrice a = open();
        Spinner stops = (Spinner) a.findViewById(R.id.stopSpinner);
        // Position 0 is the prompt entry, so real routes start at position 1.
        assertEquals("[請選擇乘車路線, 5 臺中車站-僑光科技大學, 12 明德高中-舊社公園, 300 臺中車站-靜宜大學, 301 臺中車站-東海大學]",
                items(a.routeSpinner.getAdapter()));
        assertFalse(stops.isEnabled());
        // Group position 3 narrows the routes to 300 and 301.
        select(a, R.id.routeGroupSpinner, 3);
        assertEquals("[請選擇乘車路線, 300 臺中車站-靜宜大學, 301 臺中車站-東海大學]", items(a.routeSpinner.getAdapter()));

        // A route picked while another's stops still load gets only its own stops.
        a.routeSpinner.setSelection(2, false);
        ShadowLooper.idleMainLooper();
        select(a, R.id.routeSpinner, 1);
        // The sleep and idle give a late 301 result time to arrive, so the next assertions would
        // catch it replacing 300's stops.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(stops.isEnabled());
        assertEquals("[請選擇上車站牌, 臺中車站, 國立自然科學博物館, 臺中市政府, 秋紅谷, 靜宜大學]", items(stops.getAdapter()));
        // Position 3 is 臺中市政府; the fare rows then list the other four stops, without the one
        // chosen.
        select(a, R.id.stopSpinner, 3);
        ListView list = (ListView) a.findViewById(R.id.listPriceInfo);
        StringBuilder rows = new StringBuilder();
        // getView with a null convertView builds each row directly, so rows are read without the
        // ListView laying them out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.stopName)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.priceInfo)).getText()).append('\n');
        }
        assertEquals("臺中車站 投現：全20/半10　刷卡：免費\n國立自然科學博物館 投現：全20/半10　刷卡：免費\n"
                + "秋紅谷 投現：全20/半10　刷卡：免費\n靜宜大學 投現：全30/半15　刷卡：全4/半2\n", rows.toString());
        assertEquals("查詢路線:301;查詢路線:300;查詢站牌:300/臺中市政府;", events());

        // Fares still loading when the dialog is cancelled and the group changed are dropped.
        stops.setSelection(1);
        a.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ((Spinner) a.findViewById(R.id.routeGroupSpinner)).getOnItemSelectedListener().onItemSelected(null, null, 0, 0);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // 5 is the prompt plus the four routes, the full list again.
        assertEquals(5, a.routeSpinner.getAdapter().getCount());
        assertFalse(stops.isEnabled());
        // An empty fare list after the sleep shows the cancelled load's result was not applied.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void failedFetchesDismissTheProgressAndShowTheError() throws Exception {
        // With this override, the stop fetch for 301 and the fare fetch for 300 fail, as the
        // toasts and the 失敗 events show, while 300's stops still load.
        server.data("taichung.properties", "1300.stops=臺中車站,靜宜大學\n");
        try {
            TaichungPrice a = open();
            select(a, R.id.routeSpinner, 4);
            assertEquals("發生錯誤，無法取得站牌資訊\n請檢查網路狀態或稍後再試", ShadowToast.getTextOfLatestToast());
            select(a, R.id.routeSpinner, 3);
            select(a, R.id.stopSpinner, 1);
            assertEquals("發生錯誤，無法取得票價資訊\n請檢查網路狀態或稍後再試", ShadowToast.getTextOfLatestToast());
            assertEquals("查詢路線:301;查詢路線失敗:301;查詢路線:300;查詢站牌:300/臺中車站;查詢站牌失敗:300/臺中車站;", events());
        } finally {
            // null removes the override so later tests get the default data.
            server.data("taichung.properties", null);
        }
    }
}
