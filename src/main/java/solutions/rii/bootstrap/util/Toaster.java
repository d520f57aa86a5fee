/*
 * Shows messages as SnackBar bars on an activity, plus one helper that shows a long system Toast
 * at a chosen screen position. The variants taking a string resource do nothing when the activity
 * is null, while the String variants pass the activity through unchecked. showLong, showShort and
 * showError make the same SnackBar.show call for the same arguments, so their names alone do not
 * change how the bar appears.
 */
package solutions.rii.bootstrap.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.kenny.snackbar.SnackBar;
import com.kenny.snackbar.SnackBarListener;

public class Toaster {

    public static void showLong(Activity activity, String text) {
        SnackBar.show(activity, text);
    }

    public static void showLong(Activity activity, int stringResId) {
        if (activity != null) {
            SnackBar.show(activity, stringResId);
        }
    }

    public static void showShort(Activity activity, String text) {
        SnackBar.show(activity, text);
    }

    public static void showShort(Activity activity, int stringResId, SnackBarListener clickListener) {
        if (activity != null) {
            SnackBar.show(activity, stringResId, clickListener);
        }
    }

    /**
     * Same as the listener overload, with no click listener.
     */
    public static void showShort(Activity activity, int stringResId) {
        showShort(activity, stringResId, null);
    }

    public static void showError(Activity activity, String text) {
        SnackBar.show(activity, text);
    }

    public static void showError(Activity activity, int stringResId) {
        if (activity != null) {
            SnackBar.show(activity, stringResId);
        }
    }

    /**
     * gravity is a Gravity constant such as Gravity.CENTER, and both offsets are zero.
     */
    public static void showLongAndGravity(Context context, String text, int gravity){
        Toast toast = Toast.makeText(context, text,Toast.LENGTH_LONG);
        toast.setGravity(gravity, 0 ,0);
        toast.show();
    }
}
