/*
 * Resolves the spice manager from the activity given at construction, which must be a
 * BaseAppActivity.
 */
package no.prinerix.ui.base;

import android.app.Activity;

import no.prinerix.network.AppSpiceManager;

@SuppressWarnings("UnusedDeclaration")
class BaseAppFragmentImpl {

    private final Activity mActivity;

    public BaseAppFragmentImpl(Activity activity) {
        mActivity = activity;
    }

    public AppSpiceManager getSpiceManager() {
        // A null activity, such as one not yet attached at onCreate, fails with the same
        // IllegalStateException as an activity of the wrong type.
        if (mActivity == null || !(mActivity instanceof BaseAppActivity)) {
            throw new IllegalStateException("If you call getSpiceManager(), parent activity " +
                    "should extend BaseAppActivity");
        }
        return ((BaseAppActivity) mActivity).getSpiceManager();
    }
}
