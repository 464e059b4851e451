/*
 * Clips the ImageView's normal drawing to a circle centred in the view. The path is rebuilt on
 * every draw, so the circle follows any size change.
 */
package com.zalmelix.hitec_for_teachers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image cropped to the largest circle that fits the view.
 */
public class CircularImageView extends ImageView {

    public final Path objCircle = new Path();

    public CircularImageView(Context oContext) {
        super(oContext);
    }

    public CircularImageView(Context oContext, AttributeSet oAttrs) {
        super(oContext, oAttrs);
    }

    @Override
    public void onDraw(Canvas oCanvas) {
        objCircle.reset();
        // The radius is half the shorter side. For example, a 200×120 view gets a circle of radius
        // 60 centred at (100, 60).
        objCircle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        int iSaved = oCanvas.save();
        oCanvas.clipPath(objCircle);
        super.onDraw(oCanvas);
        oCanvas.restoreToCount(iSaved);
    }
}
