/*
 * Stand-in for the Google Maps SDK (a renderer that can't be had here): a camera move, made by
 * CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /**
     * The camera after this move from {@code current}.
     */
    abstract CameraPosition apply(CameraPosition current);
}
