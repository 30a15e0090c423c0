/*
 * Same load callbacks as the plain listener, but each display event carries the feed ad concerned.
 */
package com.tornerel.ads.core.api.listener;

import com.tornerel.ads.core.api.ad.feedlist.Feed;

public interface FeedAdListener {
  void onAdLoaded();

  void onAdShown(Feed feed);

  void onAdClicked(Feed feed);

  void onAdClosed(Feed feed);

  void onAdFailedToLoad(AdError error);
}
