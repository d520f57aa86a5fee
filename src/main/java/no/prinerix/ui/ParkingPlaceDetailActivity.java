/*
 * Hosts ParkingPlaceDetailFragment, handing it the ParkingPlace parcelable that arrived under the
 * item_id extra, and sends Up navigation to ParkingPlaceListActivity.
 */
package no.prinerix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import no.prinerix.R;

public class ParkingPlaceDetailActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parkingplace_detail);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Only on first creation; after recreation the fragment manager restores the existing
		// fragment with its arguments, and adding again would stack a second one.
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			arguments.putParcelable("item_id", getIntent().getParcelableExtra("item_id"));
			ParkingPlaceDetailFragment fragment = new ParkingPlaceDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().add(R.id.parkingplace_detail_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if (item.getItemId() == android.R.id.home) {

			NavUtils.navigateUpTo(this, new Intent(this, ParkingPlaceListActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
