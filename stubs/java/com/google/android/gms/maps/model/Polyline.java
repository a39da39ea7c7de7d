package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for a Maps polyline: keeps its points, width and visibility. */
public class Polyline {
    public final List<LatLng> points;
    public final float width;
    public boolean visible = true;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.points);
        width = options.width;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
