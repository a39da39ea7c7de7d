/*
 * Holds integer resource ids for the tile ad's slide-in and slide-out animations, grouped under
 * Anim.
 */
package com.flurry.android.ads.resources;

public final class FlurryResources {

    /** Animation resource ids. */
    public static final class Anim {

        public static final int tile_ad_slide_in_anim = 2130771998;

        public static final int tile_ad_slide_out_anim = 2130771999;
    }

}
