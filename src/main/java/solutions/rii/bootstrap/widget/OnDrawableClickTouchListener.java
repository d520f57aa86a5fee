package solutions.rii.bootstrap.widget;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Listener for clicking on Drawable attached to TextView or EditText.
 */
public class OnDrawableClickTouchListener implements View.OnTouchListener {

    /**
     * Indices into the four-element array from TextView.getCompoundDrawables(), which is ordered
     * left, top, right, bottom.
     */
    public static final int DRAWABLE_LEFT = 0;
    public static final int DRAWABLE_TOP = 1;
    public static final int DRAWABLE_RIGHT = 2;
    public static final int DRAWABLE_BOTTOM = 3;

    private final View.OnClickListener onClickListener;
    private final int whatDrawable;

    /**
     * Constructor creating listener following
     * {@linkplain TextView#getCompoundDrawables() compound drawables}.
     *
     * @param whatDrawable what drawable (left, top, right, or bottom) are attached to the
     *                     TextView. Use {@link #DRAWABLE_LEFT} for left drawable, {@link
     *                     #DRAWABLE_RIGHT} for right drawable and so on.
     * @param l            {@link View.OnClickListener} for drawable being clicked.
     */
    public OnDrawableClickTouchListener(final int whatDrawable, final View.OnClickListener l) {
        this.whatDrawable = whatDrawable;
        onClickListener = l;
    }

    /**
     * Constructor creating listener following {@linkplain TextView#getCompoundDrawables() right
     * compound drawable}.
     *
     * @param l {@link View.OnClickListener} for drawable being clicked.
     */
    public OnDrawableClickTouchListener(final View.OnClickListener l) {
        this(DRAWABLE_RIGHT, l);
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // The cast means this listener may only be attached to a TextView or a subclass such as
        // EditText.
        final TextView view = (TextView) v;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The chosen drawable must be set on the view. Coordinates are the view's own, so its
            // place on screen does not matter. Example: a width of 500 and a right drawable 48
            // wide give 452; any release at X 452 or beyond counts as a drawable click.
            final Rect bounds = view.getCompoundDrawables()[whatDrawable].getBounds();
            final boolean drawableClicked;
            switch (whatDrawable) {
                case DRAWABLE_LEFT:
                    drawableClicked = event.getX() <= bounds.width();
                    break;
                case DRAWABLE_TOP:
                    drawableClicked = event.getY() <= bounds.height();
                    break;
                case DRAWABLE_BOTTOM:
                    drawableClicked = event.getY() >= view.getHeight() - bounds.height();
                    break;
                default:
                    drawableClicked = event.getX() >= view.getWidth() - bounds.width();
            }
            if (drawableClicked) {
                // Drawable clicked
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
                // The touch is consumed even when no click listener was given.
                return true;
            }
        }
        return false;
    }
}
