/*
 * Stand-in for the kenny snackbar library (no registry serves it): told when the shown bar is
 * tapped.
 */
package com.kenny.snackbar;

public interface SnackBarListener {
    void onClick();
}
