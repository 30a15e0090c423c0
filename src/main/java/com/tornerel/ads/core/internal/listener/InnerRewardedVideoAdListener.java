/*
 * Adds video and reward events to the inner listener, each keyed by the id of the line item that
 * raised it.
 */
package com.tornerel.ads.core.internal.listener;

import com.tornerel.ads.core.api.ad.RewardedVideoAd;

public interface InnerRewardedVideoAdListener extends InnerAdListener {
  void onVideoStarted(String lineItemKey);

  void onVideoCompleted(String lineItemKey);

  void onRewarded(String lineItemKey, RewardedVideoAd.RewardItem rewardItem);

  void onRewardFailed(String lineItemKey);
}
