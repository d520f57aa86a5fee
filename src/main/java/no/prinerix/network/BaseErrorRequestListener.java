/*
 * Base listener that shows failures to the user as error toasts. It holds the Activity only
 * through a WeakReference, so a request that finishes after the screen is gone just skips the
 * toast. Subclasses supply onRequestSuccess.
 */
package no.prinerix.network;

import android.app.Activity;

import java.lang.ref.WeakReference;

import no.prinerix.R;
import no.prinerix.data.entity.ErrorResponse;

import solutions.rii.bootstrap.util.Toaster;

public abstract class BaseErrorRequestListener<T> implements AppSpiceManager.ErrorRequestListener<T> {

    private WeakReference<Activity> mActivityRef;

    public BaseErrorRequestListener(Activity activity) {
        mActivityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public void onRequestFailure(int code, ErrorResponse errorResponse) {
        Activity a = mActivityRef.get();
        if (a != null) {
            // Shows the error text, which AppSpiceManager's proxy always fills in.
            Toaster.showError(a, errorResponse.error);
        }
    }

    @Override
    public void onNoNetwork() {
        Activity a = mActivityRef.get();
        if (a != null) {
            Toaster.showError(a, R.string.error_no_connection);
        }
    }

    /**
     * May return null once the activity has been collected.
     */
    protected Activity getActivity() {
        return mActivityRef.get();
    }

}
