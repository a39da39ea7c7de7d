/*
 * Loads each ad adapter class by its simple name through reflection and drives it with listeners
 * that append every callback to one shared events list, so a test checks the exact sequence of
 * callbacks. Banners must hand over a loaded AdView that carries the requested unit id, and must
 * report failure for an empty id. Interstitials must report loaded, opened and closed once their
 * dialog is shown and dismissed. The list is cleared before each adapter so results do not mix.
 */
package com.valnolix.tratime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomEventAdaptersTest {
    /**
     * One set-up activity serves as the context for every ad request.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Object> events = new ArrayList<>();

    private final CustomEventBannerListener bannerListener = new CustomEventBannerListener() {
        // The loaded view itself is recorded so the test can read its ad unit id.
        public void onAdLoaded(View view) { events.add(view); }
        public void onAdFailedToLoad(int errorCode) { events.add("failed"); }
    };

    private final CustomEventInterstitialListener interstitialListener = new CustomEventInterstitialListener() {
        public void onAdLoaded() { events.add("loaded"); }
        public void onAdFailedToLoad(int errorCode) { events.add("failed"); }
        public void onAdOpened() { events.add("opened"); }
        public void onAdClosed() { events.add("closed"); }
    };

    private Object create(String name) throws Exception {
        // Uses the no-argument constructor, and names are resolved inside the com.valnolix.tratime
        // package.
        return Class.forName("com.valnolix.tratime." + name).newInstance();
    }

    @Test
    public void bannersReportTheLoadedViewOrTheFailure() throws Exception {
        for (String name : new String[] {"TAMediaBanner", "VpadnCustomAd"}) {
            events.clear();
            CustomEventBanner banner = (CustomEventBanner) create(name);
            // The non-empty unit id must produce a loaded view and the empty id a failure, in that
            // order, giving exactly two events.
            banner.requestBannerAd(activity, bannerListener, "unit-" + name, AdSize.SMART_BANNER);
            banner.requestBannerAd(activity, bannerListener, "", AdSize.SMART_BANNER);
            assertEquals(2, events.size());
            assertEquals("unit-" + name, ((AdView) events.get(0)).getAdUnitId());
            assertEquals("failed", events.get(1));
            banner.onDestroy();
        }
    }

    @Test
    public void interstitialsReportLoadedOpenedAndClosed() throws Exception {
        for (String name : new String[] {"TAMediaInterstitial", "VpadnCustomAd"}) {
            events.clear();
            CustomEventInterstitial interstitial = (CustomEventInterstitial) create(name);
            interstitial.requestInterstitialAd(activity, interstitialListener, "unit");
            interstitial.showInterstitial();
            // The shown interstitial is a dialog. Dismissing it and idling the main looper lets
            // the close callback run before the events are compared.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("loaded", "opened", "closed"), events);
        }
    }
}
