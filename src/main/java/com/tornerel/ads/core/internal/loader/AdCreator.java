package com.tornerel.ads.core.internal.loader;

import com.tornerel.ads.core.internal.ad.BaseAd;
import com.tornerel.ads.core.internal.data.model.LineItem;

/**
 * Lets a loader's owner choose how ads are made, such as through AdFactory.
 */
public interface AdCreator {
  /**
   * @return the line item's ad, or null when it can't be made
   */
  BaseAd create(LineItem lineItem);
}
