/*
 * Each load call builds a fresh Load over the unit's line items. The Load creates ads through the
 * AdCreator and counts those in flight, and each ad's result calls back into next, which starts
 * more ads or finishes. Only finish touches readyAds: it destroys and replaces the previous set,
 * then tells the listener once. destroy marks the current Load finished, so its late results are
 * dropped and any ads that load late are destroyed.
 */
package com.tornerel.ads.core.internal.loader;

import com.tornerel.ads.core.api.listener.AdError;
import com.tornerel.ads.core.internal.ad.BaseAd;
import com.tornerel.ads.core.internal.data.model.AdUnit;
import com.tornerel.ads.core.internal.data.model.LineItem;
import com.tornerel.ads.core.internal.listener.InnerAdListener;
import com.tornerel.ads.core.internal.listener.InnerFeedAdListener;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Loads the ad unit's line items in list order and keeps the ads of the last load that filled. The
 * loaders differ only in how many line items load at once and how many ads one load wants. Loads
 * and their results run on the main thread.
 */
public abstract class AdLoader<T extends BaseAd> {
  private final AdCreator adCreator;
  private final int concurrency;
  /**
   * How many ads one load collects before it finishes; concurrency separately caps how many are
   * loading at once.
   */
  private final int wantedAds;
  private AdUnit adUnit;
  private InnerAdListener listener;
  /**
   * Ads of the last load that filled, in line item order; getReadyAd is the first of them.
   */
  private List<T> readyAds = new ArrayList<>();
  /**
   * Null until the first load. destroy flags it finished rather than clearing it, so isLoading
   * turns false.
   */
  private Load currentLoad;

  protected AdLoader(AdUnit adUnit, AdCreator adCreator, int concurrency, int wantedAds) {
    this.adUnit = adUnit;
    this.adCreator = adCreator;
    this.concurrency = concurrency;
    this.wantedAds = wantedAds;
  }

  public void load() {
    // With cache on, a ready ad is reported again as loaded without any network work; the listener
    // must already be set.
    if (adUnit.isUseCache() && isReady()) {
      listener.onAdLoaded(getReadyAd().getReadyLineItem().getId());
      return;
    }
    // A new load that fails leaves readyAds as they were, since only a load that filled replaces
    // them.
    currentLoad = new Load(adUnit.getLineItems());
    currentLoad.next();
  }

  public boolean isLoading() {
    return currentLoad != null && !currentLoad.finished;
  }

  public boolean isReady() {
    return !readyAds.isEmpty();
  }

  public T getReadyAd() {
    return readyAds.isEmpty() ? null : readyAds.get(0);
  }

  public List<T> getReadyAds() {
    return readyAds;
  }

  /**
   * The next load uses this unit's line items.
   */
  public void updateAdUnit(AdUnit adUnit) {
    this.adUnit = adUnit;
  }

  public void setListener(InnerAdListener listener) {
    this.listener = listener;
  }

  /**
   * Uses the same slot as setListener, so whichever of the two is called last wins.
   */
  public void setFeedListener(InnerFeedAdListener listener) {
    this.listener = listener;
  }

  public void destroy() {
    if (currentLoad != null) {
      currentLoad.finished = true;
    }
    // Destroys every ready ad and empties the list, so isReady is false afterwards.
    replaceReadyAds(new ArrayList<T>());
  }

  private void replaceReadyAds(List<T> ads) {
    // Ads being replaced are destroyed first, so their getReadyLineItem returns null.
    for (T ad : readyAds) {
      ad.destroy();
    }
    readyAds = ads;
  }

  /**
   * One load: starts line items in order while fewer than concurrency run and fewer than wantedAds
   * have loaded. It finishes when wantedAds have loaded or every line item has had its turn.
   */
  private class Load {
    private final List<LineItem> lineItems;
    /**
     * Keyed by line item index, so values() yields ads in list order even when later items finish
     * first; items 2 and 0 loading in that order still give [0, 2].
     */
    private final TreeMap<Integer, T> loadedAds = new TreeMap<>();
    private int nextIndex;
    private int running;
    /**
     * lastKey and lastError hold the most recent failure and are reported only when nothing
     * loaded.
     */
    private String lastKey;
    private AdError lastError;
    private boolean finished;

    Load(List<LineItem> lineItems) {
      this.lineItems = lineItems;
    }

    /**
     * The unchecked cast relies on the AdCreator returning the loader's ad type.
     */
    @SuppressWarnings("unchecked")
    void next() {
      // running is raised before ad.load, so an ad that reports inside its own load call re-enters
      // next with counts already right, and the outer loop stops if that call finished the load.
      while (!finished && running < concurrency && loadedAds.size() < wantedAds
          && nextIndex < lineItems.size()) {
        // index is captured for the callbacks, so each result lands at its own list position.
        final int index = nextIndex++;
        LineItem lineItem = lineItems.get(index);
        final T ad = (T) adCreator.create(lineItem);
        // A line item whose ad can't be made counts as a failure but starts nothing, so the loop
        // moves straight on to the next item.
        if (ad == null) {
          lastKey = lineItem.getId();
          lastError = AdError.INTERNAL_ERROR().innerMessage("Can't create ad of " + lastKey);
          continue;
        }
        running++;
        ad.load(new InnerAdListener() {
          @Override
          public void onAdLoaded(String lineItemKey) {
            // An ad that loads after the load finished, such as a parallel sibling of the winner,
            // is destroyed and not counted.
            if (finished) {
              ad.destroy();
              return;
            }
            running--;
            loadedAds.put(index, ad);
            next();
          }

          @Override
          public void onAdFailedToLoad(String lineItemKey, AdError error) {
            // Failures after the finish are ignored, so they can't overwrite the error already
            // reported.
            if (!finished) {
              running--;
              lastKey = lineItemKey;
              lastError = error;
              next();
            }
          }

          // Display events are forwarded even after the load finished, since a ready ad is shown
          // later.
          @Override
          public void onAdShown(String lineItemKey) {
            listener.onAdShown(lineItemKey);
          }

          @Override
          public void onAdClicked(String lineItemKey) {
            listener.onAdClicked(lineItemKey);
          }

          @Override
          public void onAdClosed(String lineItemKey) {
            listener.onAdClosed(lineItemKey);
          }
        });
      }
      // Finishes once enough ads loaded or nothing is still running. In a serial load of A and B,
      // A's failure starts B within the same next call, so only B's result reaches here with
      // running at 0. With no line items it finishes at once and reports a null key and a null
      // error.
      if (!finished && (loadedAds.size() >= wantedAds || running == 0)) {
        finish();
      }
    }

    private void finish() {
      finished = true;
      if (loadedAds.isEmpty()) {
        listener.onAdFailedToLoad(lastKey, lastError);
        return;
      }
      // The ready list is copied from loadedAds in index order, and the listener hears the first
      // ad's line item id.
      replaceReadyAds(new ArrayList<>(loadedAds.values()));
      listener.onAdLoaded(readyAds.get(0).getReadyLineItem().getId());
    }
  }
}
