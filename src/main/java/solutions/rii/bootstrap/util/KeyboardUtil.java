/*
 * Shows or hides the soft keyboard for a given view through the input method service.
 */
package solutions.rii.bootstrap.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {

    public static void showKeyboard(View v) {
        toggleKeyboard(v, true);
    }

    public static void hideKeyboard(View v) {
        toggleKeyboard(v, false);
    }

    public static void toggleKeyboard(View v, boolean show) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            // The keyboard attaches to this view, so the view should already hold input focus.
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Hiding needs the view's window token. HIDE_IMPLICIT_ONLY hides the keyboard only if
            // it was not shown explicitly.
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

}
