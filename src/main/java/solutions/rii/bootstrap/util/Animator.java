/*
 * Helpers to show and hide views. The reveal scales a view vertically and fades it between 0 and
 * 1, a varargs form applies it to several views, and a bounce plays an animation resource.
 */
package solutions.rii.bootstrap.util;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.view.View;
import android.view.animation.AnimationUtils;

import solutions.rii.bootstrap.R;

public class Animator {

    public static void animateReveal(final View view, final boolean show) {
        // show animates scaleY and alpha up to 1 and hide animates them down to 0, starting from
        // whatever values the view has now.
        final float val = show ? 1.0f : 0.0f;
        final ViewPropertyAnimatorCompat animate
                = ViewCompat.animate(view)
                .scaleY(val)
                .alpha(val);
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                view.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        };
        // Showing sets VISIBLE at the start so the grow and fade-in can be seen. Hiding sets GONE
        // only at the end, so the view stays visible while it shrinks.
        if (show) {
            animate.withStartAction(r);
        } else {
            animate.withEndAction(r);
        }
        animate.start();
    }

    public static void animateReveal(final boolean show, final View... views) {
        for (View view : views) {
            animateReveal(view, show);
        }
    }

    public static void animateBounce(Context context, View view) {
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_up_down));
    }
}
