/*
 * Lists parking places through ParkingPlaceListFragment and reacts to its selection callback. When
 * the layout includes a detail container, the selected place is shown in a
 * ParkingPlaceDetailFragment beside the list; otherwise it opens CreateEditParkingPlaceActivity.
 * The add button opens that activity with no place, and Up navigation returns to the parent
 * activity.
 */
package no.prinerix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import no.prinerix.R;
import no.prinerix.data.entity.ParkingPlace;
import no.prinerix.ui.base.BaseAppActivity;

public class ParkingPlaceListActivity extends BaseAppActivity implements ParkingPlaceListFragment.Callbacks {

    public static void start(Context context) {
        final Intent intent = new Intent(context, ParkingPlaceListActivity.class);
        context.startActivity(intent);
    }

    /**
     * True only when the inflated layout contains parkingplace_detail_container; decided once in
     * onCreate.
     */
    private boolean mTwoPane;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parkingplace_list);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The layout variant chosen by the resources decides the mode; in two-pane mode the list
		// fragment is told to activate the clicked item.
		if (findViewById(R.id.parkingplace_detail_container) != null) {
			mTwoPane = true;
			((ParkingPlaceListFragment) getSupportFragmentManager().findFragmentById(R.id.parkingplace_list)).setActivateOnItemClick(true);
		}

        findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateEditParkingPlaceActivity.start(ParkingPlaceListActivity.this);
            }
        });
	}

	@Override
	public void onItemSelected(ParkingPlace parkingPlace) {
		if (mTwoPane) {
            Bundle arguments = new Bundle();
            arguments.putParcelable("item_id", parkingPlace);
            ParkingPlaceDetailFragment fragment = new ParkingPlaceDetailFragment();
            fragment.setArguments(arguments);
            // replace swaps out any earlier detail fragment so only one is shown at a time.
            getSupportFragmentManager().beginTransaction().replace(R.id.parkingplace_detail_container, fragment).commit();
		} else {
            // Single-pane mode opens the editor with the chosen place rather than a detail screen.
            CreateEditParkingPlaceActivity.start(this, parkingPlace);
		}
	}

    /**
     * Up navigation returns to the parent activity with the state switcher set to tab 1,
     * clearing the activities above it instead of creating a new instance.
     * @return Intent for the parent activity
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        Intent parentIntent = super.getSupportParentActivityIntent();
        parentIntent.putExtra(MapsActivity.STATE_SWITCHER_SELECTED, MapsActivity.STATE_MENU);
        parentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return parentIntent;
    }
}
