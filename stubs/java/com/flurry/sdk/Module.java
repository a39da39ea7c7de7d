package com.flurry.sdk;

import android.content.Context;

/** Stand-in for the Flurry SDK module interface: a module the agent starts with init. */
public interface Module {
    void init(Context context);
}
