package ch.dolphin.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * This class extends the image view so the image can be zoomed with two fingers, between its
 * fitted size and four times that. A tap without zooming is a click.
 * 
 */
public class ZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {
    private static final float SCALE_MAX = 4.0f;

    private ScaleGestureDetector scaleGestureDetector;
    /**
     * The fitted image matrix, taken when the first zoom starts.
     */
    private Matrix matrixFit;
    private Matrix matrix = new Matrix();
    private float scale = 1.0f;
    private boolean zoomed = false;

    /**
     * Extends the constructor with the parameter context.
     *
     * @param context the application and system information
     */
    public ZoomImageView(Context context) {
        super(context);

        scaleGestureDetector = new ScaleGestureDetector(context, this);
    }

    /**
     * Extends the constructor with the parameter context and attributes.
     *
     * @param context the application and system information
     * @param attrs the view attributes
     */
    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        scaleGestureDetector = new ScaleGestureDetector(context, this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            zoomed = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && !zoomed) {
            // Without a click listener of its own the tap goes to the parent, as it would for a
            // plain image view.
            if (!performClick() && getParent() instanceof View) {
                ((View) getParent()).performClick();
            }
        }

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (matrixFit == null) {
            // From here on the image is drawn through the matrix, starting from the fitted one.
            matrixFit = new Matrix(getImageMatrix());
            matrix.set(matrixFit);
            setScaleType(ScaleType.MATRIX);
        }
        zoomed = true;

        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleNew = Math.max(1.0f, Math.min(SCALE_MAX, scale * detector.getScaleFactor()));

        if (scaleNew == 1.0f) {
            // Back at the fitted size the image is centred again.
            matrix.set(matrixFit);
        } else {
            matrix.postScale(scaleNew / scale, scaleNew / scale, detector.getFocusX(), detector.getFocusY());
        }
        scale = scaleNew;
        setImageMatrix(matrix);

        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
