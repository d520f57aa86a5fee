/*
 * Stand-in for the DIBS payment library (billing can't be had here; it is in no registry): the
 * look of the payment window.
 */
package dk.dibs.android.library;

public enum Theme {
    ANDROID_NATIVE
}
