/*
 * Keeps the key, builder settings and a session flag in static fields for a run to read; build and
 * the session calls only set these and run AdModuleRegistry, unlike the Flurry SDK, which starts
 * analytics reporting.
 */
package com.flurry.android;

import android.content.Context;

import com.flurry.android.modules.AdModuleRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent: Builder.build starts the session (and registers the ad
 * modules); the key, flags and origins are kept so a run can read them.
 */
public final class FlurryAgent {
    private static boolean sessionActive;
    private static String apiKey;
    private static Builder settings;
    private static final Map<String, String> origins = new HashMap<>();

    private FlurryAgent() {
    }

    public static void addOrigin(String name, String version) {
        origins.put(name, version);
    }

    public static Map<String, String> getOrigins() {
        return origins;
    }

    public static boolean isSessionActive() {
        return sessionActive;
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static Builder getSettings() {
        return settings;
    }

    public static void onStartSession(Context context) {
        sessionActive = true;
    }

    public static void onEndSession(Context context) {
        sessionActive = false;
    }

    public static class Builder {
        public boolean logEnabled;
        public int logLevel;
        public boolean captureUncaughtExceptions;
        public long continueSessionMillis;

        public Builder withLogEnabled(boolean enabled) {
            logEnabled = enabled;
            return this;
        }

        public Builder withLogLevel(int level) {
            logLevel = level;
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            captureUncaughtExceptions = capture;
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            continueSessionMillis = millis;
            return this;
        }

        public void build(Context context, String key) {
            settings = this;
            apiKey = key;
            sessionActive = true;
            new AdModuleRegistry().init(context);
        }
    }
}
