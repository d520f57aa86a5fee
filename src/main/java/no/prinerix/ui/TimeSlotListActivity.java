/*
 * Lists the time slots of one parking place, whose id comes from the start intent, and lets the
 * owner add slots, edit them and set a daily price. The activity hosts PlaceholderFragment, which
 * starts a server request for the slots and two cursor loaders over the app's content provider:
 * one for the slots sorted by start time, one for the place's daily price. The daily price is
 * shown in a list header above the slots. The add button and a tap on a slot open
 * CreateEditTimeSlotFragment as a dialog, while a tap on the price header opens a dialog that
 * sends a new daily price to the server. Up navigation rebuilds the parking place editor from the
 * provider row when that row exists.
 */
package no.prinerix.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.pwittchen.kirai.library.Kirai;
import com.github.pwittchen.kirai.library.Piece;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;

import no.prinerix.R;
import no.prinerix.data.LoginManager;
import no.prinerix.data.Projections;
import no.prinerix.data.PrineRixProvider;
import no.prinerix.data.entity.ParkingPlace;
import no.prinerix.data.entity.TimeSlot;
import no.prinerix.network.FragmentProgressErrorRequestListener;
import no.prinerix.network.ListFragmentErrorRequestListener;
import no.prinerix.network.request.TimeslotListRequest;
import no.prinerix.network.request.UpdateOwnParkingPlaceRequest;
import no.prinerix.ui.base.BaseAppActivity;
import no.prinerix.ui.base.BaseAppListFragment;
import no.prinerix.ui.fragment.CreateEditTimeSlotFragment;

import solutions.rii.bootstrap.util.ColorUtils;
import solutions.rii.bootstrap.util.Formatter;

/**
 * Activity which displays a list of time slots for a given parking place.
 */
public class TimeSlotListActivity extends BaseAppActivity implements CreateEditTimeSlotFragment.OnTimeSlotSaveListener {

    /**
     * Read from the intent with a default of 0, and used both to create the fragment and to pick
     * the up-navigation target.
     */
    private long mParkingPlaceId;

    /**
     * Uses the fragment's argument key as the intent extra name, so both the intent and the
     * fragment arguments share one key string.
     */
    public static void start(Context context, long parkingPlaceId) {
        Intent intent = new Intent(context, TimeSlotListActivity.class);
        intent.putExtra(PlaceholderFragment.ARG_PARKING_PLACE_ID, parkingPlaceId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_slop_list);
        mParkingPlaceId = getIntent().getLongExtra(PlaceholderFragment.ARG_PARKING_PLACE_ID, 0);

        // After a recreation the fragment manager restores the existing fragment, so adding it
        // again would put a second list in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, PlaceholderFragment.newInstance(mParkingPlaceId)).commit();
        }

        findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewTimeSlot();
            }
        });
    }

    /**
     * Passing only the parking place id opens the dialog for a new slot; editing in the fragment
     * also passes the slot id.
     */
    private void createNewTimeSlot() {
        CreateEditTimeSlotFragment.newInstance(mParkingPlaceId).show(getSupportFragmentManager(), CreateEditTimeSlotFragment.class.getSimpleName());
    }

    @Override
    public void onTimeSlotSaved() {
        // Nothing for now.
    }

    @Override
    public void onTimeSlotDeleted() {
        // Nothing for now.
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        Intent startIntent;
        // Looks up the parking place row by id to decide where up navigation goes.
        Cursor c = getContentResolver().query(PrineRixProvider.contentUri("parking_place", mParkingPlaceId), null, null, null, null);
        // A found row is loaded into a ParkingPlace and passed whole. Without a row, a positive id
        // still opens the editor by id with false as its third argument. An id of 0 or less falls
        // back to the default parent. The cursor is closed on each branch.
        if (c.moveToFirst()) {
            ParkingPlace place = new ParkingPlace();
            place.loadFromCursor(c);
            c.close();
            startIntent = CreateEditParkingPlaceActivity.getStartIntent(this, place);
        } else {
            if (mParkingPlaceId > 0) {
                c.close();
                startIntent = CreateEditParkingPlaceActivity.getStartIntent(this, mParkingPlaceId, false);
            } else {
                c.close();
                startIntent = super.getSupportParentActivityIntent();
            }
        }

        return startIntent;
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends BaseAppListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * Loader ids that onCreateLoader and onLoadFinished switch on to tell the slot cursor from
         * the price cursor.
         */
        public static final int LOADER_TIMESLOTS = 1;
        public static final int LOADER_PRICE = 2;
        private static final String ARG_PARKING_PLACE_ID = "parking_place_id";

        private long parkingPlaceId;
        private TextView mPrice24;
        private TextView mPrice24Label;
        private TextView mPrice24Hint;
        private View mHeader;
        /**
         * Currency code of the logged-in user, read once in onCreate and used to format every
         * price in the list and the header.
         */
        private String mCurrency;
        /**
         * Boxed so that null means no positive daily price has been shown yet; the price dialog
         * only pre-fills its field when this is set.
         */
        private Float mPrice;

        public static PlaceholderFragment newInstance(long parkingPlaceId) {
            Bundle bundle = new Bundle(1);
            bundle.putLong(ARG_PARKING_PLACE_ID, parkingPlaceId);
            PlaceholderFragment fragment = new PlaceholderFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // getArguments is expected to hold the id, because newInstance is the way the fragment
            // is built with its arguments.
            parkingPlaceId = getArguments().getLong(ARG_PARKING_PLACE_ID);
            mCurrency = LoginManager.getUser().getCurrency().getCode();
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader loader = null;
            switch (id) {
                case LOADER_TIMESLOTS:
                    // Selects only this place's slots and orders them by start_at, so the list
                    // runs in time order.
                    loader = new CursorLoader(getActivity(), Projections.TimeSlotTableQuery.CONTENT_URI, Projections.TimeSlotTableQuery.All.PROJECTION, "parking_place_id = ?", new String[]{String.valueOf(parkingPlaceId)}, "start_at");
                    break;
                case LOADER_PRICE:
                    // Queries the single parking place row with only the price columns, which
                    // onLoadFinished reads by a fixed index.
                    loader = new CursorLoader(getActivity(), PrineRixProvider.contentUri("parking_place", parkingPlaceId), Projections.ParkingPlaceTableQuery.Price.PROJECTION, null, null, null);
                    break;
            }
            return loader;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            ListView listView = (ListView) view.findViewById(android.R.id.list);
            // The header is inflated here without being attached; it is added to the list later,
            // once the list view is available.
            mHeader = inflater.inflate(R.layout.item_timeslot_price_24, listView, false);
            mPrice24 = (TextView) mHeader.findViewById(R.id.price_24);
            mPrice24Label = (TextView) mHeader.findViewById(R.id.price_24_label);
            mPrice24Hint = (TextView) mHeader.findViewById(R.id.hint);
            return view;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The header is added here, before the slot loader can call setListAdapter, since some
            // platform versions reject a header added after the adapter is set.
            getListView().addHeaderView(mHeader);
        }

        @Override
        public void onViewCreated(final View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            setEmptyText(getText(R.string.time_slots_empty));
            // The server request runs alongside the local loaders. When it returns no slots, the
            // create dialog opens at once so the owner can add a first one.
            getSpiceManager().execute(new TimeslotListRequest(getActivity(), parkingPlaceId), new ListFragmentErrorRequestListener<TimeSlot.TimeSlotList>(this) {


                @Override
                public void onRequestSuccess(TimeSlot.TimeSlotList timeSlots) {
                    super.onRequestSuccess(timeSlots);
                    if (timeSlots.isEmpty()) {
                        ((TimeSlotListActivity) getActivity()).createNewTimeSlot();
                    }
                }
            });
            // The loaders read the provider, so the list and header show stored data and refresh
            // as the provider's content changes.
            getLoaderManager().initLoader(LOADER_TIMESLOTS, Bundle.EMPTY, this);
            getLoaderManager().initLoader(LOADER_PRICE, Bundle.EMPTY, this);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            switch (loader.getId()) {
                case LOADER_TIMESLOTS:
                    // Columns are bound in order to the start, end and price views of each row.
                    String[] from = {"start_at", "end_at", "price"};
                    SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.item_time_slot, data, from, new int[]{R.id.map_date_start, R.id.map_date_end, R.id.price}, 0);
                    final int gray = getResources().getColor(R.color.color_gray);
                    adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                        @Override
                        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                            boolean result = false;
                            switch (view.getId()) {
                                case R.id.map_date_start:
                                case R.id.map_date_end:
                                    // Stored times are seconds, so they are scaled to milliseconds
                                    // for Date; for example 1,000 becomes 1,000,000.
                                    long date = cursor.getLong(columnIndex) * 1000;
                                    String strDate = Formatter.DATE_FORMAT.format(new Date(date));
                                    String strTime = Formatter.TIME_FORMAT.format(new Date(date));
                                    // Builds two lines: the time in large text, then the date in
                                    // gray beneath it.
                                    CharSequence text = Kirai.from("{time}<br/>{date}")
                                            .put(Piece.put("time", strTime).big())
                                            .put(Piece.put("date", strDate).color(ColorUtils.colorToHex(gray)))
                                            .format();
                                    ((TextView) view).setText(text);
                                    result = true;
                                    break;

                                case R.id.price:
                                    CharSequence price = Formatter.formatPrice(mCurrency, cursor.getFloat(columnIndex));
                                    ((TextView) view).setText(price);

                                    result = true;
                                    break;
                            }
                            // Returning true tells the adapter this view was filled here; false
                            // leaves any other view to the adapter's default binding.
                            return result;
                        }
                    });
                    setListAdapter(adapter);
                    break;

                case LOADER_PRICE:
                    // An empty cursor leaves the header unchanged, while a price of 0 or less
                    // shows the hint asking for a daily price.
                    if (data.moveToFirst()) {
                        float price = data.getFloat(Projections.ParkingPlaceTableQuery.Price.INDEX_DAILY_PRICE);
                        if (price > 0) {
                            setPrice24(price);
                        } else {
                            mPrice24Hint.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
        }

        /**
         * Shows the daily price in the header, hides the hint and removes the compound drawables.
         * It also stores the value so the dialog can pre-fill it.
         */
        private void setPrice24(float price) {
            mPrice24Label.setText(R.string.time_slots_price24);
            mPrice24Hint.setVisibility(View.GONE);
            mPrice24.setText(Formatter.formatPrice(mCurrency, price));
            mPrice24.setCompoundDrawables(null, null, null, null);
            mPrice = price;
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            super.onListItemClick(l, v, position, id);

            // Slot rows carry their positive row id and open the slot editor; a tap on the header,
            // which has no positive id, opens the daily price dialog instead.
            if (id > 0) {
                CreateEditTimeSlotFragment.newInstance(id, parkingPlaceId).show(getFragmentManager(), CreateEditTimeSlotFragment.class.getSimpleName());
            } else {
                final FragmentActivity activity = getActivity();
                new MaterialDialog.Builder(activity).callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        MaterialEditText editText = (MaterialEditText) dialog.getCustomView();
                        // The pattern takes digits with up to two decimals in the default locale's
                        // format. Parsing stops at the first unreadable character, so 12.5 gives
                        // 12.5 and 12abc gives 12, while text with no leading number throws
                        // ParseException.
                        DecimalFormat format = new DecimalFormat("0.##");
                        try {
                            float newPrice = format.parse(editText.getText().toString()).floatValue();
                            ParkingPlace newPlace = new ParkingPlace();
                            newPlace.setDailyPrice(newPrice);
                            newPlace.setId(parkingPlaceId);
                            // Only the id and the new daily price are set on the ParkingPlace sent
                            // to the server. The header is then updated from the price in the
                            // server's reply.
                            PlaceholderFragment.this.getSpiceManager().execute(new UpdateOwnParkingPlaceRequest(activity, newPlace, null), new FragmentProgressErrorRequestListener<ParkingPlace>(PlaceholderFragment.this) {
                                @Override
                                public void onRequestSuccess(ParkingPlace parkingPlace) {
                                    super.onRequestSuccess(parkingPlace);
                                    setPrice24(parkingPlace.getDailyPrice());
                                }
                            });
                        } catch (ParseException e) {

                        }
                        // With autoDismiss turned off, each button callback closes the dialog
                        // itself; a price that fails to parse just closes the dialog without
                        // sending anything.
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        dialog.dismiss();
                    }
                }).positiveText(R.string.action_add).negativeText(R.string.cancel).autoDismiss(false)
                        .showListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                // When the dialog opens, its field is pre-filled with the last
                                // shown daily price, if one is known.
                                MaterialEditText editText = (MaterialEditText) ((MaterialDialog) dialog).getCustomView();
                                if (editText != null && mPrice != null) {
                                    editText.setText(Formatter.formatPrice(mPrice));
                                }
                            }
                        }).customView(R.layout.item_timeslot_price_dialog, false).show();
            }
        }
    }

}
