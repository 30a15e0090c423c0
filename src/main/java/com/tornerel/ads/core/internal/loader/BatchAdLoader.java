package com.tornerel.ads.core.internal.loader;

import com.tornerel.ads.core.internal.ad.BaseAd;
import com.tornerel.ads.core.internal.data.model.AdUnit;

/**
 * batchSize line items at a time, in list order, until batchSize ads have loaded.
 */
public class BatchAdLoader<T extends BaseAd> extends AdLoader<T> {

  public BatchAdLoader(AdUnit adUnit, int batchSize, AdCreator adCreator) {
    // Example: a batch of 2 over four items where the second fails loads the first and the third.
    super(adUnit, adCreator, batchSize, batchSize);
  }
}
