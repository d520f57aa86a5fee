/*
 * Stand-in for the Google Maps SDK (a renderer that can't be had here): keeps the markers, camera,
 * padding, my-location layer and listeners the app sets, and draws nothing. Touch on markers and
 * on the map is delivered through performMarkerClick / performMapClick.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    private final Context mContext;
    private final List<Marker> mMarkers = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private final int[] mPadding = new int[4];
    private boolean mMyLocationEnabled;
    private Location mMyLocation;
    private boolean mLoaded;
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMapLoadedCallback mOnMapLoadedCallback;
    private OnMyLocationChangeListener mOnMyLocationChangeListener;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mMyLocation = location;
            if (mOnMyLocationChangeListener != null) {
                mOnMyLocationChangeListener.onMyLocationChange(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    GoogleMap(Context context) {
        mContext = context;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    /**
     * Removes all markers.
     */
    public void clear() {
        mMarkers.clear();
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.apply(mCameraPosition);
    }

    /**
     * Moves at once; nothing is drawn, so there is nothing to animate.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadding[0] = left;
        mPadding[1] = top;
        mPadding[2] = right;
        mPadding[3] = bottom;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * The layer follows the device location through LocationManager (needs a location permission).
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == mMyLocationEnabled) {
            return;
        }
        mMyLocationEnabled = enabled;
        LocationManager manager =
                (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (enabled) {
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null
                        && (mMyLocation == null || last.getTime() > mMyLocation.getTime())) {
                    mMyLocation = last;
                }
                manager.requestLocationUpdates(provider, 1000, 0, mLocationListener);
            }
        } else {
            manager.removeUpdates(mLocationListener);
            mMyLocation = null;
        }
    }

    /**
     * The last known device location, or null while the layer is off or has no fix.
     */
    public Location getMyLocation() {
        return mMyLocationEnabled ? mMyLocation : null;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mOnMyLocationChangeListener = listener;
    }

    /**
     * The callback runs once, at once if the map is already rendered.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mOnMapLoadedCallback = callback;
        if (mLoaded) {
            onMapLoaded();
        }
    }

    void onMapLoaded() {
        mLoaded = true;
        OnMapLoadedCallback callback = mOnMapLoadedCallback;
        mOnMapLoadedCallback = null;
        if (callback != null) {
            callback.onMapLoaded();
        }
    }

    /**
     * Stand-in only: the markers currently on the map, in the order they were added.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(mMarkers));
    }

    /**
     * Stand-in only: a tap on the marker. Unless the listener consumes it, the camera centers on
     * the marker.
     */
    public boolean performMarkerClick(Marker marker) {
        if (mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker)) {
            return true;
        }
        mCameraPosition = new CameraPosition(marker.getPosition(), mCameraPosition.zoom,
                mCameraPosition.tilt, mCameraPosition.bearing);
        return false;
    }

    /**
     * Stand-in only: a tap on the map at a point that has no marker.
     */
    public void performMapClick(LatLng point) {
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(point);
        }
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /**
         * @return true if the click is consumed
         */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }
}
