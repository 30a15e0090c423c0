package com.tornerel.ads.core.internal.loader;

import com.tornerel.ads.core.internal.ad.BaseAd;
import com.tornerel.ads.core.internal.data.model.AdUnit;

/**
 * Waterfall: one line item at a time, in list order, until one loads.
 */
public class SerialAdLoader<T extends BaseAd> extends AdLoader<T> {

  public SerialAdLoader(AdUnit adUnit, AdCreator adCreator) {
    // One running and one wanted, so the next item starts only after a failure.
    super(adUnit, adCreator, 1, 1);
  }
}
