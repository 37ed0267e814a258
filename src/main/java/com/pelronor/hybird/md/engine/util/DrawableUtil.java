/*
 * Converts drawables to bitmaps and builds solid filled rectangle ShapeDrawables, either rounded
 * or square, in fixed colours.
 */
package com.pelronor.hybird.md.engine.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

public class DrawableUtil {

  private static final int MIN_BITMAP_SIZE = 2;
  private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

  public static Bitmap loadBitmap(String srcPath, final int needSize) {
    return null;
  }

  /**
   * Returns null for a null drawable. A BitmapDrawable's own bitmap is returned as is rather than
   * redrawn. Any other drawable is drawn onto a new ARGB_8888 bitmap, and the result is null if
   * that allocation throws OutOfMemoryError.
   */
  public static Bitmap drawableToBitmap(Drawable drawable) {
    Bitmap bitmap = null;
    if (null == drawable) {
      return null;
    }
    if (drawable instanceof BitmapDrawable) {
      BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
      bitmap = bitmapDrawable.getBitmap();
    } else {
      try {
        Bitmap created;
        // A ColorDrawable, or any drawable without a positive intrinsic size (such as a shape), is
        // rendered at 2×2 because createBitmap rejects a size of 0 or less.
        if (drawable instanceof ColorDrawable || drawable.getIntrinsicWidth() <= 0
                || drawable.getIntrinsicHeight() <= 0) {
          created = Bitmap.createBitmap(MIN_BITMAP_SIZE, MIN_BITMAP_SIZE, BITMAP_CONFIG);
        } else {
          created = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                  BITMAP_CONFIG);
        }

        Canvas canvas = new Canvas(created);
        // The drawable is stretched to fill the whole bitmap; this also leaves the drawable's
        // bounds changed after the call.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        bitmap = created;
      } catch (OutOfMemoryError e) {

      }
    }
    return bitmap;
  }


  public static ShapeDrawable createDefaultRoundRectDrawable() {
    // Gray fill with 5 px corners; see createRoundRectDrawable for how the radii are used.
    return createRoundRectDrawable(5f, 5f, Color.parseColor("#CCCCCC"));
  }

  public static ShapeDrawable createHighlightRoundRectDrawable() {
    return createRoundRectDrawable(5f, 5f, Color.parseColor("#dab866"));
  }

  /**
   * All eight corner radii take radiusX; radiusY and innerR do not affect the shape, and no inner
   * rect means the shape is filled solid.
   */
  public static ShapeDrawable createRoundRectDrawable(float radiusX, float radiusY,
                                                      int color) {

    float[] outerR = new float[8];
    float[] innerR = new float[8];
    for (int i = 0; i < 8; i++) {

      outerR[i] = radiusX;
      innerR[i] = radiusX;
    }

    ShapeDrawable roundRectDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));

    roundRectDrawable.getPaint().setColor(color);
    roundRectDrawable.getPaint().setStyle(Paint.Style.FILL);

    return roundRectDrawable;
  }

  public static ShapeDrawable createPlaceholderDrawable() {
    // With null outer radii, RoundRectShape draws a plain rectangle, so this placeholder has
    // square corners and a flat gray fill.
    ShapeDrawable placeholderDrawable = new ShapeDrawable(new RoundRectShape(null, null, null));

    placeholderDrawable.getPaint().setColor(Color.parseColor("#999CA1"));
    placeholderDrawable.getPaint().setStyle(Paint.Style.FILL);

    return placeholderDrawable;
  }

}
