package com.google.android.gms.ads.mediation.customevent;

/** Stand-in for the Google Mobile Ads custom-event interstitial listener: what an adapter reports to mediation. */
public interface CustomEventInterstitialListener {
    void onAdLoaded();

    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClosed();
}
