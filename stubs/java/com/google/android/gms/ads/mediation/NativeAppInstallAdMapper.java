package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.formats.NativeAd;

/** Stand-in for the Google Mobile Ads app-install ad mapper: keeps the assets an adapter sets. */
public class NativeAppInstallAdMapper extends NativeAdMapper {
    private NativeAd.Image icon;
    private Double starRating;

    public void setIcon(NativeAd.Image icon) {
        this.icon = icon;
    }

    public NativeAd.Image getIcon() {
        return icon;
    }

    public void setStarRating(double starRating) {
        this.starRating = starRating;
    }

    public Double getStarRating() {
        return starRating;
    }
}
