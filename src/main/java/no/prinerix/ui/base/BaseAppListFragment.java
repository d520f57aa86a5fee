/*
 * ListFragment variant of the base fragments that only exposes the host activity's spice manager,
 * with no progress or empty view handling.
 */
package no.prinerix.ui.base;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

import no.prinerix.network.AppSpiceManager;

public class BaseAppListFragment extends ListFragment {

    private BaseAppFragmentImpl mBaseAppFragmentImpl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBaseAppFragmentImpl = new BaseAppFragmentImpl(getActivity());
    }

    protected AppSpiceManager getSpiceManager() {
        return mBaseAppFragmentImpl.getSpiceManager();
    }
}
