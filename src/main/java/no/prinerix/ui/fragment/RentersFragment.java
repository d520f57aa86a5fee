/*
 * Lists orders that have no user id, optionally within a booked-at window, from the order place
 * content provider. The factory methods store the window and a period in the arguments, and
 * onViewCreated starts the loader. When any rows exist, onLoadFinished puts a header built by
 * OrderAdapter.getHeader for that period above them. Tapping a row opens PlaceInfoActivity with
 * false.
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
import no.prinerix.data.Projections;
import no.prinerix.data.entity.Order;
import no.prinerix.ui.OrderAdapter;
import no.prinerix.ui.PlaceInfoActivity;
import no.prinerix.ui.base.BaseAppListFragment;

public class RentersFragment extends BaseAppListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final String BEGIN = "begin";
    private static final String END = "end";
    public static final int LOADER = 1;
    private static final String PERIOD ="period" ;
    private String begin, end;
    private View header;
    /**
     * Only passed to OrderAdapter.getHeader; it is 0 when absent from the arguments.
     */
    private int period;

    public static RentersFragment newInstance(int period) {
        RentersFragment fragment = new RentersFragment();
        Bundle args = new Bundle();
        args.putInt(PERIOD, period);
        fragment.setArguments(args);
        return fragment;
    }
    public static RentersFragment newInstance(long begin, long end, int period) {
        RentersFragment fragment = new RentersFragment();
        Bundle args = new Bundle();
        // Bounds become strings because they are bound as selection arguments.
        args.putString(BEGIN, String.valueOf(begin));
        args.putString(END, String.valueOf(end));
        args.putInt(PERIOD,period);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            begin = getArguments().getString(BEGIN);
            end = getArguments().getString(END);
            period=getArguments().getInt(PERIOD);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getLoaderManager().initLoader(LOADER, Bundle.EMPTY, this);
        setEmptyText(getString(R.string.renters_empty_text));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case LOADER:
                String selection = "orders_user_id ISNULL";
                // The arguments are null when the query is unbounded, since the base selection has
                // no placeholders.
                String[] selectionArgs = null;
                if (begin != null && end != null) {
                    // Half-open window: begin "100" and end "200" match a booking at 100 but not
                    // one at 200.
                    selection += " AND orders_booked_at >= ? AND orders_booked_at < ?";

                    selectionArgs = new String[]{begin, end};
                }
                loader = new CursorLoader(getActivity(),
                        Projections.OrderPlaceViewQuery.CONTENT_URI,
                        Projections.OrderPlaceViewQuery.All.PROJECTION,
                        selection, selectionArgs,
                        "orders_status_for_purchased ASC, orders_booked_at DESC");
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER:
                // The previous header is removed first, so repeated loads do not stack headers.
                if (header != null) {
                    getListView().removeHeaderView(header);
                }
                // An empty result gets no header, and the old one is already gone by this point.
                if (data.getCount() > 0) {
                    header = OrderAdapter.getHeader(data, getListView(), getActivity(),period);
                    // The adapter is cleared first because ListView on older platform versions
                    // rejects addHeaderView once an adapter is set.
                    setListAdapter(null);
                    // The header has no data object and is not selectable, so it does not respond
                    // as a list item.
                    getListView().addHeaderView(header, null, false);
                }

                // Set on every load, empty or not, so the empty text shows when there are no rows.
                setListAdapter(new OrderAdapter(getActivity(), data));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        try {
            // Positions come from the list's own adapter, which includes the header row; a
            // non-Cursor item is logged and ignored.
            Cursor cursor = (Cursor) l.getAdapter().getItem(position);
            Order order = new Order();
            order.loadFromSimpleView(cursor);
            PlaceInfoActivity.start(getActivity(), order, false);
        } catch (ClassCastException e) {
            Log.e(RentersFragment.class.getCanonicalName(),
                    "No cursor in separation section " + e.getMessage());
        }
    }
}
