package com.flurry.android;

import android.content.Context;

import com.flurry.sdk.Module;

/** A module class on the test class path, for AdModuleRegistry to find by name. */
public class FlurryAdModule implements Module {
    @Override
    public void init(Context context) {
    }
}
