package com.zalratec.pip.StickerViewApp;

import android.graphics.RectF;

class RectFUtils {

  /**
   * Sets {@code rect} to the bounds of the x/y pairs in {@code points},
   * with each coordinate rounded to one decimal place.
   */
  public static void calculateBounds(RectF rect, float[] points) {
    // Start inverted so the first point sets every edge; with no points, sort() swaps them into an
    // infinite rect.
    rect.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);

    // Reads x/y pairs, so a trailing odd value is ignored.
    for (int i = 1; i < points.length; i += 2) {
      // Rounds to 0.1, e.g. 12.34 becomes 12.3 and 12.36 becomes 12.4.
      float px = (float) Math.round(points[i - 1] * 10) / 10;
      float py = (float) Math.round(points[i] * 10) / 10;
      rect.left = px < rect.left ? px : rect.left;
      rect.top = py < rect.top ? py : rect.top;
      rect.right = px > rect.right ? px : rect.right;
      rect.bottom = py > rect.bottom ? py : rect.bottom;
    }
    rect.sort();
  }
}
