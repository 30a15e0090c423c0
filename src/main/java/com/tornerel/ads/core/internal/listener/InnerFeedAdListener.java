/*
 * Adds feed-specific display events, each with the line item id and the feed ad it concerns.
 */
package com.tornerel.ads.core.internal.listener;

import com.tornerel.ads.core.api.ad.feedlist.Feed;

public interface InnerFeedAdListener extends InnerAdListener {
  void onFeedShown(String lineItemKey, Feed feed);

  void onFeedClicked(String lineItemKey, Feed feed);

  void onFeedClosed(String lineItemKey, Feed feed);
}
