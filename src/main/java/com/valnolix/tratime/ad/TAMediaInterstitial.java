/*
 * Adapter that a mediation layer drives through an interstitial's lifecycle. requestInterstitialAd
 * creates the ad with the server parameter as unit id. It forwards four SDK events (loaded,
 * failed, opened and closed) to the mediation listener and starts loading. showInterstitial shows
 * the ad only once loading has finished. onDestroy drops the reference, after which show does
 * nothing.
 */
package com.valnolix.tratime.ad;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

/**
 * Custom-event interstitial adapter: loads an interstitial for the ad unit the mediation layer
 * passes, shows it when asked, and reports loaded/failed/opened/closed to the mediation listener.
 */
public class TAMediaInterstitial implements CustomEventInterstitial {
    private InterstitialAd interstitialAd;

    @Override
    public void requestInterstitialAd(Context context, final CustomEventInterstitialListener listener, String serverParameter) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(serverParameter);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                listener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                listener.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdOpened() {
                listener.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                listener.onAdClosed();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void showInterstitial() {
        // Before a request, or while loading is still in progress, the call returns without
        // showing anything or telling the listener.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void onDestroy() {
        // Only clears the field; no SDK release method is called here.
        interstitialAd = null;
    }
}
