package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config with no server: values are the defaults read from the app's
 * XML resource (defaultsMap/entry/key,value), unless activated. fetch() completes successfully
 * only when values are published (a test puts them in published); activateFetched() makes the
 * fetched values current, kept in the app's SharedPreferences "firebase_remote_config" so later
 * launches see them.
 */
public class FirebaseRemoteConfig {
    static FirebaseRemoteConfig instance;
    public static final Map<String, String> published = new HashMap<>();

    public final Map<String, String> defaults = new HashMap<>();
    public FirebaseRemoteConfigSettings settings;
    Map<String, String> fetched;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public void setDefaults(int resourceId) {
        // The callers pass no context; the app's resources are the process's application's.
        XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId);
        try {
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if ("value".equals(parser.getName())) {
                    defaults.put(key, parser.nextText());
                }
            }
        } catch (Exception e) {
            Log.e("FirebaseRemoteConfig", "Defaults not read", e);
        } finally {
            parser.close();
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        fetched = published.isEmpty() ? null : new HashMap<>(published);
        return new Task<>(fetched != null);
    }

    public boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        SharedPreferences.Editor editor = activated().edit().clear();
        for (Map.Entry<String, String> entry : fetched.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
        fetched = null;
        return true;
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(activated().getString(key, defaults.get(key)));
    }

    private static SharedPreferences activated() {
        return ActivityThread.currentApplication().getSharedPreferences("firebase_remote_config", Context.MODE_PRIVATE);
    }
}
