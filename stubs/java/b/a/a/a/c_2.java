package b.a.a.a;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the crash-reporting framework's start call, under the short name the callers use:
 * a(context, kits) keeps the app context and kits it was started with; nothing is reported.
 */
public class c_2 {
    public static c_2 instance;

    public final Context context;
    public final List<Crashlytics> kits;

    c_2(Context context, List<Crashlytics> kits) {
        this.context = context;
        this.kits = kits;
    }

    public static c_2 a(Context context, Crashlytics... kits) {
        instance = new c_2(context.getApplicationContext(), Arrays.asList(kits));
        return instance;
    }
}
