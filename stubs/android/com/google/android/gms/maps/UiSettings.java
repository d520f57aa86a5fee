/*
 * Stand-in for the Google Maps SDK (a renderer that can't be had here): the map's UI switches.
 */
package com.google.android.gms.maps;

public class UiSettings {
    private boolean mMapToolbarEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }
}
