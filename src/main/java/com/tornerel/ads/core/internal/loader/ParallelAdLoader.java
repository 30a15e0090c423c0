package com.tornerel.ads.core.internal.loader;

import com.tornerel.ads.core.internal.ad.BaseAd;
import com.tornerel.ads.core.internal.data.model.AdUnit;

/**
 * All line items at once; the first to load finishes the load.
 */
public class ParallelAdLoader<T extends BaseAd> extends AdLoader<T> {

  public ParallelAdLoader(AdUnit adUnit, AdCreator adCreator) {
    // Unbounded concurrency starts every item at once; ads that fill after the first are
    // destroyed.
    super(adUnit, adCreator, Integer.MAX_VALUE, 1);
  }
}
