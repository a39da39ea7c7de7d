/*
 * Adapter that a mediation layer drives to fetch one banner. requestBannerAd builds a view using
 * the passed context, size and server parameter as the ad unit id. It then wires the view's load
 * callbacks to the mediation listener and starts the load. onDestroy releases the view if one was
 * made.
 */
package com.valnolix.tratime.ad;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

/**
 * Custom-event banner adapter: loads a banner for the ad unit the mediation layer passes and
 * reports the result to the mediation listener.
 */
public class TAMediaBanner implements CustomEventBanner {
    private AdView adView;

    @Override
    public void requestBannerAd(Context context, final CustomEventBannerListener listener, String serverParameter, AdSize size) {
        adView = new AdView(context);
        // The mediation layer's server parameter is taken as the ad unit id directly.
        adView.setAdUnitId(serverParameter);
        adView.setAdSize(size);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Hands the loaded view itself to the listener so the mediation layer can display
                // it.
                listener.onAdLoaded(adView);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                listener.onAdFailedToLoad(errorCode);
            }
        });
        // The listener is attached before loading, so no callback is missed.
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onDestroy() {
        // A null check covers onDestroy arriving before any request.
        if (adView != null) {
            adView.destroy();
        }
    }
}
