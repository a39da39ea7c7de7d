package com.google.android.gms.maps.model;

/** Stand-in for Maps marker options; a(String), b(String), a(boolean) are the calls as written. */
public class MarkerOptions {
    public LatLng position;
    public String title;
    public String snippet;
    public BitmapDescriptor icon;
    public boolean visible = true;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** As called: the title. */
    public MarkerOptions a(String title) {
        this.title = title;
        return this;
    }

    /** As called: the snippet under the title. */
    public MarkerOptions b(String snippet) {
        this.snippet = snippet;
        return this;
    }

    /** As called: whether the marker shows. */
    public MarkerOptions a(boolean visible) {
        this.visible = visible;
        return this;
    }
}
