package solutions.rii.bootstrap.widget;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

import solutions.rii.bootstrap.location.AddressHelper;

/**
 * Adapter for showing auto complete list of places from Google Map Api.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {


    /**
     * Read and replaced on the UI thread only, in publishResults.
     */
    private ArrayList<String> resultList = new ArrayList<String>();

    /**
     * Stored the needed API key for the required request.
     */
    private String apiKey = null;

    /**
     * Constructor.
     *
     * @param context     Context.
     */
    public PlacesAutoCompleteAdapter(final Context context) {
        super(context, android.R.layout.simple_dropdown_item_1line);
        // The same exception is thrown whether the package lookup fails or the meta-data key is
        // absent, so construction never yields an adapter without a key.
        final IllegalStateException illegalStateException = new IllegalStateException(
                "No API key for getting places. Define your Browser key in Google Developer "
                        + "Console");
        try {
            final ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // The key is read from the application's manifest meta-data under this exact name.
            apiKey = ai.metaData.getString("com.google.android.maps.PLACES_API_KEY");
        } catch (final PackageManager.NameNotFoundException e) {
            throw illegalStateException;
        }
        if (apiKey == null) {
            throw illegalStateException;
        }
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public String getItem(final int index) {
        return resultList.get(index);
    }

    @Override
    public Filter getFilter() {
        // Each call builds a fresh filter with its own throttle state and its own Handler.
        return new AutocompleteFilter(apiKey);
    }

    /**
     * Class for filtering adapter by Google map api.
     */
    private class AutocompleteFilter extends Filter {
        public static final int DELAY_MILLIS = 500;
        private final Handler mHandler;
        private final String apiKey;
        private FilterResults mFilterResults;

        /**
         * Gates lookups: it becomes false after a lookup and true again DELAY_MILLIS after the
         * latest call.
         */
        private volatile boolean mReady = true;

        /**
         * The latest input that arrived while not ready. It is looked up once ready again, so the
         * suggestions follow the final text.
         */
        private volatile CharSequence mSkipped;

        private Runnable readyRunnable = new Runnable() {

            @Override
            public void run() {
                mReady = true;
                if (mSkipped != null) {
                    filter(mSkipped);
                }
            }
        };

        /**
         * Constructor.
         *
         * @param apiKey Stored the needed API key for the required request.
         */
        private AutocompleteFilter(final String apiKey) {
            this.apiKey = apiKey;
            // The no-argument Handler binds to the looper of the thread that calls getFilter, so
            // that thread must have one.
            mHandler = new Handler();
        }

        /**
         * Perform autocomplete through Google Api.
         *
         * @param input Input for the Google Api.
         * @return Returns list of suggested places.
         */
        private ArrayList<String> autocomplete(final String input) {
            return AddressHelper.autocompleteStatic(apiKey, input);
        }

        @Override
        protected FilterResults performFiltering(final CharSequence constraint) {
            if (mFilterResults == null) {
                mFilterResults = new FilterResults();
            }
            // While not ready, the previous results object is returned unchanged, and keystrokes
            // arriving in quick succession reuse the last list until the latest is looked up.
            if (constraint != null && mReady) {
                mSkipped = null;
                final ArrayList<String> list = autocomplete(constraint.toString());
                mFilterResults.values = list;
                mFilterResults.count = list.size();

                mReady = false;
            } else {
                mSkipped = constraint;
            }

            // Throttle requests: clear pending Runnables and become ready again
            // DELAY_MILLIS after the last call.
            mHandler.removeCallbacks(readyRunnable);
            // Each call pushes the reset back. With calls at 0, 300 and 600 ms, mReady stays false
            // until 1100 ms.
            mHandler.postDelayed(readyRunnable, DELAY_MILLIS);

            return mFilterResults;
        }

        @Override
        protected void publishResults(final CharSequence constraint,
                                      final FilterResults results) {
            // The list is replaced here, on the UI thread that reads it. Null or empty results
            // invalidate the list rather than just refreshing it.
            if (results != null && results.values != null) {
                resultList = (ArrayList<String>) results.values;
            }
            if (results != null && results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
