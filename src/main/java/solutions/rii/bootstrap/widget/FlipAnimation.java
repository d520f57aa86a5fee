package solutions.rii.bootstrap.widget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the animated view (the common parent of two panels) half a turn around its vertical axis.
 * When it stands edge-on, one panel is hidden, the other shown, and the listener is called. Runs
 * from "from" to "to" until reverse() is called; resetViews() goes back to that direction.
 */
public class FlipAnimation extends Animation {

    private static final long DURATION_MILLIS = 500;

    /**
     * Called once per run, at the half-way point, just after the swap: from is the panel just
     * hidden, to the one just shown.
     */
    public interface OnAnimationEdgeListener {
        void onAnimationEdge(View from, View to);
    }

    private final View mFromView;
    private final View mToView;
    private final Camera mCamera = new Camera();

    private float mCenterX;
    private float mCenterY;
    private boolean mReversed;
    private boolean mSwapped;
    private OnAnimationEdgeListener mListener;

    public FlipAnimation(View from, View to) {
        mFromView = from;
        mToView = to;
        setDuration(DURATION_MILLIS);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * The next run hides "to" and shows "from".
     */
    public void reverse() {
        mReversed = true;
        reset();
    }

    /**
     * The next run hides "from" and shows "to".
     */
    public void resetViews() {
        mReversed = false;
        reset();
    }

    public void setListener(OnAnimationEdgeListener listener) {
        mListener = listener;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mCenterX = width / 2f;
        mCenterY = height / 2f;
        // The camera is put back to twice the width (72 px to the unit), so the near edge of a
        // wide panel does not blow up when it turns towards the viewer.
        mCamera.setLocation(0, 0, -Math.max(8f, width / 36f));
        mSwapped = false;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // 0 to 90 degrees in the first half, then -90 to 0 so the second panel comes in the
        // right way round. The reverse run turns the other way.
        float degrees = interpolatedTime < 0.5f ? 180f * interpolatedTime : 180f * interpolatedTime - 180f;
        if (mReversed) {
            degrees = -degrees;
        }
        if (interpolatedTime >= 0.5f && !mSwapped) {
            mSwapped = true;
            View hide = mReversed ? mToView : mFromView;
            View show = mReversed ? mFromView : mToView;
            hide.setVisibility(View.GONE);
            show.setVisibility(View.VISIBLE);
            if (mListener != null) {
                mListener.onAnimationEdge(hide, show);
            }
        }

        Matrix matrix = t.getMatrix();
        mCamera.save();
        mCamera.rotateY(degrees);
        mCamera.getMatrix(matrix);
        mCamera.restore();
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
    }
}
