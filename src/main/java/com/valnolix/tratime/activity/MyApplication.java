/*
 * Starts a Flurry session when the process starts. It also builds, on first request, one Google
 * Analytics tracker that the activities share through getTracker.
 */
package com.valnolix.tratime.activity;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.valnolix.tratime.R;

/**
 * This class is used as the application class to execute startup codes and keep global states.
 */
public class MyApplication extends Application {
    Tracker tracker = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Instantialize Flurry tracker
        FlurryAgent.Builder flurrySessionBuilder = new FlurryAgent
                .Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(false)
                .withContinueSessionMillis(10L);
        // Logging is on, uncaught-exception capture is off, and a 10 ms continue-session window is
        // set before the session starts.
        flurrySessionBuilder.build(this, "YOUR_FLURRY_API_KEY");
    }

    /**
     * Synchronized so that concurrent first calls create only one tracker. Later calls return the
     * cached instance.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics ga_instance = GoogleAnalytics.getInstance(this);
            tracker = ga_instance.newTracker(getString(R.string.app_ga_tracker_id));
            tracker.b(false);
            tracker.c(true);
            tracker.a(false);
        }
        return tracker;
    }
}
