/*
 * Converts dp to px by display density, rounded; at density 2, 50dp is 100px.
 */
package com.tornerel.ads.core.api.utils;

import android.content.Context;

public class ScreenUtil {

  public static int dp2px(Context context, float dp) {
    return Math.round(dp * context.getResources().getDisplayMetrics().density);
  }
}
