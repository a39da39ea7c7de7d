package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

/** Stand-in for the Google Mobile Ads custom-event banner listener: what an adapter reports to mediation. */
public interface CustomEventBannerListener {
    void onAdLoaded(View view);

    void onAdFailedToLoad(int errorCode);
}
