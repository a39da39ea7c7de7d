package com.google.android.gms.ads.mediation.customevent;

/** Stand-in for the Google Mobile Ads custom-event base: the mediation layer ends an adapter with onDestroy. */
public interface CustomEvent {
    void onDestroy();
}
