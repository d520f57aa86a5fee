/*
 * The fragment reads a whole ParkingPlace from its arguments and fills three text views with its
 * address, its daily price formatted in the place's currency, and its size in metres. When the
 * argument holds no place, the inflated layout is returned unchanged.
 */
package no.prinerix.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import no.prinerix.R;
import no.prinerix.data.entity.ParkingPlace;

import solutions.rii.bootstrap.util.Formatter;

/**
 * Shows the address, daily price and size of the ParkingPlace passed as argument "item_id".
 */
public class ParkingPlaceDetailFragment extends Fragment {
    /**
     * Despite its name, this key carries the whole parcelled ParkingPlace, not just an id.
     */
    private static final String ARG_ITEM_ID = "item_id";

    public ParkingPlaceDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_parkingplace_detail, container, false);
        // Arguments must be set when the fragment is created; getArguments() would otherwise be
        // null.
        ParkingPlace place = getArguments().getParcelable(ARG_ITEM_ID);
        if (place != null) {
            ((TextView) root.findViewById(R.id.address)).setText(place.getAddress());
            ((TextView) root.findViewById(R.id.price)).setText(
                    Formatter.formatPrice(place.getCurrencyCode(), place.getDailyPrice()));
            ((TextView) root.findViewById(R.id.size)).setText(getString(
                    R.string.parking_place_size_format, place.getWidthInM(), place.getLengthInM()));
        }
        return root;
    }
}
