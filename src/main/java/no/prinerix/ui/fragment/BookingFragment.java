/*
 * Lists the logged-in user's orders from the order place content provider, optionally limited to a
 * booked-at window. newInstance stores the window in the arguments, and onCreate reads it back.
 * onViewCreated starts the cursor loader, and onCreateLoader builds the query that onLoadFinished
 * hands to an OrderAdapter. Tapping a row rebuilds the Order from the cursor and opens
 * PlaceInfoActivity with true.
 */
package no.prinerix.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import no.prinerix.R;
import no.prinerix.data.LoginManager;
import no.prinerix.data.Projections;
import no.prinerix.data.entity.Order;
import no.prinerix.data.entity.user.User;
import no.prinerix.ui.OrderAdapter;
import no.prinerix.ui.PlaceInfoActivity;
import no.prinerix.ui.base.BaseAppListFragment;

public class BookingFragment extends BaseAppListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final String BEGIN = "begin";
    private static final String END = "end";
    public static final int LOADER = 1;
    private String begin, end;

    public static BookingFragment newInstance(long begin, long end) {
        BookingFragment fragment = new BookingFragment();
        Bundle args = new Bundle();
        // Bounds are kept as strings because they are bound directly as selection arguments; for
        // example, 1000 becomes "1000".
        args.putString(BEGIN, String.valueOf(begin));
        args.putString(END, String.valueOf(end));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without arguments, begin and end stay null, so every order of the user is listed.
     */
    public static BookingFragment newInstance() {
        return new BookingFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args;
        if ((args = getArguments()) != null) {
            begin = args.getString(BEGIN);
            end = args.getString(END);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onCreateLoader does not read the Bundle.EMPTY args; the query depends only on begin, end
        // and the current user.
        getLoaderManager().initLoader(LOADER, Bundle.EMPTY, this);
        setEmptyText(getString(R.string.empty_text_no_booking));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        try {
            // If the adapter item is not a Cursor, the ClassCastException is logged and the click
            // does nothing.
            Cursor cursor = (Cursor) l.getAdapter().getItem(position);
            Order order = new Order();
            order.loadFromSimpleView(cursor);
            PlaceInfoActivity.start(getActivity(), order, true);
        } catch (ClassCastException e) {
            Log.e(BookingFragment.class.getCanonicalName(),
                    "No cursor in separation section " + e.getMessage());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case LOADER:
                User user = LoginManager.getUser();
                // With no logged-in user, no loader is built and null is returned.
                if (user != null) {
                    String selection = "orders_user_id = ?";
                    String[] selectionArgs = {String.valueOf(user.getId())};
                    // Both bounds are required, and they form a half-open range: begin "100" and
                    // end "200" give the arguments user id, "100", "200" and match a booking at
                    // 100 but not one at 200.
                    if (begin != null && end != null) {
                        selection += " AND orders_booked_at >= ? AND orders_booked_at < ?";
                        selectionArgs = new String[]{
                                String.valueOf(user.getId()), begin, end};
                    }
                    // Rows sort by purchased status ascending, then newest booking first.
                    loader = new CursorLoader(getActivity(),
                            Projections.OrderPlaceViewQuery.CONTENT_URI,
                            Projections.OrderPlaceViewQuery.All.PROJECTION,
                            selection, selectionArgs,
                            "orders_status_for_purchased ASC, orders_booked_at DESC");
                }
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        switch (loader.getId()) {
            case LOADER:
                // Each finished load installs a new adapter over the new cursor.
                setListAdapter(new OrderAdapter(getActivity(), data));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
