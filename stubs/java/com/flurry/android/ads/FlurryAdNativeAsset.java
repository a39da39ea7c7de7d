package com.flurry.android.ads;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Stand-in for a Flurry native ad asset: a named value; loadAssetIntoView puts the text into a
 * TextView or a plain placeholder image (described by the value) into an ImageView.
 */
public class FlurryAdNativeAsset {
    private final String name;
    private final String value;

    public FlurryAdNativeAsset(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void loadAssetIntoView(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setText(value);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(new ColorDrawable(Color.LTGRAY));
            view.setContentDescription(value);
        }
    }
}
