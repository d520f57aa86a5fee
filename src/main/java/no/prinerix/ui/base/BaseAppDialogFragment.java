/*
 * Gives dialog fragments the same spice manager access and progress toggling as BaseAppFragment.
 * onCreate wraps the host activity in BaseAppFragmentImpl. onViewCreated caches the root view and
 * its android progress and empty children. startProgress and stopProgress then fade those children
 * through BaseUiVisibilityImpl while disabling or re-enabling the root's child views.
 */
package no.prinerix.ui.base;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import no.prinerix.network.AppSpiceManager;

import solutions.rii.bootstrap.util.LayoutChildrenUtils;

/**
 * Base DialogFragment implementation
 *
 */
public abstract class BaseAppDialogFragment extends DialogFragment {

    private BaseAppFragmentImpl mBaseAppFragmentImpl;

    private View mMainView;
    private View mProgress;
    private View mEmptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is captured here, so calling getSpiceManager before onCreate throws
        // NullPointerException on the unset field.
        mBaseAppFragmentImpl = new BaseAppFragmentImpl(getActivity());
    }

    protected AppSpiceManager getSpiceManager() {
        return mBaseAppFragmentImpl.getSpiceManager();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgress = view.findViewById(android.R.id.progress);
        mEmptyView = view.findViewById(android.R.id.empty);

        // The root itself is the main view, so it is never faded out; fading it would also hide
        // the progress view found inside it.
        mMainView = view;
    }

    public void startProgress() {
        if (mMainView != null) {
            LayoutChildrenUtils.disableChildViews(mMainView);

            if (mEmptyView != null) {
                BaseUiVisibilityImpl.showProgress(mEmptyView, false, null);
            }
        }
        if (mProgress != null) {
            BaseUiVisibilityImpl.showProgress(mProgress, true, mMainView);
        }
    }

    public void stopProgress(boolean isEmpty) {
        if (mMainView != null) {
            LayoutChildrenUtils.enableChildViews(mMainView);

            if (mEmptyView != null) {
                BaseUiVisibilityImpl.showProgress(mEmptyView, isEmpty, null);
            }
        }
        if (mProgress != null) {
            BaseUiVisibilityImpl.showProgress(mProgress, false, mMainView);
        }
    }


}
