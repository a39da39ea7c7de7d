/*
 * Adapter that answers both banner and interstitial requests by handing each to a dedicated
 * delegate. The two delegates are created once per adapter instance and kept for its lifetime, so
 * later calls reach the same objects. onDestroy always tears down both delegates, whichever kind
 * was actually requested.
 */
package com.valnolix.tratime.ad;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

/**
 * Custom-event adapter for either kind of request: banners go through a TAMediaBanner,
 * interstitials through a TAMediaInterstitial.
 */
public class VpadnCustomAd implements CustomEventBanner, CustomEventInterstitial {
    /**
     * Field initialisers create both delegates up front, so every method can call them without
     * null checks.
     */
    private final TAMediaBanner banner = new TAMediaBanner();
    private final TAMediaInterstitial interstitial = new TAMediaInterstitial();

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter, AdSize size) {
        banner.requestBannerAd(context, listener, serverParameter, size);
    }

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter) {
        interstitial.requestInterstitialAd(context, listener, serverParameter);
    }

    @Override
    public void showInterstitial() {
        interstitial.showInterstitial();
    }

    @Override
    public void onDestroy() {
        // Each delegate copes with never having been used: the banner checks for null and the
        // interstitial only clears a field.
        banner.onDestroy();
        interstitial.onDestroy();
    }
}
