package no.prinerix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import no.prinerix.R;

/**
 * Shows a parking place on the map together with the user's own position, so the way there can
 * be followed.
 */
public class RouteActivity extends ActionBarActivity {
    private static final String EXTRA_LONGITUDE = "longitude";
    private static final String EXTRA_LATITUDE = "latitude";

    /**
     * Longitude comes before latitude.
     */
    public static void start(Context context, double lon, double lat) {
        Intent intent = new Intent(context, RouteActivity.class);
        intent.putExtra(EXTRA_LONGITUDE, lon);
        intent.putExtra(EXTRA_LATITUDE, lat);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route);

        LatLng place = new LatLng(getIntent().getDoubleExtra(EXTRA_LATITUDE, 0),
                getIntent().getDoubleExtra(EXTRA_LONGITUDE, 0));
        GoogleMap map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                .getMap();
        // The map is null when Google Play services are not available.
        if (map != null) {
            map.setMyLocationEnabled(true);
            map.addMarker(new MarkerOptions().position(place));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(place, 15));
        }
    }
}
