/*
 * Stand-in for the kenny snackbar library (no registry serves it): shows the message as a bar at
 * the bottom of the activity's content view and removes it after a delay.
 */
package com.kenny.snackbar;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SnackBar {
    private static final String TAG = "com.kenny.snackbar.SnackBar";
    private static final long DURATION_MS = 3000;

    public static void show(Activity activity, String message) {
        show(activity, message, null);
    }

    public static void show(Activity activity, int messageResId) {
        show(activity, activity.getString(messageResId), null);
    }

    public static void show(Activity activity, int messageResId, SnackBarListener listener) {
        show(activity, activity.getString(messageResId), listener);
    }

    /**
     * A bar still showing is replaced. Runs on the UI thread, so it may be called from any thread.
     */
    private static void show(final Activity activity, final String message,
                             final SnackBarListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ViewGroup content =
                        (ViewGroup) activity.findViewById(android.R.id.content);
                View previous = content.findViewWithTag(TAG);
                if (previous != null) {
                    content.removeView(previous);
                }
                final TextView bar = new TextView(activity);
                bar.setTag(TAG);
                bar.setText(message);
                bar.setTextColor(Color.WHITE);
                bar.setBackgroundColor(0xFF323232);
                int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
                bar.setPadding(padding, padding, padding, padding);
                if (listener != null) {
                    bar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onClick();
                        }
                    });
                }
                content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
                bar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        content.removeView(bar);
                    }
                }, DURATION_MS);
            }
        });
    }
}
