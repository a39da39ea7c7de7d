/*
 * Tests for TrainUnit, whose pager holds a timetable page, a single-station page and a fare page.
 * Each test clicks a page's buttons and chooses entries from list dialogs. Picking a station takes
 * two steps: a region list, then that region's station list. The tests check the intents sent to
 * MobileQuery and WebQuery, the stations kept in preferences, favourites, and the prompts shown
 * when stations are missing. The short-screen qualifier makes the station list scroll, and the
 * fare test waits for a preference that may be written after the click returns.
 */
package com.valnolix.tratime.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valnolix.tratime.R;
import com.valnolix.tratime.TRATimeActivity;
import com.valnolix.tratime.model.Trip;
import com.valnolix.tratime.util.FavoriteStorage;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import standin.ServerRule;

/** Short screen: the station list scrolls, so the jump to a region's first station shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h240dp")
public class TrainUnitTest {
    /**
     * A class rule, so one instance serves every test in the class.
     */
    @ClassRule
    public static final ServerRule server = new ServerRule();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** TrainUnit as the main menu entry opens it. */
    private static TrainUnit fromMenu(int entry) {
        // The main menu is built and one of its entries clicked, and its started intent is then
        // launched. The extras therefore come exactly from the menu.
        TRATimeActivity menu = Robolectric.buildActivity(TRATimeActivity.class).setup().get();
        menu.findViewById(entry).performClick();
        return launch(shadowOf(menu).getNextStartedActivity());
    }

    private static TrainUnit launch(Intent intent) {
        TrainUnit unit = Robolectric.buildActivity(TrainUnit.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return unit;
    }

    /**
     * FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>". The lookup
     * fails until that page's fragment exists, which is why farePageFetchesViewStateAndShowsNotice
     * selects tab 2 and idles first.
     */
    private static View page(TrainUnit unit, int i) {
        return unit.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void click(View page, int id) {
        page.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * This is always the latest dialog. After a region is picked, that is the new station list,
     * not the region list.
     */
    private static ListView list() {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /**
     * The null view is accepted by AdapterView.performItemClick, and the position doubles as the
     * id.
     */
    private static void pick(int position) {
        list().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static String today() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei"));
        // Calendar months start at 0, hence the +1. The Taipei time zone matches the date the
        // screen sends.
        return String.format("%d/%02d/%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void timetablePageQueriesAndKeepsStations() {
        TrainUnit unit = fromMenu(R.id.btnTraTime);
        View page = page(unit, 0);
        click(page, R.id.btnStart);
        // Picking region 1 opens its station list already scrolled. With this short screen, the
        // first visible row is 6, the region's first station, which pick(6) then chooses.
        pick(1);
        assertEquals(6, list().getFirstVisiblePosition());
        pick(6);
        click(page, R.id.btnEnd);
        pick(0);
        // Region 0, station 2 is Taipei.
        pick(2);
        assertEquals("臺中", text(page, R.id.btnStart));
        assertEquals("臺北", text(page, R.id.btnEnd));
        // Swapping makes Taipei the start and Taichung the end, as the intents below show.
        click(page, R.id.btnChange);
        click(page, R.id.btnType);
        pick(0);
        assertEquals("對號列車", text(page, R.id.btnType));
        click(page, R.id.btnDate);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2025, 0, 5);
        // onClick is called directly with the positive button, which delivers the updated date to
        // the screen's listener.
        date.onClick(date, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2025/01/05", text(page, R.id.btnDate));
        // Right after the date is picked, the time button reads midnight.
        assertEquals("00:00", text(page, R.id.btnTime));
        click(page, R.id.btnTime);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 3);
        time.onClick(time, DialogInterface.BUTTON_POSITIVE);
        assertEquals("07:03", text(page, R.id.btnTime));

        click(page, R.id.btnMobileQuery);
        Intent mobile = shadowOf(unit).getNextStartedActivity();
        assertEquals(MobileQuery.class.getName(), mobile.getComponent().getClassName());
        assertEquals("列車動態查詢", mobile.getStringExtra("title"));
        assertEquals(0, mobile.getIntExtra("queryType", -1));
        assertEquals("2025/01/05", mobile.getStringExtra("date"));
        assertEquals("07:03", mobile.getStringExtra("time"));
        assertEquals("1000-臺北", mobile.getStringExtra("dept"));
        assertEquals("3300-臺中", mobile.getStringExtra("dest"));
        // The first train type gives a type extra of 0.
        assertEquals(0, mobile.getIntExtra("type", -1));
        click(page, R.id.btnWebQuery);
        Intent web = shadowOf(unit).getNextStartedActivity();
        assertEquals(WebQuery.class.getName(), web.getComponent().getClassName());
        // The web query uses the older station codes, writes the time without its colon, fixes the
        // end time at 2359, and lists quoted class codes for the first train type.
        assertEquals("http://twtraffic.tra.gov.tw/twrail/SearchResult.aspx?searchtype=0&fromstation=1008&tostation=1319"
                + "&searchdate=2025/01/05&fromtime=0703&totime=2359"
                + "&trainclass='1100','1101','1102','1103','1107','1108','1110','1111','1114','1115','1120'", web.getStringExtra("url"));

        // A launch without extras restores the swapped stations from preferences.
        View again = page(launch(new Intent(RuntimeEnvironment.getApplication(), TrainUnit.class)), 0);
        assertEquals("臺北", text(again, R.id.btnStart));
        assertEquals("臺中", text(again, R.id.btnEnd));
    }

    @Test
    public void favouriteExtrasWinAndTripIsSaved() {
        // Setting the clear flag to false skips the one-time clear. A saved start station is
        // stored so the test can show that the intent's stations override it.
        prefs.edit().putBoolean("ShouldClearSavedStation2", false).putString("startSta", "基隆")
                .putInt("startStaCode", 1001).putString("startStaNCode", "0900").apply();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrainUnit.class)
                .putExtra("deptName", "臺南").putExtra("deptCode", "1228").putExtra("deptNewCode", "4220")
                .putExtra("destName", "花蓮").putExtra("destCode", "1715").putExtra("destNewCode", "7000");
        TrainUnit unit = launch(intent);
        View page = page(unit, 0);
        assertEquals("臺南", text(page, R.id.btnStart));
        click(page, R.id.btnWebQuery);
        // Here the older codes come from the deptCode and destCode extras. The pattern leaves the
        // date free, and this path ends with trainclass=2.
        assertTrue(shadowOf(unit).getNextStartedActivity().getStringExtra("url")
                .matches(".*fromstation=1228&tostation=1715&searchdate=.*&totime=2359&trainclass=2"));

        click(page, R.id.btnAddToFavorite);
        // The confirmation reads the start name, an arrow, then the end name.
        assertEquals("臺南 → 花蓮", dialogText(android.R.id.message));
        List<Trip> trips = FavoriteStorage.loadTrips(unit);
        assertEquals(1, trips.size());
        assertEquals("1228", trips.get(0).from.code);
        assertEquals("7000", trips.get(0).to.newCode);
    }

    @Test
    public void eachQueryWithoutItsStationsOnlyPrompts() {
        // There are no extras and no saved stations, so every query and every add must stop at a
        // prompt.
        TrainUnit unit = launch(new Intent(RuntimeEnvironment.getApplication(), TrainUnit.class));
        for (int id : new int[] {R.id.btnMobileQuery, R.id.btnWebQuery, R.id.btnAddToFavorite}) {
            click(page(unit, 0), id);
            assertEquals("請選擇起迄車站", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            click(page(unit, 1), id);
            if (id == R.id.btnWebQuery)
                pick(0);
            assertEquals("請選擇車站", ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(unit).getNextStartedActivity());
        // Concatenating both stored values checks in one assertion that neither favourite key was
        // written.
        assertEquals("", prefs.getString("TRAFavoriteTrips", "") + prefs.getString("TRAFavoriteStations", ""));
    }

    @Test
    public void savedStationsAreClearedOnceWithNotice() {
        // Older station keys exist but the clear flag is absent, so the launch clears them all and
        // shows a notice.
        prefs.edit().putString("startSta", "基隆").putString("endSta", "臺中").putString("querySta", "花蓮").apply();
        View page = page(launch(new Intent(RuntimeEnvironment.getApplication(), TrainUnit.class)), 0);
        assertEquals("因台鐵網站改版，已清除上次搭車車站紀錄，請重新選取乘車車站", dialogText(android.R.id.message));
        assertEquals("請選擇起站", text(page, R.id.btnStart));
        assertFalse(prefs.contains("querySta"));

        // The second launch keeps the newly saved station and shows no notice, so the clear runs
        // only once.
        prefs.edit().putString("startSta", "基隆").apply();
        ShadowDialog.reset();
        page = page(launch(new Intent(RuntimeEnvironment.getApplication(), TrainUnit.class)), 0);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("基隆", text(page, R.id.btnStart));
    }

    @Test
    public void stationPageQueriesOneStation() {
        TrainUnit unit = fromMenu(R.id.btnTraSta);
        // The station entry of the menu opens the pager on page 1.
        assertEquals(1, unit.viewPager.getCurrentItem());
        View page = page(unit, 1);
        click(page, R.id.btnStation);
        pick(3);
        // Region 3, station 11 is Hualien.
        pick(11);
        assertEquals("花蓮", text(page, R.id.btnStation));

        click(page, R.id.btnMobileQuery);
        Intent mobile = shadowOf(unit).getNextStartedActivity();
        assertEquals(MobileQuery.class.getName(), mobile.getComponent().getClassName());
        // The title is the station name followed by a fixed suffix.
        assertEquals("花蓮站最近列車", mobile.getStringExtra("title"));
        assertEquals(1, mobile.getIntExtra("queryType", -1));
        assertEquals("7000-花蓮", mobile.getStringExtra("queryStation"));
        assertEquals(today(), mobile.getStringExtra("date"));
        click(page, R.id.btnWebQuery);
        // Choice 1 in the dialog appears as traindirection=1. The start time is the current time,
        // so the pattern accepts any four digits.
        pick(1);
        String url = shadowOf(unit).getNextStartedActivity().getStringExtra("url");
        // The URL is passed as the message so that a failure shows its actual value.
        assertTrue(url, url.matches("http://twtraffic.tra.gov.tw/twrail/SearchResult.aspx\\?searchtype=1&fromstation=1715"
                + "&searchdate=" + today() + "&totime=2359&fromtime=\\d{4}&traindirection=1"));

        click(page, R.id.btnAddToFavorite);
        assertEquals("花蓮", dialogText(android.R.id.message));
        assertEquals("7000", FavoriteStorage.loadStations(unit).get(0).newCode);
        // Adding the station as a favourite also makes it the stored query station.
        assertEquals("花蓮", prefs.getString("querySta", null));
    }

    @Test
    public void farePageFetchesViewStateAndShowsNotice() throws Exception {
        TrainUnit unit = fromMenu(R.id.btnTraTime);
        unit.tabLayout.getTabAt(2).select();
        // Idling after selecting the tab lets the pager create the fare page's fragment before
        // page() looks it up.
        ShadowLooper.idleMainLooper();
        View page = page(unit, 2);
        click(page, R.id.btnTrainType);
        pick(3);
        click(page, R.id.btnTicketType);
        pick(1);
        click(page, R.id.btnTicketNum1);
        pick(2);
        click(page, R.id.btnTicketNum2);
        pick(4);
        assertEquals("區間車 來回票 敬老票 5張", text(page, R.id.btnTrainType) + " " + text(page, R.id.btnTicketType)
                + " " + text(page, R.id.btnTicketNum1) + " " + text(page, R.id.btnTicketNum2));
        click(page, R.id.btnPriceQuery);
        // Without stations, the price query only shows a toast.
        assertEquals("請選擇起迄車站", ShadowToast.getTextOfLatestToast());
        click(page, R.id.btnStartP);
        pick(0);
        pick(0);
        click(page, R.id.btnEndP);
        pick(3);
        // Region 3, station 12 is Taitung.
        pick(12);
        assertEquals("臺東", text(page, R.id.btnEndP));
        click(page, R.id.btnPriceQuery);
        assertEquals("功能調整中", dialogText(android.support.v7.appcompat.R.id.alertTitle));

        // The value may be stored after the click returns. The loop waits at most 100 × 100 ms,
        // which is 10 s.
        for (int i = 0; i < 100 && !prefs.contains("VIEWSTATE"); i++)
            Thread.sleep(100);
        // Exactly 32 characters from the Base64 alphabet are expected. The actual value is shown
        // on failure.
        assertTrue(prefs.getString("VIEWSTATE", null), prefs.getString("VIEWSTATE", "").matches("[A-Za-z0-9+/]{32}"));
    }
}
