package no.prinerix.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import no.prinerix.data.entity.Order;
import no.prinerix.data.entity.ParkingPlace;
import no.prinerix.ui.RouteActivity;

public class DirectionsUtil {

    /**
     * Starts turn-by-turn directions to the place in a navigation app. Without such an app the
     * route is shown in RouteActivity. The order is not needed for the route: a booked place has
     * the same position.
     */
    public static void launchDirectionsOrMapsActivity(Activity activity, ParkingPlace place, Order order) {
        double lat = place.getLatitude();
        double lon = place.getLongitude();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lon));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            // RouteActivity takes the longitude first.
            RouteActivity.start(activity, lon, lat);
        }
    }
}
