/*
 * Shows a fragment's progress indicator from the moment the listener is built until the request
 * succeeds, fails or finds no network. It drives progress only for BaseAppFragment and
 * BaseAppDialogFragment; other fragments get no indicator. The listener should be created right as
 * its request starts. A subclass that overrides onRequestSuccess must call super, or the indicator
 * keeps running.
 */
package no.prinerix.network;

import android.support.v4.app.Fragment;
import android.util.Log;

import java.lang.ref.WeakReference;

import no.prinerix.data.entity.ErrorResponse;
import no.prinerix.ui.base.BaseAppDialogFragment;
import no.prinerix.ui.base.BaseAppFragment;

public abstract class FragmentProgressErrorRequestListener<T> extends BaseErrorRequestListener<T> {

    private final WeakReference<Fragment> mFragmentRef;

    public FragmentProgressErrorRequestListener(Fragment fragment) {
        // The fragment must be attached, or the base class gets a null activity and no toasts
        // appear.
        super(fragment.getActivity());
        mFragmentRef = new WeakReference<Fragment>(fragment);
        progress(true);
    }

    @Override
    public void onRequestFailure(int code, ErrorResponse errorResponse) {
        super.onRequestFailure(code, errorResponse);
        // Progress stops after the error toast here, but before it in onNoNetwork.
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
        Fragment f = mFragmentRef.get();
        Log.d("Progress", "progress " + show);
        // A fragment that has already been collected is skipped.
        if (f != null) {
            if (f instanceof BaseAppFragment) {
                if (show)
                    ((BaseAppFragment)f).startProgress();
                else ((BaseAppFragment)f).stopProgress(false);
            }
            if (f instanceof BaseAppDialogFragment) {
                if (show)
                    ((BaseAppDialogFragment)f).startProgress();
                else ((BaseAppDialogFragment)f).stopProgress(false);
            }

        }
    }
}
