package no.prinerix.util;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class MapUtils {

    /**
     * Street-level zoom used when there is a single point to show.
     */
    private static final float SINGLE_POINT_ZOOM = 15f;

    /**
     * Moves the camera so every point is visible, with padding in pixels around them. The map must
     * already be laid out. A single point is centred at street level; no points leave the camera
     * where it is.
     */
    public static void zoomToFitAllMarkers(GoogleMap map, int padding, LatLng... points) {
        if (points == null || points.length == 0) {
            return;
        }
        if (points.length == 1) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(points[0], SINGLE_POINT_ZOOM));
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : points) {
            builder.include(point);
        }
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding));
    }
}
