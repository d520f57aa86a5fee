/*
 * Swaps a ListFragment between its built-in progress view and its list while a request runs. The
 * progress view shows at construction, and the list comes back on every outcome. Unlike the
 * fragment variant, it holds the fragment directly, not weakly.
 */
package no.prinerix.network;

import android.support.v4.app.ListFragment;
import android.util.Log;

import no.prinerix.data.entity.ErrorResponse;

public abstract class ListFragmentErrorRequestListener<T> extends BaseErrorRequestListener<T> {

    private final ListFragment mFragment;

    public ListFragmentErrorRequestListener(ListFragment fragment) {
        super(fragment.getActivity());
        mFragment = fragment;
        progress(true);
    }

    @Override
    public void onRequestFailure(int code, ErrorResponse errorResponse) {
        super.onRequestFailure(code, errorResponse);
        progress(false);
    }

    @Override
    public void onNoNetwork() {
        progress(false);
        super.onNoNetwork();
    }

    @Override
    public void onRequestSuccess(T result) {
        Log.d("Progress", "onRequestSuccess");
        progress(false);
    }

    private void progress(boolean show) {
        // setListShown(false) shows the progress view, and true shows the list.
        mFragment.setListShown(!show);
    }
}
