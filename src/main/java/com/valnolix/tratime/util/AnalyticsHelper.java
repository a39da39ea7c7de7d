/*
 * Sends analytics hits through the tracker held by the application object: trackEvent sends one
 * event with category, action and label, and trackScreen sets the screen name before sending a
 * screen view.
 */
package com.valnolix.tratime.util;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valnolix.tratime.activity.MyApplication;

public class AnalyticsHelper {
	public static void trackEvent(Context context, String category, String action, String label) {
		// The cast requires the application context to be MyApplication; any other Application
		// class makes it throw ClassCastException.
		MyApplication application = (MyApplication) context.getApplicationContext();
		Tracker tracker = application.getTracker();
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.build());
	}
	
	public static void trackScreen(Context context, String screenName) {
		MyApplication application = (MyApplication) context.getApplicationContext();
		Tracker tracker = application.getTracker();
		// The screen name stays set on the shared tracker, so later hits also carry it.
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
