/*
 * Stand-in for the Google Maps SDK (a renderer that can't be had here; the served
 * play-services-maps is androidx-based and has no getMap()): a fragment showing a plain view,
 * whose GoogleMap keeps the state the app sets.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap mMap;

    /**
     * The map of this fragment, or null while the fragment is not attached.
     */
    public GoogleMap getMap() {
        if (mMap == null && getActivity() != null) {
            mMap = new GoogleMap(getActivity().getApplicationContext());
        }
        return mMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFE5E3DF);
        // The map counts as rendered once its view is attached.
        view.post(new Runnable() {
            @Override
            public void run() {
                GoogleMap map = getMap();
                if (map != null) {
                    map.onMapLoaded();
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        // Stops the location updates of the my-location layer.
        if (mMap != null) {
            mMap.setMyLocationEnabled(false);
        }
        super.onDestroy();
    }
}
