package com.google.ads.mediation.flurry.impl;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;

import java.util.WeakHashMap;

public final class FlurryManager {

  private static FlurryManager instance;

  private boolean loggingEnabled;

  /**
   * Weak keys let tracked contexts be collected without a matching endSession.
   */
  private final WeakHashMap<Context, Boolean> trackedContexts = new WeakHashMap<>();

  private FlurryManager() {
    FlurryAgent.addOrigin("Flurry_DFP_Android", "6.8.0.r1");
  }

  public static synchronized FlurryManager getInstance() {
    if (instance == null) {
      instance = new FlurryManager();
    }
    return instance;
  }

  /**
   * Starts a Flurry session with the given API key.
   *
   * @param context to use for all the things
   */
  @SuppressWarnings("deprecation")
  public synchronized void startSession(Context context, String apiKey) {
    // A null or empty key makes this a no-op.
    if (TextUtils.isEmpty(apiKey)) {
      return;
    }
    // An active session returns early without a rebuild, so a later setLoggingEnabled has no
    // effect until a new session.
    if (FlurryAgent.isSessionActive()) {
      // Already initialized
      return;
    }

    FlurryAgent.Builder builder = new FlurryAgent.Builder()
        .withLogEnabled(loggingEnabled);
    if (loggingEnabled) {
      builder.withLogLevel(Log.DEBUG);
    }
    builder.build(context, apiKey);

    // On API 14 and above only build() runs. The per-context start/end calls are made only below
    // API 14.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      return;
    }

    // Each context gets at most one onStartSession call until endSession removes it.
    if (trackedContexts.get(context) != null) {
      // already created session for this activity
      return;
    }
    trackedContexts.put(context, true);
    FlurryAgent.onStartSession(context);
  }

  @SuppressWarnings("deprecation")
  public synchronized void endSession(Context context) {
    if (context == null) {
      return;
    }
    // This mirrors startSession: nothing is tracked on API 14 and above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      return;
    }
    if (trackedContexts.get(context) == null) {
      // haven't created a session for this activity
      return;
    }
    trackedContexts.remove(context);
    FlurryAgent.onEndSession(context);
  }

  /**
   * Should be called before startSession() in order to take effect.
   *
   * @param isEnabled master log switch
   */
  public synchronized void setLoggingEnabled(boolean isEnabled) {
    loggingEnabled = isEnabled;
  }

}
