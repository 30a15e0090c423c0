package com.tornerel.ads.core.api.ad;

/**
 * RewardItem has no fields, so a listener learns only that a reward happened.
 */
public class RewardedVideoAd {
  /**
   * The reward that a rewarded video grants, passed through to RewardedVideoAdListener.
   */
  public static class RewardItem {
  }
}
