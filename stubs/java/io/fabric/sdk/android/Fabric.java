package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the crash-reporting framework's start call: with(context, kits) keeps the app
 * context and kits it was started with; nothing is reported.
 */
public class Fabric {
    public static Fabric instance;

    public final Context context;
    public final List<Crashlytics> kits;

    Fabric(Context context, List<Crashlytics> kits) {
        this.context = context;
        this.kits = kits;
    }

    public static Fabric with(Context context, Crashlytics... kits) {
        instance = new Fabric(context.getApplicationContext(), Arrays.asList(kits));
        return instance;
    }
}
