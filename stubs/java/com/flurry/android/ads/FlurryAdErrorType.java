package com.flurry.android.ads;

/** Stand-in for the Flurry ad error kinds: FETCH is a failed ad fetch. */
public enum FlurryAdErrorType {
    FETCH
}
