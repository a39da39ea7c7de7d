package com.valnolix.tratime.util;

import android.content.Context;

import com.google.android.gms.analytics.d_2;
import com.google.android.gms.analytics.g_2;
import com.valnolix.tratime.activity.MyApplication;

public class AnalyticsHelper {
	public static void trackEvent(Context context, String category, String action, String label) {
		// The application context must be a MyApplication, or this cast throws ClassCastException.
		MyApplication application = (MyApplication) context.getApplicationContext();
		g_2 tracker = application.getTracker();
		tracker.a(new d_2.a_2()
				.a(category)
				.b(action)
				.c(label)
				.a());
	}
	
	public static void trackScreen(Context context, String screenName) {
		MyApplication application = (MyApplication) context.getApplicationContext();
		// The screen name is set on the tracker before the hit is sent, so the hit carries that
		// name.
		g_2 tracker = application.getTracker();
		tracker.a(screenName);
		tracker.a(new d_2.d_3().a());
	}
}
