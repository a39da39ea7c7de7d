package com.google.android.gms.ads.mediation.customevent;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads custom-event interstitial: the mediation layer creates the
 * adapter by class name, asks it for an ad with the server parameter (the ad unit id), then shows it.
 */
public interface CustomEventInterstitial extends CustomEvent {
    void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter);

    void showInterstitial();
}
