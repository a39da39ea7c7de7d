package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * Stand-in for the Google Mobile Ads native ad loader: loadAd hands a plain app-install ad (or a
 * content ad when only that kind is asked for, or servesContentAds is set), made from the ad unit
 * id, to the registered listener; with no ad unit id or no connected network the AdListener gets a
 * failed load.
 */
public class AdLoader {
    public static boolean servesContentAds;

    private final Builder builder;

    AdLoader(Builder builder) {
        this.builder = builder;
    }

    /**
     * Unlike the real loader, which requests ads over the network and answers later, this stub
     * calls every listener before loadAd returns, ignores the request and the native ad options,
     * and gives ERROR_CODE_INVALID_REQUEST for a missing network too, where the real SDK has a
     * separate network error code.
     */
    public void loadAd(AdRequest request) {
        String unit = builder.adUnitId;
        NetworkInfo network = ((ConnectivityManager) builder.context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (TextUtils.isEmpty(unit) || network == null || !network.isConnected()
                || (builder.appInstallListener == null && builder.contentListener == null)) {
            if (builder.adListener != null) builder.adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }
        NativeAd.Image image = new NativeAd.Image() {
            @Override
            public Drawable getDrawable() {
                return new ColorDrawable(Color.LTGRAY);
            }

            @Override
            public Uri getUri() {
                return null;
            }

            @Override
            public double getScale() {
                return 1;
            }
        };
        if (builder.appInstallListener != null && !(servesContentAds && builder.contentListener != null)) {
            builder.appInstallListener.onAppInstallAdLoaded(
                    new NativeAppInstallAd("AD " + unit, "Ad unit " + unit, image, "Install"));
        } else {
            builder.contentListener.onContentAdLoaded(new NativeContentAd("AD " + unit, "Ad unit " + unit, image));
        }
        if (builder.adListener != null) builder.adListener.onAdLoaded();
    }

    public static class Builder {
        final Context context;
        final String adUnitId;
        NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
        NativeContentAd.OnContentAdLoadedListener contentListener;
        AdListener adListener;
        NativeAdOptions options;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            appInstallListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            this.options = options;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
