package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.formats.NativeAd;

/** Stand-in for the Google Mobile Ads content ad mapper: keeps the assets an adapter sets. */
public class NativeContentAdMapper extends NativeAdMapper {
    private String advertiser;
    private NativeAd.Image logo;

    public void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public void setLogo(NativeAd.Image logo) {
        this.logo = logo;
    }

    public NativeAd.Image getLogo() {
        return logo;
    }
}
