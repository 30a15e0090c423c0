package com.tornerel.ads.core.internal.factory;

import android.content.Context;

import com.tornerel.ads.core.api.utils.LogUtil;
import com.tornerel.ads.core.internal.ad.BaseAd;
import com.tornerel.ads.core.internal.data.model.LineItem;

public class AdFactory {

  /**
   * @return the ad of the line item's class, or null when that class can't be made
   */
  public static BaseAd createAd(Context context, LineItem lineItem) {
    // Any failure, whether a missing class, a wrong constructor, a wrong type or a throwing
    // constructor, gives null instead of an exception.
    try {
      return (BaseAd) Class.forName(lineItem.getClassName())
          .getConstructor(Context.class, LineItem.class)
          .newInstance(context, lineItem);
    } catch (Exception cause) {
      LogUtil.e("AdFactory", "Can't create ad " + lineItem.getClassName() + ": " + cause);
      return null;
    }
  }
}
