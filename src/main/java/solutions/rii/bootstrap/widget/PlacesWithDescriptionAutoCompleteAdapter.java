/*
 * Adapter that feeds place predictions to a one-line dropdown, reading the API key from the app's
 * manifest metadata. Its filter reports the adapter's own list as results. After one filtering
 * pass, later calls reuse the previous results until 500 ms pass with no new call. publishResults
 * refreshes the view when the count is positive and invalidates it otherwise.
 */
package solutions.rii.bootstrap.widget;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

import solutions.rii.bootstrap.location.GoogleMapApiResponse;

/**
 * Adapter for showing auto complete list of places from Google Map Api.
 */
public class PlacesWithDescriptionAutoCompleteAdapter
    extends ArrayAdapter<GoogleMapApiResponse.Prediction> implements Filterable {


    /**
     * Read by getCount and getItem; the filter publishes this same list object as its values.
     */
    private List<GoogleMapApiResponse.Prediction> resultList =
        new ArrayList<GoogleMapApiResponse.Prediction>();

    /**
     * Stored the needed API key for the required request.
     */
    private String apiKey;

    /**
     * Constructor.
     *
     * @param context Context.
     */
    public PlacesWithDescriptionAutoCompleteAdapter(final Context context) {
        super(context, android.R.layout.simple_dropdown_item_1line);
        // When the package lookup fails, the stack trace is printed and apiKey stays null rather
        // than the constructor throwing.
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (null != ai) {
            apiKey = ai.metaData.getString("com.google.android.maps.PLACES_API_KEY");
        }
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public GoogleMapApiResponse.Prediction getItem(final int index) {
        return resultList.get(index);
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new filter with its own handler, ready flag and results, so
        // throttling spans calls on one filter instance only.
        return new Filter() {
            public static final int DELAY_MILLIS = 500;
            // The handler binds to the looper of the thread calling getFilter, so readyRunnable
            // runs there.
            private final Handler mHandler = new Handler();
            private FilterResults mFilterResults;

            private boolean mReady = true;

            private Runnable readyRunnable = new Runnable() {

                @Override
                public void run() {
                    mReady = true;
                }
            };
            @Override
            protected FilterResults performFiltering(final CharSequence constraint) {
                if (mFilterResults == null) {
                    mFilterResults = new FilterResults();
                }
                // Null constraints and calls made while not ready leave the previous values and
                // count in place.
                if (constraint != null && mReady) {
                    mFilterResults.values = resultList;
                    mFilterResults.count = resultList.size();

                    mReady = false;
                }

                // Throttle requests: clear pending Runnables and become ready again
                // DELAY_MILLIS after the last call.
                mHandler.removeCallbacks(readyRunnable);
                // Example: calls at 0, 300 and 700 ms keep the filter not ready until 1200 ms,
                // since each call pushes readyRunnable back.
                mHandler.postDelayed(readyRunnable, DELAY_MILLIS);

                return mFilterResults;
            }

            @Override
            protected void publishResults(final CharSequence constraint,
                                          final FilterResults results) {
                // A zero count, such as from an empty list, invalidates the dropdown instead of
                // refreshing it.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
