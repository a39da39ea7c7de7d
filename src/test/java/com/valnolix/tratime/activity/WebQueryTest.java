/*
 * Tests for WebQuery, which loads the url extra into a JavaScript-enabled WebView, takes its title
 * from the title extra, and adds a banner. While the WebView can go back, both the back key and
 * the home button step back through its history. When it cannot, back closes the screen. The menu
 * offers reload and close.
 */
package com.valnolix.tratime.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.valnolix.tratime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebQueryTest {
    /**
     * The shadow WebView only records this URL and never fetches it.
     */
    private static final String URL = "http://twtraffic.tra.gov.tw/twrail/SearchResult.aspx?searchtype=1&fromstation=1715";

    private static WebQuery launch() {
        return Robolectric.buildActivity(WebQuery.class, new Intent(RuntimeEnvironment.getApplication(), WebQuery.class)
                .putExtra("url", URL).putExtra("title", "花蓮站最近列車").putExtra("queryType", 1)).setup().get();
    }

    @Test
    public void loadsPageAndGoesBackBeforeClosing() {
        WebQuery query = launch();
        ShadowWebView web = shadowOf(query.webView);
        assertEquals(URL, web.getLastLoadedUrl());
        assertTrue(query.webView.getSettings().getJavaScriptEnabled());
        assertEquals("花蓮站最近列車", query.getTitle());
        assertTrue(((ViewGroup) query.findViewById(R.id.ADView)).getChildAt(0) instanceof AdView);

        // While history exists, back and home each call goBack, which gives two invocations and
        // leaves the screen open.
        web.setCanGoBack(true);
        query.onBackPressed();
        shadowOf(query).clickMenuItem(android.R.id.home);
        assertEquals(2, web.getGoBackInvocations());
        assertFalse(query.isFinishing());
        // With no history left, back finishes the activity instead.
        web.setCanGoBack(false);
        query.onBackPressed();
        assertTrue(query.isFinishing());
    }

    @Test
    public void menuRefreshesAndCloses() {
        WebQuery query = launch();
        shadowOf(query).clickMenuItem(R.id.refresh);
        assertEquals(1, shadowOf(query.webView).getReloadInvocations());
        assertFalse(query.isFinishing());
        shadowOf(query).clickMenuItem(R.id.close);
        assertTrue(query.isFinishing());
    }
}
