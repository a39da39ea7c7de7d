package com.google.android.gms.ads.formats;

/** Stand-in for the Google Mobile Ads native app-install ad: plain values set by the stand-in loader. */
public class NativeAppInstallAd extends NativeAd {
    private final CharSequence headline;
    private final CharSequence body;
    private final Image icon;
    private final CharSequence callToAction;

    /**
     * The real class is abstract; this public constructor lets the stub loader build one.
     */
    public NativeAppInstallAd(CharSequence headline, CharSequence body, Image icon, CharSequence callToAction) {
        this.headline = headline;
        this.body = body;
        this.icon = icon;
        this.callToAction = callToAction;
    }

    public CharSequence getHeadline() {
        return headline;
    }

    public CharSequence getBody() {
        return body;
    }

    public Image getIcon() {
        return icon;
    }

    public CharSequence getCallToAction() {
        return callToAction;
    }

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
