/*
 * Reports whether the device screen is interactive, through the PowerManager system service; a
 * missing service counts as off.
 */
package com.tornerel.ads.core.api.ad.interaction;

import android.content.Context;
import android.os.PowerManager;

public class InteractionChecker {

  public static boolean isScreenOn(Context context) {
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    return powerManager != null && powerManager.isInteractive();
  }
}
