package com.tornerel.ads.core.internal.ad;

import android.content.Context;

import com.tornerel.ads.core.api.listener.AdError;
import com.tornerel.ads.core.api.model.ILineItem;
import com.tornerel.ads.core.internal.data.model.LineItem;
import com.tornerel.ads.core.internal.listener.InnerAdListener;

/**
 * One ad of one line item. A loader starts it with load; the ad reports its result and its events
 * through the notify methods, keyed by its line item's id.
 */
public abstract class BaseAd {
  protected final Context context;
  protected final LineItem lineItem;
  private InnerAdListener listener;
  private boolean loaded;

  public BaseAd(Context context, LineItem lineItem) {
    this.context = context;
    this.lineItem = lineItem;
  }

  /**
   * The listener is set before onLoad because a network may report from within onLoad itself.
   */
  public void load(InnerAdListener listener) {
    this.listener = listener;
    onLoad();
  }

  /**
   * Starts the network's load, which ends in notifyLoaded or notifyFailed.
   */
  protected abstract void onLoad();

  /**
   * loaded is set before the listener runs, since AdLoader reads getReadyLineItem inside that
   * call.
   */
  protected void notifyLoaded() {
    loaded = true;
    listener.onAdLoaded(lineItem.getId());
  }

  protected void notifyFailed(AdError error) {
    listener.onAdFailedToLoad(lineItem.getId(), error);
  }

  protected void notifyShown() {
    listener.onAdShown(lineItem.getId());
  }

  protected void notifyClicked() {
    listener.onAdClicked(lineItem.getId());
  }

  protected void notifyClosed() {
    listener.onAdClosed(lineItem.getId());
  }

  /**
   * Null before a successful load and after destroy; a later failed load does not clear it.
   */
  public ILineItem getReadyLineItem() {
    return loaded ? lineItem : null;
  }

  public void destroy() {
    loaded = false;
  }
}
