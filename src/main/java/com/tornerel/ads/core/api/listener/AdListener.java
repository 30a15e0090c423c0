/*
 * Callbacks an app receives for one ad's load result and its display events.
 */
package com.tornerel.ads.core.api.listener;

public interface AdListener {
  void onAdLoaded();

  void onAdShown();

  void onAdClicked();

  void onAdClosed();

  void onAdFailedToLoad(AdError error);
}
