package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;

/** Stand-in for the Google Mobile Ads native ad mapper base: keeps extras and override flags; view tracking hooks. */
public abstract class NativeAdMapper {
    private Bundle extras = new Bundle();
    private boolean overrideClickHandling;
    private boolean overrideImpressionRecording;

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setOverrideClickHandling(boolean override) {
        overrideClickHandling = override;
    }

    public boolean getOverrideClickHandling() {
        return overrideClickHandling;
    }

    public void setOverrideImpressionRecording(boolean override) {
        overrideImpressionRecording = override;
    }

    public boolean getOverrideImpressionRecording() {
        return overrideImpressionRecording;
    }

    public void trackView(View view) {
    }

    public void untrackView(View view) {
    }
}
