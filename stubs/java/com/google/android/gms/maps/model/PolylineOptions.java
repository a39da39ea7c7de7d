package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Maps polyline options: points and width in pixels. */
public class PolylineOptions {
    public final List<LatLng> points = new ArrayList<>();
    public float width = 10;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }
}
