/*
 * Static helpers for shape and view transitions: converting corner sizes to fractions of height,
 * merging the corners of two shape models, interpolating numbers and shapes over a sub-range of
 * progress, finding views by id, measuring view rectangles, and drawing a scaled translucent
 * layer. The interpolators return their end values outside the range. lerpShapeInRange builds on
 * mergeCorners and lerpInRange. saveLayerWithRect reuses the single static layerBounds on every
 * call.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.RelativeCornerSize;
import com.google.android.material.shape.ShapeAppearanceModel;

/** Contains utilities for shapes and views. */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class ShapeUtils
{
//region public members
public static final RectF layerBounds = new RectF();
//endregion public members

//region static methods
  public static ShapeAppearanceModel toRelativeCorners(
      ShapeAppearanceModel shapeAppearanceModel, final RectF bounds)
    { return shapeAppearanceModel.withTransformedCornerSizes
      (new ShapeAppearanceModel.CornerSizeUnaryOperator()
        {
        @NonNull
        @Override
        public CornerSize apply(@NonNull CornerSize cornerSize)
          {
          // Skip if already relative.
          if (cornerSize instanceof RelativeCornerSize) return cornerSize;
          // Else, get the relative size.
          float relativePercent = cornerSize.getCornerSize(bounds) / bounds.height();
          return new RelativeCornerSize(relativePercent);
          }
        }); }

  public static boolean hasRoundedCorners(ShapeAppearanceModel shape, RectF bounds)
    {
    // True when any corner resolves to a nonzero pixel size in these bounds.
    return shape.getTopLeftCornerSize().getCornerSize(bounds) != 0f
        || shape.getTopRightCornerSize().getCornerSize(bounds) != 0f
        || shape.getBottomRightCornerSize().getCornerSize(bounds) != 0f
        || shape.getBottomLeftCornerSize().getCornerSize(bounds) != 0f;
    }

  public static Rect getViewRect(View v)
    { return new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom()); }


  public static ShapeAppearanceModel mergeCorners(
      ShapeAppearanceModel start, ShapeAppearanceModel end, RectF bounds, CornerSizeMerger merger)
    {
    // The base model supplies everything except the four sizes, which the merger replaces. The
    // base is start when start has any rounded corner in bounds, else end; a square start and a
    // rounded end build on end.
    ShapeAppearanceModel nonEmtpy = hasRoundedCorners(start, bounds) ? start : end;

    return nonEmtpy
        .toBuilder()
        .setTopLeftCornerSize(merger.merge(start.getTopLeftCornerSize(), end.getTopLeftCornerSize()))
        .setTopRightCornerSize(
            merger.merge(
                start.getTopRightCornerSize(),
                end.getTopRightCornerSize()))
        .setBottomLeftCornerSize(
            merger.merge(
                start.getBottomLeftCornerSize(),
                end.getBottomLeftCornerSize()))
        .setBottomRightCornerSize(
            merger.merge(
                start.getBottomRightCornerSize(),
                end.getBottomRightCornerSize()))
        .build();
    }

  public static View findViewOrAncestor(View v, @IdRes int viewId) {
    // findViewById searches v and its descendants. Only when that fails are the ancestors
    // searched, and that search throws if none matches.
    View desiredView = v.findViewById(viewId);
    if (desiredView != null) {
      return desiredView;
    }
    return findAncestorById(v, viewId);
  }

  public static View findAncestorById(View v, @IdRes int ancestorId) {
    // getResourceName runs before the search, so ancestorId must name a resource even when v
    // itself matches.
    final String failureString = v.getResources().getResourceName(ancestorId) + " is not a valid ancestor";
    while (v != null) {
      if (v.getId() == ancestorId) {
        return v;
      }
      final ViewParent parent = v.getParent();
      // The climb stops when the parent is not a View, as at the top of the hierarchy, and the
      // method then throws.
      if (parent instanceof View) {
        v = (View) parent;
      } else {
        break;
      }
    }
    throw new IllegalArgumentException(failureString);
  }

  public static RectF getScreenRect(View view)
    {
    int[] viewLocation = new int[2];
    // Fills in the top-left screen position; width and height give the other edges. A view at (10,
    // 20) sized 100 by 50 yields (10, 20, 110, 70).
    view.getLocationOnScreen(viewLocation);
    final int left = viewLocation[0];
    final int top = viewLocation[1];
    final int right = left + view.getWidth();
    final int bottom = top + view.getHeight();
    return new RectF(left, top, right, bottom);
    }

  public static RectF getViewRectF(View v) { return new RectF(v.getLeft(), v.getTop(), v.getRight(), v.getBottom()); }

  public static float lerpInRange(
      float start, float end, float rangeStart, float rangeEnd, float rangePosition)
    {
    if (rangePosition < rangeStart) return start;
    if (rangePosition > rangeEnd) return end;
    // Maps the position to progress within the range. With start 0, end 100 and range 0.2 to 0.6,
    // position 0.4 gives progress 0.5 and returns 50. Equal range bounds with the position on them
    // divide zero by zero.
    return lerp(start, end, (rangePosition - rangeStart) / (rangeEnd - rangeStart));
    }

  public static int lerpIntInRange(
      int start, int end, float rangeStart, float rangeEnd, float rangePosition)
    {
    if (rangePosition < rangeStart) return start;
    if (rangePosition > rangeEnd) return end;
    // The cast truncates toward zero: start 0, end 10 and progress 0.35 give 3.5, returned as 3.
    return (int)lerp(start, end, (rangePosition - rangeStart) / (rangeEnd - rangeStart));
    }


  public static ShapeAppearanceModel lerpShapeInRange(
      final ShapeAppearanceModel start,
      final ShapeAppearanceModel end,
      final RectF startBounds,
      final RectF endBounds,
      final float rangeStart,
      final float rangeEnd,
      final float rangePosition)
    {
    if (rangePosition < rangeStart) return start;
    if (rangePosition > rangeEnd) return end;

    return mergeCorners(start, end, startBounds,
        new CornerSizeMerger()
          {
          @NonNull
          @Override
          public CornerSize merge
                (@NonNull CornerSize startCornerSize, @NonNull CornerSize endCornerSize)
            {
            // Each corner resolves in its own bounds before interpolating in pixels. 8 px in
            // startBounds and 24 px in endBounds at progress 0.5 give an absolute 16 px.
            float fromPx = startCornerSize.getCornerSize(startBounds);
            float toPx = endCornerSize.getCornerSize(endBounds);
            float startMatchedPx =
                lerpInRange(fromPx, toPx, rangeStart, rangeEnd, rangePosition);
            return new AbsoluteCornerSize(startMatchedPx);
            }
          });
    }

  public static Shader createSolidGradient(@ColorInt int color)
    { return new LinearGradient(0f, 0f, 0f, 0f, color, color, Shader.TileMode.CLAMP); }


  public static float lerp(float start, float end, @FloatRange(from = 0.0, to = 1.0) float progress)
    { return start + progress * (end - start); }


  public static float getArea(@NonNull RectF r) { return r.width() * r.height(); }

  /* Below API 21 the saveLayerAlpha overload taking explicit coordinates and save flags is used. */
  public static int saveLayerWithRect(Canvas canvas, Rect bounds, int alpha)
    {
    // Every call overwrites the shared layerBounds. The return value is the save count from
    // saveLayerAlpha.
    layerBounds.set(bounds);
    return Build.VERSION.SDK_INT >= 21
        ? canvas.saveLayerAlpha(layerBounds, alpha)
        : canvas.saveLayerAlpha(
            layerBounds.left,
            layerBounds.top,
            layerBounds.right,
            layerBounds.bottom,
            alpha,
            Canvas.ALL_SAVE_FLAG);
    }

  /**
   * Draws a layer scaled by the given scale, with the given alpha, using the given drawer. The
   * layer has the given bounds to be drawn on in unscaled coordinates.
   */
  public static void drawScaledLayer(
      Canvas canvas, Rect drawBounds, float x, float y, float scale, int alpha, CanvasDrawer drawer)
    {
    if (alpha <= 0) return;

    // Saving before the translate and scale lets one restoreToCount undo them and any layer from
    // below, so drawer need not restore.
    int count = canvas.save();
    canvas.translate(x, y);
    canvas.scale(scale, scale);
    // At alpha 255, no offscreen layer is made; at 0 or less, the method has already returned.
    if (alpha < 255) saveLayerWithRect(canvas, drawBounds, alpha);

    drawer.draw(canvas);
    canvas.restoreToCount(count);
    }


  @NonNull
  public static <T> T firstNonNull(@Nullable T b, @NonNull T c)
    { return b != null ? b : c; }


  public interface CornerSizeMerger
    { @NonNull CornerSize merge(@NonNull CornerSize cornerSize, @NonNull CornerSize otherCornerSize); }

  public interface CanvasDrawer
    { void draw(Canvas c); }
//endregion static methods
}
