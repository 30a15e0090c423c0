package com.tornerel.ads.core.api.ad.feedlist;

/**
 * One feed ad, passed through to FeedAdListener.
 */
public class Feed {
}
