package com.tornerel.ads.core.internal.view.visibility;

import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.view.View;

public class VisibilityChecker {

  /**
   * @param visibleRect when not null, receives the part of the view that is on screen
   * @return true when the view is shown and at least minPercent of its area is on screen
   */
  public boolean isVisible(View view, int minPercent, @Nullable Rect visibleRect) {
    Rect rect = visibleRect != null ? visibleRect : new Rect();
    if (!view.isShown() || !view.getGlobalVisibleRect(rect)) {
      return false;
    }
    // Uses long so large views don't overflow. Example: a 1000x500 view with 1000x250 on screen is
    // 50% and passes minPercent 50.
    long area = (long) view.getWidth() * view.getHeight();
    long visibleArea = (long) rect.width() * rect.height();
    // A zero-size view never counts as visible.
    return area > 0 && visibleArea * 100 >= area * minPercent;
  }
}
