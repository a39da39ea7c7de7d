package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Maps polyline options: points and width (a(float) as called). */
public class PolylineOptions {
    public final List<LatLng> points = new ArrayList<>();
    public float width = 10;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    /** As called: the line width in pixels. */
    public PolylineOptions a(float width) {
        this.width = width;
        return this;
    }
}
