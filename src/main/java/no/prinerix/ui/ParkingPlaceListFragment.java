/*
 * The list shows rows from the parking place table whose user_id is the logged-in user, ordered by
 * address, through a cursor loader. When the user is authorized, a network request is started in
 * parallel, and the loader shows whatever rows are in the table. A click rebuilds a ParkingPlace
 * from the clicked row and passes it to the host activity, which must implement Callbacks.
 */
package no.prinerix.ui;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;

import no.prinerix.R;
import no.prinerix.data.LoginManager;
import no.prinerix.data.Projections;
import no.prinerix.data.entity.ParkingPlace;
import no.prinerix.data.entity.SearchQueryMapBuilder;
import no.prinerix.network.ListFragmentErrorRequestListener;
import no.prinerix.network.request.ParkingPlacesRequest;
import no.prinerix.ui.base.BaseAppListFragment;

/**
 * Lists the logged-in user's own parking places. The request refreshes the user's rows in the
 * provider, and the list shows them through a loader.
 */
public class ParkingPlaceListFragment extends BaseAppListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader id, only needs to be unique within this fragment's LoaderManager.
     */
    private static final int LOADER = 1;

    private Callbacks mCallbacks;
    private SimpleCursorAdapter mAdapter;

    /**
     * Implemented by the host activity.
     */
    public interface Callbacks {
        void onItemSelected(ParkingPlace parkingPlace);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement Callbacks.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(R.string.parking_places_empty));
        // Starts with no cursor until the loader delivers one; the loaded projection must contain
        // the address and details columns and an _id column, which CursorAdapter requires.
        mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2,
                null, new String[]{"address", "details"},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        setListAdapter(mAdapter);
        // The Bundle.EMPTY args are ignored by onCreateLoader.
        getLoaderManager().initLoader(LOADER, Bundle.EMPTY, this);

        if (LoginManager.isAuthorized()) {
            SearchQueryMapBuilder query =
                    new SearchQueryMapBuilder().setUserId(LoginManager.getUserId());
            // The anonymous listener adds nothing on success, since the rows reach the list
            // through the loader rather than through the result.
            getSpiceManager().execute(new ParkingPlacesRequest(getActivity(), query),
                    new ListFragmentErrorRequestListener<ParkingPlace[]>(this) {
                    });
        }
    }

    /**
     * In two-pane mode the clicked row stays highlighted.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // Needs the list view to exist, so it can only be called once the view is created.
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        ParkingPlace place = new ParkingPlace();
        // The adapter's item is its cursor moved to the clicked row, so loadFromCursor reads that
        // row.
        place.loadFromCursor((Cursor) l.getAdapter().getItem(position));
        mCallbacks.onItemSelected(place);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The user id is bound to the ? placeholder as a string, and rows are sorted by address.
        return new CursorLoader(getActivity(), Projections.ParkingPlaceTableQuery.CONTENT_URI,
                Projections.ParkingPlaceTableQuery.All.PROJECTION, "user_id = ?",
                new String[]{String.valueOf(LoginManager.getUserId())}, "address");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader owns and closes the cursors it
        // delivers.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        mAdapter.swapCursor(null);
    }
}
