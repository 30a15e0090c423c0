/*
 * Drives a banner ad. It loads through the shared controller, puts the loaded view in the given
 * container, shows that container in a popup, and keeps refreshing it on a main-thread timer.
 * loadAndShow marks the banner as started, so the first successful load also opens the popup. The
 * show and update methods either show the current ad at a position or offset, or only store that
 * placement for a later show. After each load or failure, the refresh interval is set or backed
 * off and one refresh message is queued. When it fires, the banner reloads only in the default
 * mode, with the screen on, and with the container visible or attached but empty.
 */
package com.tornerel.ads.core.internal.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.tornerel.ads.core.api.ad.interaction.InteractionChecker;
import com.tornerel.ads.core.api.listener.AdError;
import com.tornerel.ads.core.api.utils.LogUtil;
import com.tornerel.ads.core.custom.CustomBanner;
import com.tornerel.ads.core.internal.ad.BaseAd;
import com.tornerel.ads.core.internal.ad.BaseBannerAd;
import com.tornerel.ads.core.internal.data.model.AdType;
import com.tornerel.ads.core.internal.data.model.LineItem;
import com.tornerel.ads.core.internal.view.visibility.VisibilityChecker;

public class BannerAd extends BaseAdController<BaseBannerAd> {
  private final int startIndex = 0;
  /**
   * Upper bound in ms for a backed-off refresh interval.
   */
  private final int maxRefreshInterval = 150 * 1000;
  /**
   * Each non-network failure multiplies the interval by this; e.g. 30000 becomes 45000, 67500,
   * 101250, then 150000 because 151875 is capped.
   */
  private final double refreshBackoffFactor = 1.5;
  private FrameLayout container;
  private BannerPopupView popupView;
  /**
   * Delay in ms before the next refresh check; it stays 0 until the first load or failure sets it
   * from the ad unit.
   */
  private int refreshInterval;
  private Handler refreshHandler;
  /**
   * 0 is the default mode, which allows auto-refresh; any other value makes every refresh check
   * reschedule itself instead of loading.
   */
  private int refreshMode;

  private boolean started;

  public BannerAd(Context context, FrameLayout container) {
    super(context);
    logTag = AdType.Banner.getName();
    this.container = container;
    // The popup wraps the same container that onLoaded fills, so swapping its child changes what
    // the popup shows.
    popupView = new BannerPopupView(context, container);
  }

  @Override
  protected BaseAd createAd(LineItem lineItem) {
    BaseAd ad = super.createAd(lineItem);
    // Only line items that produce a CustomBanner are kept and given the network configs; any
    // other ad is logged and handed back to the loader as null.
    if (ad instanceof CustomBanner) {
      ((CustomBanner) ad).setNetworkConfigs(networkConfigs);
    } else {
      LogUtil.e(logTag, "LineItem AdType Is Not Banner, Check Your LineItem Config On Web");
      ad = null;
    }
    return ad;
  }

  public void loadAndShow() {
    // Set before loading so that onLoaded, which runs later on the main thread, opens the popup.
    started = true;
    load();
  }

  public void showAtPosition(int position) {
    BaseBannerAd banner = getCurrentAd();
    // With no ready ad the placement is only stored; the next show, such as the one in onLoaded,
    // uses it.
    if (banner != null) {
      popupView.showWithPosition(position, banner);
    } else {
      updatePosition(position);
    }
  }

  public void showAtOffset(int offsetX, int offsetY) {
    BaseBannerAd banner = getCurrentAd();
    if (banner != null) {
      popupView.showWithOffset(offsetX, offsetY, banner);
    } else {
      updateOffset(offsetX, offsetY);
    }
  }

  public void updatePosition(int position) {
    popupView.updatePositionCode(position);
  }

  public void updateOffset(int offsetX, int offsetY) {
    popupView.updateOffset(offsetX, offsetY);
  }

  public void hide() {
     popupView.hide();
  }

  public void setRefreshMode(int refreshMode) {
    this.refreshMode = refreshMode;
  }

  private boolean isDefaultRefreshMode() {
    return refreshMode == 0;
  }

  @Override
  protected void onLoaded() {
    BaseBannerAd banner = getCurrentAd();
    if (banner != null) {
      View adView = null;
      // Exceptions and Errors from the ad's view factory are printed and swallowed, so a bad ad
      // still reaches the refresh scheduling below.
      try {
        adView = banner.getAdView();
      } catch (Exception cause) {
        cause.printStackTrace();
      } catch (Error cause) {
        cause.printStackTrace();
      }
      if (adView != null) {
        container.removeAllViews();
        container.addView(adView);

        // addView on a FrameLayout gives the child FrameLayout.LayoutParams, so this cast holds;
        // the view is then centred inside the popup's fixed size.
        FrameLayout.LayoutParams layoutParams =
            (FrameLayout.LayoutParams) adView.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        adView.setLayoutParams(layoutParams);

        // Opens the popup only after loadAndShow and only if it is not already open; a refresh of
        // a visible banner just swaps the container child.
        if (started && !popupView.isShowing()) {
          popupView.show(banner);
        }
      }
    }

    // A successful load resets any backed-off interval to the ad unit's configured one.
    refreshInterval = adUnit.getRefreshInterval();

    scheduleRefresh();
  }

  @Override
  protected void onLoadFailed(AdError error) {
    if (adUnit != null) {
      // A first failure, before any interval was set, takes the configured interval without
      // backoff.
      if (refreshInterval == 0) {
        refreshInterval = adUnit.getRefreshInterval();
      } else if (adUnit.isAutoRefresh()) {
        LogUtil.d(logTag, "Banner Refresh Failed");
        if (!error.isNetworkError()) {
          LogUtil.d(logTag, "Update Refresh Interval");
          refreshInterval = Math.min(maxRefreshInterval, (int) (refreshInterval * refreshBackoffFactor));
        }
      }

      // The null check above matters because scheduleRefresh reads adUnit; failures before any
      // config arrives, such as an uninitialised SDK, schedule nothing.
      scheduleRefresh();
    }
  }

  private void scheduleRefresh() {
    if (adUnit.isAutoRefresh()) {
      LogUtil.d(logTag, "Enable Banner AutoRefresh");
      if (refreshHandler == null) {
        refreshHandler = new Handler(Looper.getMainLooper()) {
          @Override
          public void handleMessage(Message msg) {
            switch (msg.what) {
              case 0:
                checkAutoRefresh();
                break;
            }
          }
        };
      }
      LogUtil.d(logTag, "AutoRefresh After: " + refreshInterval + "ms");
      // Removing the pending message keeps at most one refresh timer queued when loads and
      // failures arrive close together.
      refreshHandler.removeMessages(0);
      refreshHandler.sendEmptyMessageDelayed(0, refreshInterval);
    } else {
      LogUtil.d(logTag, "Disable Banner AutoRefresh");
    }
  }

  private void checkAutoRefresh() {
    // True when the container is attached but holds no ad view, such as before any load succeeded;
    // such a banner is reloaded even if not measured visible.
    boolean hasErrorUIAd = container.getParent() != null
        && container.getChildCount() == 0;
    boolean visibleAd = new VisibilityChecker().isVisible(container, 90, null);
    // If any condition fails, the check repeats every 5000 ms without backoff, so a hidden banner
    // keeps a timer queued until destroy.
    if (isDefaultRefreshMode() && (hasErrorUIAd || visibleAd) &&
        InteractionChecker.isScreenOn(context)) {
      LogUtil.d(logTag, "Banner Is Visible, Do AutoRefresh");
      load();
    } else {
      LogUtil.d(logTag, "Banner Is InVisible, Delay Check");
      refreshHandler.sendEmptyMessageDelayed(0, 5000);
    }
  }

  public String getHtml() {
    BaseBannerAd banner = getCurrentAd();
    return banner != null ? banner.getHtml() : null;
  }

  @Override
  public void destroy() {
    // The controller drops its retries and loader first; then the refresh timer is cleared and the
    // popup window is closed, not just hidden.
    super.destroy();
    if (refreshHandler != null) {
      refreshHandler.removeMessages(0);
    }
    popupView.dismiss();
  }
}
