package solutions.rii.bootstrap.util;

import android.view.View;
import android.view.ViewGroup;

public class LayoutChildrenUtils {

    /**
     * Disables every descendant of view, but not view itself. A view without children is left as
     * it is.
     */
    public static void disableChildViews(View view) {
        if (view instanceof ViewGroup) {
            processViewsState((ViewGroup) view, false);
        }
    }

    /**
     * Enables every descendant of view, but not view itself.
     */
    public static void enableChildViews(View view) {
        if (view instanceof ViewGroup) {
            processViewsState((ViewGroup) view, true);
        }
    }

    /**
     * Sets the enabled state of all descendants of group, recursively.
     */
    public static void processViewsState(ViewGroup group, boolean enabled) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup) {
                processViewsState((ViewGroup) child, enabled);
            }
        }
    }
}
