package com.tornerel.ads.core.internal.listener;

import com.tornerel.ads.core.api.listener.AdError;

/**
 * What an ad reports to its loader, and a loader to its controller, keyed by the line item id.
 */
public interface InnerAdListener {
  /**
   * Each key is the id of the line item whose ad raised the event.
   */
  void onAdLoaded(String lineItemKey);

  void onAdShown(String lineItemKey);

  void onAdClicked(String lineItemKey);

  void onAdClosed(String lineItemKey);

  void onAdFailedToLoad(String lineItemKey, AdError error);
}
