/*
 * Passes priority, tag and message straight to android.util.Log.println.
 */
package com.flurry.a.a;

import android.util.Log;

public final class ba {
    public static void a(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
