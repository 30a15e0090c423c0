/*
 * Shows a banner container in a PopupWindow over an Activity's window. It places the popup either
 * by a position code or by a dp offset from the window's top-left. Every public action runs on the
 * main thread, directly or through a posted runnable. The window is created once and reused: show
 * sizes it to the banner and opens or moves it, hide makes the container invisible and untouchable
 * while the window stays open, and dismiss closes it. A positionCode of -1 selects offset mode,
 * and setting an offset always switches back to that mode.
 */
package com.tornerel.ads.core.internal.banner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.tornerel.ads.core.api.utils.LogUtil;
import com.tornerel.ads.core.api.utils.ScreenUtil;
import com.tornerel.ads.core.internal.ad.BaseBannerAd;
import com.tornerel.ads.core.internal.ad.PopupUtil;

public class BannerPopupView {
  private final String tag = "BannerUnityView";
  private Context context;
  private BaseBannerAd banner;
  private PopupWindow popupWindow;
  private View bannerContainer;
  /**
   * -1 means place by offsetX and offsetY; any other value is resolved by PopupUtil.
   */
  private int positionCode = -1;
  /**
   * Offsets are stored in dp and converted to pixels each time the position is calculated.
   */
  private int offsetX = 0;
  private int offsetY = 0;
  private Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * 在主线程运行
   */
  private void runOnMain(Runnable runnable) {
    // Runs inline when already on the main looper, so UI-thread callers see the effect before
    // returning; other threads queue the runnable.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      runnable.run();
    } else {
      mainHandler.post(runnable);
    }
  }

  BannerPopupView(Context context, View container) {
    this.context = context;
    this.bannerContainer = container;
  }

  private void setPositionCode(int code) {
    positionCode = code;
  }

  private void setCustomOffset(int offsetX, int offsetY) {
    positionCode = -1;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
  }

  boolean isShowing() {
    return popupWindow != null && popupWindow.isShowing();
  }

  public void showWithPosition(int code, final BaseBannerAd showingBanner) {
    setPositionCode(code);
    show(showingBanner);
  }

  public void showWithOffset(int offsetX, int offsetY, final BaseBannerAd showingBanner) {
    setCustomOffset(offsetX, offsetY);
    show(showingBanner);
  }

  public void show(final BaseBannerAd showingBanner) {
    LogUtil.d(tag, "show");
    runOnMain(new Runnable() {
      @Override
      public void run() {
        // Assigned on the main thread just before use, so size and position come from this banner.
        banner = showingBanner;
        setupPopup();
        showPopup();
      }
    });
  }

  private void setupPopup() {
    if (popupWindow == null) {
      popupWindow = new PopupWindow();
    }

    popupWindow.setWidth(banner.getWidth());
    popupWindow.setHeight(banner.getHeight());
    // Every show reattaches the same container and resizes the window to the banner's width and
    // height.
    popupWindow.setContentView(bannerContainer);

    // Requires the context to be an Activity; otherwise the cast throws.
    int flags = ((Activity) context).getWindow().getAttributes().flags;
    popupWindow.getContentView().setSystemUiVisibility(flags);

    PopupUtil.setWindowLayoutType(popupWindow, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);

    // Undoes a previous hide, which left the window open with the container gone and touches off.
    bannerContainer.setVisibility(View.VISIBLE);
    popupWindow.setTouchable(true);
    popupWindow.update();
  }

  private void showPopup() {
    // The anchor is the window's root view, so placement is relative to the whole Activity window.
    View anchor = ((Activity) context).getWindow().getDecorView().getRootView();
    Point location = calculatePosition(anchor);
    // A window that is open, shown or hidden, is moved, so a show after hide brings it back there.
    if (isShowing()) {
      popupWindow.update(anchor, location.x, location.y, popupWindow.getWidth(), popupWindow.getHeight());
    } else {
      popupWindow.showAsDropDown(anchor, location.x, location.y);
    }
  }

  private Point calculatePosition(View anchor) {
    Point location;
    if (positionCode == -1) {
      int x = ScreenUtil.dp2px(context, offsetX);
      // showAsDropDown puts the popup below the anchor's bottom edge, so subtracting the root
      // height measures y from the top; e.g. 50 dp at factor 2 with a 1920 px root gives 100 -
      // 1920 = -1820.
      int y = ScreenUtil.dp2px(context, offsetY) - anchor.getHeight();
      LogUtil.d(tag, "Custom Pos: " + x + "," + y);
      location = new Point(x, y);
    } else {
      int width = banner.getWidth();
      int height = banner.getHeight();
      // Position codes are resolved against the banner size and the root view size.
      int x = PopupUtil.getPositionX(positionCode, width, anchor.getWidth());
      int y = PopupUtil.getPositionY(positionCode, height, anchor.getHeight());
      LogUtil.d(tag, "PositionCode: " + x + "," + y);
      location = new Point(x, y);
    }

    return location;
  }

  public void updatePositionCode(int code) {
    setPositionCode(code);
    refreshPosition();
  }

  public void updateOffset(int offsetX, int offsetY) {
    setCustomOffset(offsetX, offsetY);
    refreshPosition();
  }

  private void refreshPosition() {
    runOnMain(new Runnable() {
      @Override
      public void run() {
        // Only an open window is moved; while it is closed, the new placement waits for the next
        // show.
        if (isShowing()) {
          View anchor = ((Activity) context).getWindow().getDecorView().getRootView();
          Point location = calculatePosition(anchor);
          popupWindow.update(anchor, location.x, location.y,
              popupWindow.getWidth(), popupWindow.getHeight());
        }
      }
    });
  }

  public void hide() {
    LogUtil.d(tag, "hide");
    runOnMain(new Runnable() {
      @Override
      public void run() {
        if (isShowing()) {
          // The window stays open, so a later show moves it instead of reopening it; only the
          // container is hidden and touches are turned off.
          bannerContainer.setVisibility(View.GONE);
          popupWindow.setTouchable(false);
          popupWindow.update();
        }
      }
    });
  }

  public void dismiss() {
    runOnMain(new Runnable() {
      @Override
      public void run() {
        if (popupWindow != null) {
          // The field stays non-null after this, so a later show reuses this PopupWindow and
          // reopens it through showAsDropDown.
          popupWindow.dismiss();
        }
      }
    });
  }
}
