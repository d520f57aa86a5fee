/*
 * Stand-in for the Google Maps SDK (a renderer that can't be had here): a marker icon, kept as
 * the drawable resource it comes from.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    /**
     * Stand-in only: the drawable resource id.
     */
    public int getResourceId() {
        return mResourceId;
    }
}
