package com.google.android.gms.ads.mediation.customevent;

import android.content.Context;

import com.google.android.gms.ads.AdSize;

/**
 * Stand-in for the Google Mobile Ads custom-event banner: the mediation layer creates the adapter
 * by class name and asks it for a banner with the server parameter (the ad unit id) and size.
 */
public interface CustomEventBanner extends CustomEvent {
    void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter, AdSize size);
}
