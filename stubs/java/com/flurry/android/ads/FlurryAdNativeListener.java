package com.flurry.android.ads;

/** Stand-in for the Flurry native ad listener: the callbacks a native ad reports. */
public interface FlurryAdNativeListener {
    void onFetched(FlurryAdNative adObject);

    void onError(FlurryAdNative adObject, FlurryAdErrorType error, int errorCode);

    void onShowFullscreen(FlurryAdNative adObject);

    void onCloseFullscreen(FlurryAdNative adObject);

    void onAppExit(FlurryAdNative adObject);

    void onClicked(FlurryAdNative adObject);

    void onImpressionLogged(FlurryAdNative adObject);

    void onExpanded(FlurryAdNative adObject);

    void onCollapsed(FlurryAdNative adObject);
}
