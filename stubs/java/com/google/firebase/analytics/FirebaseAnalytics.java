package com.google.firebase.analytics;

import android.content.Context;

/** Stand-in for Firebase Analytics: the instance exists, no events are collected or sent. */
public class FirebaseAnalytics {
    static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
