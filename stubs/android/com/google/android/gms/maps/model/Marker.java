/*
 * Stand-in for the Google Maps SDK (a renderer that can't be had here): a marker on the map, made
 * by GoogleMap.addMarker.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng mPosition;
    private final String mTitle;
    private BitmapDescriptor mIcon;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mIcon = options.getIcon();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    /**
     * Stand-in only: the icon now shown.
     */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
