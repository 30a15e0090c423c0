package com.tornerel.ads.core.custom;

import android.content.Context;

import com.tornerel.ads.core.api.ad.networkconfig.NetworkConfigs;
import com.tornerel.ads.core.internal.ad.BaseBannerAd;
import com.tornerel.ads.core.internal.data.model.LineItem;

/**
 * The base that an ad network's banner adapter extends. Line items name the adapter's class, which
 * needs a (Context, LineItem) constructor.
 */
public abstract class CustomBanner extends BaseBannerAd {
  /**
   * Null until set, so adapters must cope without configs.
   */
  private NetworkConfigs networkConfigs;

  /**
   * AdFactory calls this constructor by reflection, so subclasses must keep a public one with
   * exactly these parameters.
   */
  public CustomBanner(Context context, LineItem lineItem) {
    super(context, lineItem);
  }

  public void setNetworkConfigs(NetworkConfigs networkConfigs) {
    this.networkConfigs = networkConfigs;
  }

  public NetworkConfigs getNetworkConfigs() {
    return networkConfigs;
  }
}
