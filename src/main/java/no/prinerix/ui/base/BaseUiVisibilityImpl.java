/*
 * Fades a single view in or out over the platform's medium animation time. It then passes the
 * opposite of the requested state to LayoutChildrenUtils for an optional group of child views.
 */
package no.prinerix.ui.base;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import solutions.rii.bootstrap.util.LayoutChildrenUtils;

public class BaseUiVisibilityImpl {
    /**
     * A null view skips the animation but still updates children; children that are not a
     * ViewGroup are ignored.
     */
    static void showProgress(final View view, final boolean show, View children) {
        if (view != null) {
            Log.d("Progress", "showProgress start with view " + view.toString());
            final Context context = view.getContext();

            int mediumAnimTime = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);

            ViewPropertyAnimatorCompat animate = ViewCompat.animate(view);
            animate.setDuration(mediumAnimTime).alpha(show ? 1 : 0);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Log.d("Progress", "setVisibility " + show);
                    // GONE rather than INVISIBLE, so a hidden view takes no layout space.
                    view.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            };

            // Make the view visible before fading in, hide it only after fading out
            if (show) {
                animate.withStartAction(runnable);
            } else {
                animate.withEndAction(runnable);
            }
            animate.start();
        }
        if (children != null && children instanceof ViewGroup) {
            // Children receive !show, so showing progress passes false and hiding it passes true.
            LayoutChildrenUtils.processViewsState((ViewGroup) children, !show);
        }

    }
}
