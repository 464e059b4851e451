/*
 * Shows a drawable scaled to fit and centred, then lets two-finger pinches zoom it between the
 * fitted size and five times that, and lets one-finger drags pan it while zoomed. Every change
 * goes into the one shared objMatrix. fitImage resets the matrix and fZoom whenever the drawable
 * or the view size changes. The scale listener and onTouchEvent post scales and translations onto
 * the matrix and then call keepInside, which clamps the image against the view edges and applies
 * the matrix.
 */
package com.zalmelix.hitec_for_teachers;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image fits the view and can be zoomed with two fingers (1x to 5x) and
 * panned with one finger while zoomed. The image never leaves the view's edges.
 */
public class TouchImageView extends ImageView {

    /**
     * Upper bound for fZoom, so the matrix scale can reach at most five times the fitted scale;
     * for a 200 by 100 image in a 400 by 400 view that is 2 x 5 = 10.
     */
    public static final float MAX_ZOOM = 5f;

    public final Matrix objMatrix = new Matrix();
    public float fZoom = 1f;
    public float fLastX, fLastY;
    public ScaleGestureDetector objScaleDetector;

    public TouchImageView(Context oContext) {
        this(oContext, null);
    }

    public TouchImageView(Context oContext, AttributeSet oAttrs) {
        super(oContext, oAttrs);
        // The image matrix is only honoured in MATRIX scale type, so without this the zoom and pan
        // would not show.
        setScaleType(ScaleType.MATRIX);
        objScaleDetector = new ScaleGestureDetector(oContext, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector oDetector) {
                // Clamps the gesture's step so that fZoom times the step stays within 1 to
                // MAX_ZOOM: at fZoom 4 a raw factor of 1.5 is cut to 5 / 4 = 1.25, and at fZoom 1
                // a factor of 0.8 is raised to 1, leaving the image unchanged.
                float fFactor = Math.max(1f / fZoom, Math.min(MAX_ZOOM / fZoom, oDetector.getScaleFactor()));
                fZoom *= fFactor;
                objMatrix.postScale(fFactor, fFactor, oDetector.getFocusX(), oDetector.getFocusY());
                keepInside();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable oDrawable) {
        super.setImageDrawable(oDrawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int iWidth, int iHeight, int iOldWidth, int iOldHeight) {
        super.onSizeChanged(iWidth, iHeight, iOldWidth, iOldHeight);
        fitImage();
    }

    /**
     * Centres the image at the largest size that fits, which is zoom 1.
     */
    public void fitImage() {
        Drawable objDrawable = getDrawable();
        // Nothing is fitted before layout gives the view a width, or for a drawable without an
        // intrinsic size such as a plain colour; objMatrix can still be null when the ImageView
        // constructor calls setImageDrawable before this class's fields are assigned.
        if (objMatrix == null || objDrawable == null || getWidth() == 0 || objDrawable.getIntrinsicWidth() <= 0 || objDrawable.getIntrinsicHeight() <= 0) return;
        // CENTER takes the smaller of the two axis ratios and centres the rest: a 200 by 100 image
        // in 400 by 400 gets scale min(2, 4) = 2 and becomes 400 by 200, with 100 pixels above and
        // below.
        objMatrix.setRectToRect(new RectF(0, 0, objDrawable.getIntrinsicWidth(), objDrawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        fZoom = 1f;
        setImageMatrix(objMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent oEvent) {
        // The detector sees every event first, so isInProgress below already reflects this event
        // and one-finger moves during a pinch are not treated as pans.
        objScaleDetector.onTouchEvent(oEvent);
        if (oEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            fLastX = oEvent.getX();
            fLastY = oEvent.getY();
        } else if (oEvent.getActionMasked() == MotionEvent.ACTION_MOVE && oEvent.getPointerCount() == 1 && !objScaleDetector.isInProgress()) {
            // At the fitted zoom keepInside would centre the image straight back, so drags only
            // pan once zoomed in.
            if (fZoom > 1f) {
                objMatrix.postTranslate(oEvent.getX() - fLastX, oEvent.getY() - fLastY);
                keepInside();
            }
            fLastX = oEvent.getX();
            fLastY = oEvent.getY();
        }
        // Returning true claims the whole gesture, so the moves and second-finger events that
        // follow ACTION_DOWN keep arriving here.
        return true;
    }

    /**
     * Moves the image back so that it covers the view where it is larger than it, and is centred
     * where it is smaller.
     */
    public void keepInside() {
        Drawable objDrawable = getDrawable();
        if (objDrawable == null) return;
        RectF objBounds = new RectF(0, 0, objDrawable.getIntrinsicWidth(), objDrawable.getIntrinsicHeight());
        objMatrix.mapRect(objBounds);
        objMatrix.postTranslate(shift(objBounds.left, objBounds.right, getWidth()), shift(objBounds.top, objBounds.bottom, getHeight()));
        setImageMatrix(objMatrix);
    }

    public static float shift(float fStart, float fEnd, float fSize) {
        // An image no larger than the view is centred: start 50, end 250 and size 400 give (400 -
        // 200) / 2 - 50 = 50, which moves the start to 100. A larger image only moves when it
        // leaves a gap: start 20 and end 820 give -20, while start -100 and end 700 give 0.
        if (fEnd - fStart <= fSize) return (fSize - (fEnd - fStart)) / 2f - fStart;
        if (fStart > 0) return -fStart;
        if (fEnd < fSize) return fSize - fEnd;
        return 0;
    }
}
