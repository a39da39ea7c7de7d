package com.flurry.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Flurry SDK logger: writes to the Android log and keeps each message. */
public final class Logger {
    private static final List<String> messages = new ArrayList<>();

    private Logger() {
    }

    public static synchronized void log(int priority, String tag, String message) {
        messages.add(message);
        Log.println(priority, tag, message);
    }

    public static List<String> getMessages() {
        return messages;
    }
}
