/*
 * Checks that AnalyticsHelper sends an event hit and a screen hit through the tracker held by
 * MyApplication. Each hit is a parameter map: "&t" is the hit type, "&ec", "&ea" and "&el" are the
 * event category, action and label, and "&cd" is the screen name.
 */
package com.valnolix.tratime.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.valnolix.tratime.activity.MyApplication;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsHelperTest {
    @Test
    public void eventsAndScreensReachTheApplicationsTracker() {
        // A plain Activity is enough, since the hits land in the application's tracker.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AnalyticsHelper.trackEvent(activity, "台鐵單元", "行動版各站查詢", "新竹");
        AnalyticsHelper.trackScreen(activity, "台中票價查詢");
        List<Map<String, String>> hits = ((MyApplication) RuntimeEnvironment.getApplication()).getTracker().hits;
        // Exactly two hits are expected, one per call, in call order.
        assertEquals(2, hits.size());
        assertEquals("event", hits.get(0).get("&t"));
        assertEquals("台鐵單元", hits.get(0).get("&ec"));
        assertEquals("行動版各站查詢", hits.get(0).get("&ea"));
        assertEquals("新竹", hits.get(0).get("&el"));
        assertEquals("screenview", hits.get(1).get("&t"));
        assertEquals("台中票價查詢", hits.get(1).get("&cd"));
    }
}
