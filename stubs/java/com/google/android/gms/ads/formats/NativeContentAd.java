package com.google.android.gms.ads.formats;

/** Stand-in for the Google Mobile Ads native content ad: plain values set by the stand-in loader. */
public class NativeContentAd extends NativeAd {
    private final CharSequence headline;
    private final CharSequence body;
    private final Image logo;

    public NativeContentAd(CharSequence headline, CharSequence body, Image logo) {
        this.headline = headline;
        this.body = body;
        this.logo = logo;
    }

    public CharSequence getHeadline() {
        return headline;
    }

    public CharSequence getBody() {
        return body;
    }

    public Image getLogo() {
        return logo;
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
