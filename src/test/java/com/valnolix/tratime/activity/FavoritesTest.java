/*
 * Robolectric tests of the Favorites screen. Each test first writes trips or stations through
 * FavoriteStorage and then builds the activity, so the lists show what was stored before start.
 * Helpers find each page's ListView among the attached fragments, build row views straight from
 * the adapter, and read or press the most recent dialog. The tests cover the tab and pager staying
 * in step, lists reloading on resume, the intents sent to MobileQuery and TrainUnit, a
 * confirmation step before removal, tip dialogs gated by a preference, and the banner's lifecycle.
 */
package com.valnolix.tratime.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.valnolix.tratime.R;
import com.valnolix.tratime.model.Station;
import com.valnolix.tratime.model.Trip;
import com.valnolix.tratime.util.FavoriteStorage;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    /**
     * The Taipei name is stored with bracket characters, but rows and intent extras expect it
     * without them: "【臺北】" is shown as "臺北" and sent as "1000-臺北", which is the third argument, a
     * dash, then the cleaned name.
     */
    private final Station taipei = new Station("【臺北】", "100", "1000");
    private final Station hsinchu = new Station("新竹", "200", "1210");

    /**
     * The tip flag is written with commit() before the activity is built, so the activity sees it
     * when it starts. Passing false lets the tip dialogs appear, as
     * tipsShowForNoFavouritesAndForTripsUntilAcknowledged shows. Idling the main looper afterwards
     * runs posted work, such as dialogs and list loads, before any assertion.
     */
    private ActivityController<Favorites> open(boolean tipSeen) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("FavoriteTipPrompted", tipSeen).commit();
        ActivityController<Favorites> c = Robolectric.buildActivity(Favorites.class).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /**
     * The == compares the instanceof result with page == 0. Page 0 returns the
     * TripFavoritesFragment's list, and page 1 returns the first fragment that is not one. If no
     * fragment matches, the result is null.
     */
    private ListView list(Favorites a, int page) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof Favorites.TripFavoritesFragment == (page == 0))
                return (ListView) f.getView().findViewById(R.id.listFavorites);
        return null;
    }

    /**
     * Passing a null convertView makes the adapter inflate and bind a fresh row. Its text
     * therefore reflects the adapter's current data even if the ListView was never laid out.
     */
    private View row(ListView lv, int position) {
        return lv.getAdapter().getView(position, null, lv);
    }

    /**
     * This is the latest dialog shown anywhere in the process, not only on this screen. The cast
     * fails if that dialog is not a support AlertDialog.
     */
    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String title(AlertDialog d) {
        return ((TextView) d.findViewById(R.id.alertTitle)).getText().toString();
    }

    /**
     * Idling after the click lets listeners that post to the looper finish before the caller
     * checks the lists or storage.
     */
    private void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Positional arguments are 1 year, 2 month, 3 day, 4 hour and 5 minute. Calendar months start
     * at 0, hence the +1. For example, "%4$02d:%5$02d" gives "07:03" at 7:03 in Taipei time.
     */
    private static String today(String pattern) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei"));
        return String.format(pattern, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    @Test
    public void tabsFollowThePagerAndListsReloadOnShow() {
        FavoriteStorage.saveTrip(RuntimeEnvironment.getApplication(), new Trip(taipei, hsinchu));
        ActivityController<Favorites> c = open(true);
        Favorites a = c.get();
        TabLayout tabs = (TabLayout) a.findViewById(R.id.sliding_tabs);
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        assertEquals("行程", tabs.getTabAt(0).getText());
        assertEquals("車站", tabs.getTabAt(1).getText());
        // The link works in both directions: moving the pager selects the tab, and selecting a tab
        // moves the pager.
        pager.setCurrentItem(1);
        assertEquals(1, tabs.getSelectedTabPosition());
        tabs.getTabAt(0).select();
        assertEquals(0, pager.getCurrentItem());

        View trip = row(list(a, 0), 0);
        assertEquals("臺北", ((TextView) trip.findViewById(R.id.txtDept)).getText());
        assertEquals("新竹", ((TextView) trip.findViewById(R.id.txtDest)).getText());
        // The station page starts empty, because only a trip was saved before launch.
        assertEquals(0, list(a, 1).getCount());
        FavoriteStorage.saveStation(a, hsinchu);
        // The station saved after creation shows up only after pause and resume, so the lists must
        // reload on resume rather than only on create.
        c.pause().resume();
        assertEquals(1, list(a, 1).getCount());
        assertEquals("新竹", ((TextView) row(list(a, 1), 0).findViewById(R.id.txtStation)).getText());
    }

    @Test
    public void tripQuickQueryAndRowOpenTheirScreens() {
        FavoriteStorage.saveTrip(RuntimeEnvironment.getApplication(), new Trip(taipei, hsinchu));
        Favorites a = open(true).get();
        ListView lv = list(a, 0);
        // The time is read both before and after the click, and either value is accepted, because
        // the minute may roll over in between.
        String before = today("%4$02d:%5$02d");
        row(lv, 0).findViewById(R.id.btnQuickQuery).performClick();
        Intent q = shadowOf(a).getNextStartedActivity();
        assertEquals(MobileQuery.class.getName(), q.getComponent().getClassName());
        assertEquals(0, q.getIntExtra("queryType", -1));
        assertEquals(2, q.getIntExtra("type", -1));
        assertEquals(today("%d/%02d/%02d"), q.getStringExtra("date"));
        assertTrue(Arrays.asList(before, today("%4$02d:%5$02d")).contains(q.getStringExtra("time")));
        assertEquals("1000-臺北", q.getStringExtra("dept"));
        assertEquals("1210-新竹", q.getStringExtra("dest"));

        // The row itself, as opposed to its quick-query button, opens TrainUnit with the stored
        // codes of both stations split into separate extras.
        lv.performItemClick(row(lv, 0), 0, 0);
        Intent t = shadowOf(a).getNextStartedActivity();
        assertEquals(TrainUnit.class.getName(), t.getComponent().getClassName());
        assertEquals("臺北", t.getStringExtra("deptName"));
        assertEquals("100", t.getStringExtra("deptCode"));
        assertEquals("1000", t.getStringExtra("deptNewCode"));
        assertEquals("新竹", t.getStringExtra("destName"));
        assertEquals("200", t.getStringExtra("destCode"));
        assertEquals("1210", t.getStringExtra("destNewCode"));
    }

    @Test
    public void stationButtonsAndRowOpenTheStationQuery() {
        FavoriteStorage.saveStation(RuntimeEnvironment.getApplication(), hsinchu);
        Favorites a = open(true).get();
        ListView lv = list(a, 1);
        View row = row(lv, 0);
        row.findViewById(R.id.btnUpBound).performClick();
        Intent up = shadowOf(a).getNextStartedActivity();
        row.findViewById(R.id.btnDownBound).performClick();
        Intent down = shadowOf(a).getNextStartedActivity();
        lv.performItemClick(row, 0, 0);
        Intent tap = shadowOf(a).getNextStartedActivity();
        // All three actions send the same station query. Only the down-bound button sets
        // ShowDownBound to true.
        for (Intent i : new Intent[] {up, down, tap}) {
            assertEquals(MobileQuery.class.getName(), i.getComponent().getClassName());
            assertEquals(1, i.getIntExtra("queryType", -1));
            assertEquals("1210-新竹", i.getStringExtra("queryStation"));
            assertEquals(today("%d/%02d/%02d"), i.getStringExtra("date"));
            assertEquals(i == down, i.getBooleanExtra("ShowDownBound", false));
        }
    }

    @Test
    public void longPressAsksBeforeRemoving() {
        FavoriteStorage.saveTrip(RuntimeEnvironment.getApplication(), new Trip(taipei, hsinchu));
        FavoriteStorage.saveStation(RuntimeEnvironment.getApplication(), taipei);
        FavoriteStorage.saveStation(RuntimeEnvironment.getApplication(), hsinchu);
        Favorites a = open(true).get();
        ListView trips = list(a, 0), stations = list(a, 1);
        // The listener is called directly with a null view for position 0. The code under test
        // must therefore not depend on the clicked view.
        trips.getOnItemLongClickListener().onItemLongClick(trips, null, 0, 0);
        assertEquals("確定要移除這個項目？", title(dialog()));
        // Cancelling leaves both the visible list and the stored trips unchanged.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, trips.getCount());
        assertEquals(1, FavoriteStorage.loadTrips(a).size());
        trips.getOnItemLongClickListener().onItemLongClick(trips, null, 0, 0);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, trips.getCount());
        assertEquals(0, FavoriteStorage.loadTrips(a).size());

        stations.getOnItemLongClickListener().onItemLongClick(stations, null, 0, 0);
        assertEquals("確定要移除這個項目？", title(dialog()));
        // Position 0 is Taipei because it was saved first, so removing it leaves Hsinchu as the
        // only stored station.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, stations.getCount());
        assertEquals("新竹", FavoriteStorage.loadStations(a).get(0).name);
    }

    @Test
    public void tipsShowForNoFavouritesAndForTripsUntilAcknowledged() {
        open(false);
        assertEquals("您沒有任何收藏項目", title(dialog()));
        // Resetting keeps dialog() from returning the earlier dialog when checking the next
        // launch.
        ShadowDialog.reset();

        FavoriteStorage.saveTrip(RuntimeEnvironment.getApplication(), new Trip(taipei, hsinchu));
        ActivityController<Favorites> c = open(false);
        AlertDialog tip = dialog();
        assertEquals("「快查」按鈕", title(tip));
        // Before the tip is acknowledged, each resume shows a new tip dialog instance.
        c.pause().resume();
        assertTrue(dialog() != tip);
        // Pressing the positive button stores the acknowledgement, so the next resume shows no
        // dialog at all.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(c.get()).getBoolean("FavoriteTipPrompted", false));
        ShadowDialog.reset();
        c.pause().resume();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void bannerFillsTheAdSlotAndIsDestroyedWithTheScreen() {
        ActivityController<Favorites> c = open(true);
        // The banner is created in code and added as the first child of the ad slot.
        AdView ad = (AdView) ((ViewGroup) c.get().findViewById(R.id.ADView)).getChildAt(0);
        assertEquals(c.get().getString(R.string.ad_key_banner_ad), ad.getAdUnitId());
        assertEquals(1, ad.getChildCount());
        // Destroying the activity must destroy the banner too.
        c.destroy();
        assertTrue(ad.isDestroyed());
    }
}
