/*
 * Fragment base that reaches the spice manager through the host activity and swaps between
 * content, progress and empty views. onViewCreated must run before startProgress or stopProgress,
 * because it looks up the android progress and empty views and the R.id.container view. A missing
 * view is simply not toggled, and the empty view is touched only when the container exists.
 */
package no.prinerix.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import no.prinerix.R;
import no.prinerix.network.AppSpiceManager;

/**
 * Base Fragment giving access to the Spice manager and progress handling
 *
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class BaseAppFragment extends Fragment {

    private BaseAppFragmentImpl mBaseAppFragmentImpl;

    private View mMainView;
    private View mProgress;
    private View mEmptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

        //This can be null, then only the progress view is toggled
        mMainView = view.findViewById(R.id.container);
    }

    public void startProgress() {
        if (mMainView != null) {
            // Starting progress hides the container and the empty view, and fades the progress
            // view in.
            BaseUiVisibilityImpl.showProgress(mMainView, false, null);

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
            // The container shows only with data and the empty view only without it; for example,
            // isEmpty true leaves the container gone and the empty view visible.
            BaseUiVisibilityImpl.showProgress(mMainView, !isEmpty, null);

            if (mEmptyView != null) {
                BaseUiVisibilityImpl.showProgress(mEmptyView, isEmpty, null);
            }
        }
        if (mProgress != null) {
            BaseUiVisibilityImpl.showProgress(mProgress, false, mMainView);
        }
    }
}
