/*
 * Drives a BaseAppActivity's progress display while a request runs: it starts in the constructor
 * and stops on every outcome. Other activities, or one that has been collected, get no progress
 * display. Subclasses overriding onRequestSuccess must call super so progress stops.
 */
package no.prinerix.network;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import no.prinerix.data.entity.ErrorResponse;
import no.prinerix.ui.base.BaseAppActivity;

public abstract class ProgressErrorRequestListener<T> extends BaseErrorRequestListener<T> {

    public ProgressErrorRequestListener(Activity activity) {
        super(activity);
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
        Activity a = getActivity();
        Log.d("Progress", "progress " + show);
        if (a != null && a instanceof BaseAppActivity) {
            ViewGroup root=null;
            try {
                // Takes the first child of the window's content frame as the root view for
                // progress. If the cast fails, root stays null and showProgress receives null.
                root = (ViewGroup) ((ViewGroup) a.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
            } catch (ClassCastException e){

            }
            Log.d("Progress", "((BaseAppActivity)a).showProgress " + show);
            ((BaseAppActivity)a).showProgress(show, root);
        }
    }
}
