/*
 * Robolectric tests of RouteList, opened as BusUnit's region buttons open it. Each test presses
 * keyboard keys, items of the more dialog or city filter buttons. It then compares the window
 * title and the route names joined with commas. Other tests cover hiding the keyboard while
 * scrolling, pinned routes kept under "StickedRoutes", which screen a tapped route opens, the
 * Taichung fares menu, and recovery when the database file can't be read.
 */
package tw.valnolix.bus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnolix.tratime.R;
import com.valnolix.tratime.activity.BusUnit;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tw.valnolix.bus.model.Route;

@RunWith(RobolectricTestRunner.class)
public class RouteListTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Before each test, checkDayB is set three days ahead so BusUnit finds no update check due.
     */
    @Before
    public void noUpdateCheckDue() {
        Time time = new Time();
        time.setToNow();
        prefs.edit().putInt("checkDayB", time.yearDay + 3).commit();
    }

    /** The list as the bus screen's button opens it, the database copied. */
    private static RouteList open(int button) {
        // BusUnit's button only starts an intent, so RouteList is built from that intent. Idling
        // the looper lets the posted list loading finish.
        BusUnit bus = Robolectric.buildActivity(BusUnit.class).setup().get();
        bus.findViewById(button).performClick();
        RouteList list = Robolectric.buildActivity(RouteList.class, shadowOf(bus).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return list;
    }

    private static ListView listView(RouteList list) {
        return (ListView) list.findViewById(R.id.listRoutes);
    }

    /**
     * Reads every adapter item as a Route and joins the names. An empty list gives "".
     */
    private static String names(RouteList list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < listView(list).getCount(); i++)
            names.add(((Route) listView(list).getItemAtPosition(i)).name);
        return String.join(",", names);
    }

    /** Presses the keys and checks the title and the routes listed. */
    private static void press(RouteList list, String title, String routes, int... keys) {
        // Keys are clicked in the order given, and only the final title and list are checked.
        for (int key : keys)
            list.findViewById(key).performClick();
        assertEquals(routes, names(list));
        assertEquals(title, list.getTitle().toString());
    }

    /**
     * Opens the more dialog, picks the item at that index, and checks the result without pressing
     * any key.
     */
    private static void more(RouteList list, int item, String title, String routes) {
        list.findViewById(R.id.btnMore).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        press(list, title, routes);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsNameTerminalsAndRegion() {
        RouteList list = open(R.id.btnKaohsiung);
        // The first row shows a single destination as "往" with the terminal. The second row shows
        // both terminals joined by " - ".
        assertEquals(10, listView(list).getCount());
        View row = listView(list).getChildAt(0);
        assertEquals("0北", text(row, R.id.routeName));
        assertEquals("往  高雄車站", text(row, R.id.routeOD));
        assertEquals("高雄", text(row, R.id.txtRegion));
        assertEquals("金獅湖站 - 前鎮站", text(listView(list).getChildAt(1), R.id.routeOD));
        // The other-region list shows the city name as its region.
        row = listView(open(R.id.btnOtherRegion)).getChildAt(0);
        assertEquals("基隆火車站 - 八斗子", text(row, R.id.routeOD));
        assertEquals("基隆市", text(row, R.id.txtRegion));
    }

    @Test
    public void digitsAppendToThePrefixAndClearShowsAll() {
        RouteList list = open(R.id.btnTaipei);
        // Red then 3 gives the prefix 紅3, which matches 紅3 and 紅30. Then 0 narrows the list to
        // 紅30. Clear followed by 1 starts a new search.
        press(list, "搜尋：紅3", "紅3,紅30", R.id.btnRed, R.id.btn3);
        press(list, "搜尋：紅30", "紅30", R.id.btn0);
        press(list, "搜尋：1", "1", R.id.btnClear, R.id.btn1);
        list.findViewById(R.id.btnClear).performClick();
        // Clear with nothing after it lists all 16 Taipei routes again and restores the plain
        // title.
        assertEquals(16, listView(list).getCount());
        assertEquals("路線列表", list.getTitle().toString());
    }

    @Test
    public void colourAndLetterKeysStartAPrefix() {
        press(open(R.id.btnTaoyuan), "搜尋：L", "L102", R.id.btnL);
        // A colour key replaces the colour before it rather than appending, so red then yellow
        // searches 黃.
        press(open(R.id.btnTainan), "搜尋：黃", "黃1", R.id.btnRed, R.id.btnYellow);
        press(open(R.id.btnKaohsiung), "搜尋：JOY", "JOY公車", R.id.btnJOY);
    }

    @Test
    public void taipeiMinibusMainLinesAndMoreList() {
        RouteList list = open(R.id.btnTaipei);
        // The small key also lists 市民小巴1, so it matches more than names that start with 小. Adding
        // 1 keeps both.
        press(list, "搜尋：小", "小1,市民小巴1", R.id.btnSmall);
        press(list, "搜尋：小1", "小1,市民小巴1", R.id.btn1);
        // The main-line key lists 307 even though its name lacks the word.
        press(list, "搜尋：幹線", "307,信義幹線", R.id.btnMain);
        // More items 0, 2, 4 and 1 search 跳蛙, 內科, 其他 and F. Digits still append after a more
        // choice: F then 1 gives F1.
        more(list, 0, "搜尋：跳蛙", "跳蛙公車");
        more(list, 2, "搜尋：內科", "內科通勤專車15");
        more(list, 4, "搜尋：其他", "貓空左線");
        more(list, 1, "搜尋：F", "F101");
        press(list, "搜尋：F1", "F101", R.id.btn1);
    }

    @Test
    public void taichungBusLaneKey() {
        press(open(R.id.btnTaichung), "搜尋：台灣大道專用道", "300,301,台灣大道專用道接駁", R.id.btnBusLane);
    }

    @Test
    public void tainanHighSpeedRailKey() {
        RouteList list = open(R.id.btnTainan);
        // The high-speed-rail key is titled 高鐵 but searches by H, so pressing 3 next gives H3.
        press(list, "搜尋：高鐵", "H31", R.id.btnHSR);
        press(list, "搜尋：H3", "H31", R.id.btn3);
    }

    @Test
    public void kaohsiungMainOtherAndExpressKeys() {
        RouteList list = open(R.id.btnKaohsiung);
        press(list, "搜尋：幹線", "50五福幹線", R.id.btnMain);
        press(list, "搜尋：其他", "哈瑪星文化公車", R.id.btnOther);
        press(list, "搜尋：快線", "E01", R.id.btnExpress);
    }

    @Test
    public void otherRegionCityButtonsKeepOnlyThatCity() {
        RouteList list = open(R.id.btnOtherRegion);
        ViewGroup cities = (ViewGroup) list.findViewById(R.id.cityFilterList);
        // Eight city buttons. The first keeps routes 101 and 103, the second keeps route 1, and
        // the keyboard then searches within that city.
        assertEquals(8, cities.getChildCount());
        cities.getChildAt(0).performClick();
        assertEquals("101,103", names(list));
        cities.getChildAt(1).performClick();
        assertEquals("1", names(list));
        press(list, "搜尋：1", "1", R.id.btn1);
    }

    @Test
    public void scrollingHidesTheKeyboardAndTheButtonBringsItBack() {
        RouteList list = open(R.id.btnTaipei);
        View keyboard = list.findViewById(R.id.keyboard), show = list.findViewById(R.id.btnShowKeyboard);
        // The list's scroll listener is read through reflection so a touch scroll can be fired
        // without a real touch.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(listView(list), "mOnScrollListener");
        scroll.onScrollStateChanged(listView(list), AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        assertEquals(View.GONE, keyboard.getVisibility());
        assertEquals(View.VISIBLE, show.getVisibility());
        show.performClick();
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        assertEquals(View.GONE, show.getVisibility());
    }

    @Test
    public void pinnedRouteIsListedFirstWhenReopened() {
        // Pinning Tainan row 1 stores "7,7002|". On reopening, the pinned route is listed first,
        // and unpinning it from row 0 empties the stored string.
        listView(open(R.id.btnTainan)).getChildAt(1).findViewById(R.id.btnStick).performClick();
        assertEquals("7,7002|", prefs.getString("StickedRoutes", ""));
        RouteList again = open(R.id.btnTainan);
        assertTrue(names(again).startsWith("紅1,2,"));
        listView(again).getChildAt(0).findViewById(R.id.btnStick).performClick();
        assertEquals("", prefs.getString("StickedRoutes", ""));
    }

    /**
     * Clicks the row at that position and checks the started screen's class and the Route passed
     * as "QUERY_ROUTE".
     */
    private static void tap(int button, int position, Class<?> screen, String route) {
        RouteList list = open(button);
        listView(list).performItemClick(listView(list).getChildAt(position), position, position);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(route, ((Route) intent.getSerializableExtra("QUERY_ROUTE")).name);
    }

    @Test
    public void tapOpensRouteQueryOrHighwayQuery() {
        tap(R.id.btnTaipei, 2, RouteQuery.class, "307");
        // Highway routes open RouteQueryHW instead of RouteQuery.
        tap(R.id.btnHighway, 1, RouteQueryHW.class, "1610");
    }

    @Test
    public void taichungMenuOpensFares() {
        RouteList list = open(R.id.btnTaichung);
        assertNotNull(menuItem(list));
        shadowOf(list).clickMenuItem(R.id.btnTCPriceQuery);
        assertEquals(TaichungPrice.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertNull(menuItem(open(R.id.btnTaipei)));
        // With homeScreen set to 1, the fares item is missing even for Taichung.
        prefs.edit().putInt("homeScreen", 1).commit();
        assertNull(menuItem(open(R.id.btnTaichung)));
    }

    private static Object menuItem(RouteList list) {
        return ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.btnTCPriceQuery);
    }

    @Test
    public void unreadableDatabaseLeavesTheListEmptyAndResetsTheVersion() throws Exception {
        // The first open copies the database. The file is then overwritten with bytes that are not
        // a database.
        Files.write(open(R.id.btnTaipei).getDatabasePath("twbus.db").toPath(), "not a database".getBytes());
        RouteList list = open(R.id.btnTaipei);
        assertEquals("", names(list));
        assertEquals("無法取得路線列表\n已為您重設資料庫，請重新啟動程式", ShadowToast.getTextOfLatestToast());
        // Reading fails, so the list stays empty, the toast asks for a restart and currentRouteDB
        // is reset to 0. The next open copies the database again and lists all 16 routes.
        assertEquals(0, prefs.getInt("currentRouteDB", -1));
        assertEquals(16, listView(open(R.id.btnTaipei)).getCount());
    }
}
