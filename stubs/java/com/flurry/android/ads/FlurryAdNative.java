package com.flurry.android.ads;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for a Flurry native ad: fetchAd fills plain assets made from the ad space name and
 * reports onFetched (an empty ad space reports a FETCH error), without the assets named in lacking;
 * setAsset lets a fetch source put other assets; the tracking view is kept.
 */
public class FlurryAdNative {
    public static final Set<String> lacking = new HashSet<>();

    private final String adSpace;
    private final Map<String, FlurryAdNativeAsset> assets = new LinkedHashMap<>();
    private FlurryAdNativeListener listener;
    private View trackingView;
    private boolean destroyed;

    public FlurryAdNative(Context context, String adSpace) {
        this.adSpace = adSpace;
    }

    public void setListener(FlurryAdNativeListener listener) {
        this.listener = listener;
    }

    public void fetchAd() {
        if (TextUtils.isEmpty(adSpace)) {
            if (listener != null) listener.onError(this, FlurryAdErrorType.FETCH, 1);
            return;
        }
        setAsset("headline", "AD " + adSpace);
        setAsset("source", adSpace);
        setAsset("secImage", "http://ads.example/" + Uri.encode(adSpace) + "/icon.png");
        setAsset("secHqImage", "http://ads.example/" + Uri.encode(adSpace) + "/image.png");
        setAsset("callToAction", "Open");
        assets.keySet().removeAll(lacking);
        if (listener != null) listener.onFetched(this);
    }

    public void setAsset(String name, String value) {
        assets.put(name, new FlurryAdNativeAsset(name, value));
    }

    public FlurryAdNativeAsset getAsset(String name) {
        return assets.get(name);
    }

    public void setTrackingView(View view) {
        trackingView = view;
    }

    public void removeTrackingView() {
        trackingView = null;
    }

    public View getTrackingView() {
        return trackingView;
    }

    public void destroy() {
        destroyed = true;
        assets.clear();
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
