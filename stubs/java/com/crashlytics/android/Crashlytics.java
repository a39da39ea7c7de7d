package com.crashlytics.android;

/** Stand-in for the Crashlytics crash-reporting kit: a kit object to start with; no reports are made. */
public class Crashlytics {
}
