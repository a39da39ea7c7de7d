package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker: each hit sent is logged under the tag "Analytics" and
 * kept in hits (with "&cd" = the screen name set before it); nothing leaves the device.
 */
public class Tracker {
    public static final String TAG = "Analytics";

    public final String trackingId;
    public final List<Map<String, String>> hits = new ArrayList<>();
    public String screenName;
    // Set through a(), b() and c() as MyApplication calls them; no caller shows what each switches.
    public boolean flagA, flagB, flagC;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> sent = new LinkedHashMap<>(hit);
        if (screenName != null) {
            sent.put("&cd", screenName);
        }
        hits.add(sent);
        Log.i(TAG, sent.toString());
    }

    public void a(boolean enabled) {
        flagA = enabled;
    }

    public void b(boolean enabled) {
        flagB = enabled;
    }

    public void c(boolean enabled) {
        flagC = enabled;
    }
}
