package com.google.android.gms.maps.model;

/** Stand-in for a Maps marker: keeps its position, title, snippet, icon and visibility. */
public class Marker {
    public LatLng position;
    public String title;
    public String snippet;
    public BitmapDescriptor icon;
    public boolean visible;

    /**
     * Built directly from the options and only stores what the setters give it, whereas Maps
     * markers come from GoogleMap.addMarker and their setters change the drawn marker.
     */
    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getTitle() {
        return title;
    }
}
