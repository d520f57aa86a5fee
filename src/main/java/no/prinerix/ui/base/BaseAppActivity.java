package no.prinerix.ui.base;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewGroup;

import no.prinerix.network.ApiSpiceService;
import no.prinerix.network.AppSpiceManager;
import no.prinerix.ui.LandingActivity;
import no.prinerix.ui.MapsActivity;

/**
 * Base activity owning the Spice manager of the activity and its fragments, and the activity
 * progress handling.
 */
public abstract class BaseAppActivity extends ActionBarActivity {

    /**
     * Runs only between onStart and onStop. Requests executed earlier wait in its queue.
     */
    private final AppSpiceManager mSpiceManager = new AppSpiceManager(ApiSpiceService.class);

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Every screen except the launcher and the map goes up (or finishes) on the home button.
        // Activities without a window action bar, e.g. with their own Toolbar, are left alone.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && !(this instanceof LandingActivity) && !(this instanceof MapsActivity)) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStart() {
        mSpiceManager.start(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        mSpiceManager.shouldStop();
        super.onStop();
    }

    public AppSpiceManager getSpiceManager() {
        return mSpiceManager;
    }

    /**
     * Fades the optional android.R.id.progress view in or out. The children of root are disabled
     * while progress shows. A null root only toggles the progress view.
     */
    public void showProgress(boolean show, ViewGroup root) {
        BaseUiVisibilityImpl.showProgress(findViewById(android.R.id.progress), show, root);
    }
}
