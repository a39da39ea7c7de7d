/*
 * Tests for MobileQuery, which opens a query page by posting a form to a WebView. The
 * PostingWebView shadow records each postUrl as "url?body", so a test can compare the exact form
 * sent against an expected string. The tests also check that the timetable tip appears only until
 * acknowledged, that the screen name reaches the application's tracker, that back re-posts the
 * query, how the menu behaves, and when the interstitial may appear based on stored times.
 */
package com.valnolix.tratime.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.AdView;
import com.valnolix.tratime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MobileQueryTest.PostingWebView.class)
public class MobileQueryTest {
    /** Robolectric's WebView keeps no posts: this one keeps each as "url?data" and enters it in the history. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Posts are kept in call order, so index 0 is the post made at startup.
         */
        final List<String> posts = new ArrayList<>();

        @Implementation
        protected void postUrl(String url, byte[] data) {
            // The body is taken as text. The expected strings show it as percent-encoded form
            // fields.
            posts.add(url + "?" + new String(data));
            // Adding the URL to the history makes the page count as loaded for back navigation,
            // which backOnFirstResultPostsAgainAndMenuRefreshesAndCloses relies on.
            pushEntryToHistory(url);
        }
    }

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * setup() runs create, start and resume, and idling then shows any dialog posted during
     * startup.
     */
    private static MobileQuery launch(Intent intent) {
        MobileQuery query = Robolectric.buildActivity(MobileQuery.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return query;
    }

    /**
     * Time query, with queryType set to 0. Every extra except the title shows up again in the
     * posted form.
     */
    private static Intent byTime() {
        return new Intent(RuntimeEnvironment.getApplication(), MobileQuery.class).putExtra("title", "列車動態查詢")
                .putExtra("queryType", 0).putExtra("date", "2025/01/05").putExtra("time", "07:03")
                .putExtra("dept", "1000-臺北").putExtra("dest", "3300-臺中").putExtra("type", 1);
    }

    private static PostingWebView web(MobileQuery query) {
        return Shadow.extract(query.webView);
    }

    @Test
    public void timetableQueryPostsFormAndTipsOnce() {
        MobileQuery query = launch(byTime());
        assertEquals("列車動態查詢", query.getTitle());
        assertTrue(query.webView.getSettings().getJavaScriptEnabled());
        // The form percent-encodes each value: "/" becomes %2F, ":" becomes %3A, and station names
        // become UTF-8 escapes. The type extra of 1 appears as the trainTypeList value, and the
        // end time is always fixed at the last minute of the day.
        assertEquals("https://tip.railway.gov.tw/tra-tip-web/tip/tip001/tip112/querybytime?trainTypeList=NON_RESERVED&transfer=ONE"
                + "&startStation=1000-%E8%87%BA%E5%8C%97&endStation=3300-%E8%87%BA%E4%B8%AD&rideDate=2025%2F01%2F05"
                + "&startOrEndTime=true&startTime=07%3A03&endTime=23%3A59", web(query).posts.get(0));
        assertTrue(((ViewGroup) query.findViewById(R.id.ADView)).getChildAt(0) instanceof AdView);
        // Each tracker hit is a map of parameters, and "&cd" holds the screen name. The last hit
        // is checked because earlier hits may come from startup.
        List<Map<String, String>> hits = ((MyApplication) query.getApplication()).getTracker().hits;
        assertEquals("行動版查詢", hits.get(hits.size() - 1).get("&cd"));

        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("點擊車次號碼可查看停靠站時刻，以及準點、誤點資訊", ((android.widget.TextView) tip.findViewById(android.R.id.message)).getText());
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the tip is acknowledged and the recorded dialog is cleared, a second launch must
        // not show it again.
        ShadowDialog.reset();
        launch(byTime());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void stationQueryPostsStationAndDate() {
        MobileQuery query = launch(new Intent(RuntimeEnvironment.getApplication(), MobileQuery.class)
                .putExtra("queryType", 1).putExtra("queryStation", "7000-花蓮").putExtra("date", "2025/01/05"));
        assertEquals("https://tip.railway.gov.tw/tra-tip-web/tip/tip001/tip112/querybystation?station=7000-%E8%8A%B1%E8%93%AE"
                + "&rideDate=2025%2F01%2F05", web(query).posts.get(0));
        // Station queries show no tip.
        assertNull(ShadowDialog.getLatestDialog());
        List<Map<String, String>> hits = ((MyApplication) query.getApplication()).getTracker().hits;
        assertEquals("行動版各站", hits.get(hits.size() - 1).get("&cd"));
    }

    @Test
    public void backOnFirstResultPostsAgainAndMenuRefreshesAndCloses() {
        MobileQuery query = launch(byTime());
        PostingWebView web = web(query);
        // With a result page now last in the history, back posts the original form again instead
        // of only stepping back.
        web.pushEntryToHistory("https://tip.railway.gov.tw/tra-tip-web/tip/tip001/tip112/querybytrainno");
        query.onBackPressed();
        assertEquals(2, web.posts.size());
        assertEquals(web.posts.get(0), web.posts.get(1));
        // When the query page finishes loading, the history is cleared.
        web.getWebViewClient().onPageFinished(query.webView, "https://tip.railway.gov.tw/tra-tip-web/tip/tip001/tip112/querybytime");
        assertTrue(web.wasClearHistoryCalled());

        shadowOf(query).clickMenuItem(R.id.refresh);
        assertEquals(1, web.getReloadInvocations());
        assertFalse(query.isFinishing());
        shadowOf(query).clickMenuItem(R.id.close);
        assertTrue(query.isFinishing());
    }

    @Test
    public void interstitialOnlyAfterTwentyMinutesAndNotOnInstallDay() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        long now = System.currentTimeMillis();
        // The tip is turned off so that its dialog cannot be mistaken for an interstitial.
        prefs.edit().putBoolean("ShouldTipDelayInfoPosition", false).putInt("InstallDay", today).apply();
        MobileQuery query = launch(byTime());
        shadowOf(query).clickMenuItem(R.id.close);
        assertNull(ShadowDialog.getLatestDialog());

        // This picks an install day other than today: 1, or 2 when today is day 1. The last
        // showing is set 19 minutes ago, which is under the twenty-minute gap, so closing still
        // shows nothing.
        prefs.edit().putInt("InstallDay", today == 1 ? 2 : 1).putLong("InterstitialAdLastShownMs", now - 19 * 60000).apply();
        query = launch(byTime());
        shadowOf(query).clickMenuItem(R.id.close);
        assertNull(ShadowDialog.getLatestDialog());

        // Set 21 minutes ago, the gap has passed, so closing shows the interstitial as a dialog
        // and stores a new last-shown time of at least now.
        prefs.edit().putLong("InterstitialAdLastShownMs", now - 21 * 60000).apply();
        query = launch(byTime());
        shadowOf(query).clickMenuItem(R.id.close);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(prefs.getLong("InterstitialAdLastShownMs", 0) >= now);
    }
}
