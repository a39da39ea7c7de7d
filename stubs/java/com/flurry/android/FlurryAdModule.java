package com.flurry.android;

import android.content.Context;

import com.flurry.sdk.Module;

/** Stand-in for the Flurry ads SDK module that AdModuleRegistry registers by name; init does nothing. */
public class FlurryAdModule implements Module {
    @Override
    public void init(Context context) {
    }
}
