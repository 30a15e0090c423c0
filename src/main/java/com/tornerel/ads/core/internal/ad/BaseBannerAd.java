package com.tornerel.ads.core.internal.ad;

import android.content.Context;
import android.view.View;

import com.tornerel.ads.core.internal.data.model.LineItem;

/**
 * Banner adapters give the view to place and its size in px, which sizes the popup.
 */
public abstract class BaseBannerAd extends BaseAd {

  public BaseBannerAd(Context context, LineItem lineItem) {
    super(context, lineItem);
  }

  public abstract View getAdView();

  public abstract String getHtml();

  /**
   * @return the banner's width in px
   */
  public abstract int getWidth();

  /**
   * @return the banner's height in px
   */
  public abstract int getHeight();
}
