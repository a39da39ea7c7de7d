/*
 * Puts a smart-sized banner into a caller-supplied layout and later releases it. Call loadInto
 * once the layout exists and destroy when the screen goes away. The view is created per load and
 * kept in a field so destroy can reach it.
 */
package com.valnolix.tratime.ad;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * A banner ad for one screen: loadInto puts it into the screen's ad slot, destroy releases it.
 */
public class AdBanner {
    private final Activity activity;
    private final String adUnitId;
    private AdView adView;

    public AdBanner(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    /**
     * Each call creates a new view, and only the view from the latest call is kept for destroy.
     */
    public void loadInto(LinearLayout layout) {
        adView = new AdView(activity);
        // The unit id and size must be set before loadAd.
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.SMART_BANNER);
        layout.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void destroy() {
        // Guards the case where destroy runs without any earlier loadInto.
        if (adView != null) {
            adView.destroy();
        }
    }
}
