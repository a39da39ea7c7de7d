package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.formats.NativeAd;

import java.util.List;

/** Stand-in for the Google Mobile Ads content ad mapper: keeps the assets an adapter sets. */
public class NativeContentAdMapper extends NativeAdMapper {
    private String headline;
    private String body;
    private String advertiser;
    private String callToAction;
    private NativeAd.Image logo;
    private List<NativeAd.Image> images;

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getHeadline() {
        return headline;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public void setLogo(NativeAd.Image logo) {
        this.logo = logo;
    }

    public NativeAd.Image getLogo() {
        return logo;
    }

    public void setImages(List<NativeAd.Image> images) {
        this.images = images;
    }

    public List<NativeAd.Image> getImages() {
        return images;
    }
}
