package com.tornerel.ads.core.internal.ad;

import android.widget.PopupWindow;

/**
 * Places a popup shown with showAsDropDown on the activity's root view, whose origin is the root
 * view's bottom-left corner. Position codes are a 3x3 grid read row by row from the top left.
 */
public class PopupUtil {
  public static final int TOP_LEFT = 0;
  public static final int TOP_CENTER = 1;
  public static final int TOP_RIGHT = 2;
  public static final int CENTER_LEFT = 3;
  public static final int CENTER = 4;
  public static final int CENTER_RIGHT = 5;
  public static final int BOTTOM_LEFT = 6;
  public static final int BOTTOM_CENTER = 7;
  public static final int BOTTOM_RIGHT = 8;

  public static void setWindowLayoutType(PopupWindow popupWindow, int layoutType) {
    popupWindow.setWindowLayoutType(layoutType);
  }

  /**
   * The column is code % 3: left gives 0, centre half the spare width, right all of it. Example:
   * width 300 centred in 1080 gives 390.
   */
  public static int getPositionX(int code, int width, int anchorWidth) {
    switch (code % 3) {
      case 0:
        return 0;
      case 1:
        return (anchorWidth - width) / 2;
      default:
        return anchorWidth - width;
    }
  }

  /**
   * The row is code / 3; offsets are negative because the origin is the root's bottom. Example:
   * height 50 centred in 2000 gives -1025.
   */
  public static int getPositionY(int code, int height, int anchorHeight) {
    switch (code / 3) {
      case 0:
        return -anchorHeight;
      case 1:
        return -(anchorHeight + height) / 2;
      default:
        return -height;
    }
  }
}
