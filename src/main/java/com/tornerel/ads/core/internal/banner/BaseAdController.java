/*
 * Loads ads for one ad unit. It fetches the unit's configuration, builds one loader that creates
 * an ad per line item, and forwards the loader's callbacks to the app's listener on the main
 * thread. load checks SDK initialisation; doLoad then picks one path by state: rebind to a running
 * loader, load from a unit given by setAdUnit, wait for a fetch already in flight, or start a new
 * fetch after a connectivity check. Failures go through notifyFailed, which runs the subclass's
 * onLoadFailed hook, calls the listener and reports an event. For batch loads and banners, load is
 * retried 5000 ms later. Only one of AdListener and FeedAdListener is kept, and load and failure
 * callbacks call a subclass hook before the listener.
 */
package com.tornerel.ads.core.internal.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.tornerel.ads.core.api.TorneRelAds;
import com.tornerel.ads.core.api.ad.RewardedVideoAd;
import com.tornerel.ads.core.api.ad.feedlist.Feed;
import com.tornerel.ads.core.api.ad.networkconfig.NetworkConfigs;
import com.tornerel.ads.core.api.listener.AdError;
import com.tornerel.ads.core.api.listener.AdListener;
import com.tornerel.ads.core.api.listener.FeedAdListener;
import com.tornerel.ads.core.api.listener.RewardedVideoAdListener;
import com.tornerel.ads.core.api.model.ILineItem;
import com.tornerel.ads.core.api.utils.LogUtil;
import com.tornerel.ads.core.internal.ad.BaseAd;
import com.tornerel.ads.core.internal.data.model.AdUnit;
import com.tornerel.ads.core.internal.data.model.LineItem;
import com.tornerel.ads.core.internal.event.EventBuilder;
import com.tornerel.ads.core.internal.event.EventReporter;
import com.tornerel.ads.core.internal.factory.AdFactory;
import com.tornerel.ads.core.internal.listener.InnerFeedAdListener;
import com.tornerel.ads.core.internal.listener.InnerRewardedVideoAdListener;
import com.tornerel.ads.core.internal.loader.AdCreator;
import com.tornerel.ads.core.internal.loader.AdLoader;
import com.tornerel.ads.core.internal.loader.BatchAdLoader;
import com.tornerel.ads.core.internal.loader.ParallelAdLoader;
import com.tornerel.ads.core.internal.loader.SerialAdLoader;
import com.tornerel.ads.core.internal.utils.AdUnitConfigFetcher;
import com.tornerel.ads.core.internal.utils.NetworkUtil;

import java.util.List;

public abstract class BaseAdController<T extends BaseAd> implements InnerFeedAdListener, InnerRewardedVideoAdListener {
  protected Context context;
  /**
   * Set by initAd or setAdUnit; used for the config fetch and in error details.
   */
  String adUnitId;
  /**
   * Set directly by setAdUnit or replaced by each successful fetch whose unit differs; BannerAd
   * also reads it for refresh settings.
   */
  AdUnit adUnit;
  /**
   * Created once by createLoader and reused by every later load; null until the first valid ad
   * unit.
   */
  AdLoader<T> adLoader;
  protected NetworkConfigs networkConfigs;
  private AdListener adListener;
  private FeedAdListener feedAdListener;
  /**
   * Only setAdUnit sets this; fetched units leave it false, so each load while no loader is
   * running fetches the config again.
   */
  private boolean adUnitReady;
  /**
   * True while a fetch is in flight, so loads in that time are ignored instead of starting a
   * second fetch.
   */
  private boolean fetchingConfig;
  private Handler retryHandler;
  private final int retryCount = 0;
  /**
   * Above 0, it selects the batch loader when the loader is first created and enables retries.
   */
  private int batchSize;
  private boolean useCache = false;

  @Deprecated
  private boolean legacyLoader;

  protected String logTag = "Base";

  BaseAdController(Context context) {
    this.context = context;
    // Main-looper handler that replays load on message 0 and also runs the callbacks posted by
    // runOnMain.
    retryHandler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        if (msg.what == 0) {
          load();
        }
      }
    };
  }

  public void setBatchSize(int batchSize) {
    this.batchSize = batchSize;
  }

  @Deprecated
  public void useLegacyLoader() {
    this.legacyLoader = true;
  }

  public void setNetworkConfigs(NetworkConfigs networkConfigs) {
    this.networkConfigs = networkConfigs;
  }

  public void initAd(String adUnitId) {
    this.adUnitId = adUnitId;
    // Appends to the current tag, e.g. Base becomes Base_id; calling again appends a second time.
    logTag = logTag.concat("_").concat(adUnitId);
    LogUtil.d(logTag, "InitAd");
  }

  @VisibleForTesting
  public void setAdUnit(AdUnit adUnit) {
    // Marks the unit ready, so doLoad skips fetching and loads straight from it.
    this.adUnitId = adUnit.getId();
    this.adUnit = adUnit;
    this.adUnitReady = true;
  }

  public void setAdListener(AdListener listener) {
    // Only one listener kind is kept; the later setter wins and clears the other.
    if (feedAdListener != null) {
      LogUtil.e(logTag, "You Have setFeedAdListener Already, " +
          "AdListener Will Override FeedAdListener.");
      feedAdListener = null;
    }
    this.adListener = listener;
  }

  public void setFeedAdListener(FeedAdListener listener) {
    if (adListener != null) {
      LogUtil.e(logTag, "You Have setAdListener Already, " +
          "FeedAdListener Will Override AdListener.");
      adListener = null;
    }
    this.feedAdListener = listener;
  }

  public void setUseCache(boolean useCache) {
    this.useCache = useCache;
  }

  public void load() {
    // Without SDK initialisation nothing is fetched; the failure is reported and, for retrying
    // controllers, load is replayed every 5000 ms until the SDK is ready.
    if (TorneRelAds.getDefault().isInited()) {
      doLoad();
    } else {
      notifyFailed(AdError.INVALID_REQUEST(), "Sdk is not initialized.");
      if (canRetry()) {
        scheduleRetry();
      }
    }
  }

  private void doLoad() {
    // A load in progress is not restarted; rebinding sends its result to whichever listener is set
    // now.
    if (adLoader != null && adLoader.isLoading()) {
      LogUtil.d(logTag, "Is Loading");
      bindListener();
    } else if (adUnitReady) {
      loadFromAdUnit();
    } else if (fetchingConfig) {
      LogUtil.d(logTag, "Is Fetching AdUnit Config");
      // Do Nothing.
    } else {
      // A missing connection is reported as a network error before any request; fetchingConfig
      // stays false, so the retry can try again.
      if (!NetworkUtil.isConnected(context.getApplicationContext())) {
        notifyFailed(AdError.NETWORK_ERROR(), "Network is Not Connected");
        if (canRetry()) {
          scheduleRetry();
        }
        return;
      }

      // Set before the request, so loads issued before the callback returns take the branch above.
      fetchingConfig = true;
      LogUtil.d(logTag, "LoadAd");
      LogUtil.d(logTag, "Request AdUnit Config");

      AdUnitConfigFetcher.fetch(adUnitId, new AdUnitConfigFetcher.Callback<AdUnit>() {
        @Override
        public void onSuccess(AdUnit adUnit) {
          LogUtil.d(logTag, "Request AdUnit Success");
          if (BaseAdController.this.adUnit == null) {
            BaseAdController.this.adUnit = adUnit;
            loadFromAdUnit();
          } else {
            // A changed unit replaces the old one and is pushed into the existing loader, which is
            // reused rather than rebuilt.
            if (!BaseAdController.this.adUnit.equals(adUnit)) {
              BaseAdController.this.adUnit = adUnit;
              if (adLoader != null) {
                adLoader.updateAdUnit(BaseAdController.this.adUnit);
              }
            }
            loadFromAdUnit();
          }
          fetchingConfig = false;
        }

        @Override
        public void onFailed(int errorCode) {
          LogUtil.d(logTag, "Request AdUnit Config Failed, statusCode is " + errorCode);
          // Cleared before notifying, so the retry, or a load from the listener, can start a new
          // fetch.
          fetchingConfig = false;
          notifyFailed(AdError.INTERNAL_ERROR(), "Failed to get AdUnit.");
          if (canRetry()) {
            scheduleRetry();
          }
        }
      });
    }
  }

  private boolean canRetry() {
    // Retries happen only for batch loads and banners; other controllers report the failure once.
    return batchSize > 0 || this instanceof BannerAd;
  }

  private void scheduleRetry() {
    // Removing first keeps at most one retry pending when failures repeat.
    retryHandler.removeMessages(0);
    retryHandler.sendEmptyMessageDelayed(0, 5000);
  }

  private void loadFromAdUnit() {
    // The unit must exist and pass isValid; otherwise the failure is reported as INVALID_REQUEST,
    // with no retry.
    if (adUnit != null && adUnit.isValid()) {
      // Cache use is copied onto the unit on every load, so setUseCache takes effect on the next
      // load.
      adUnit.setUseCache(useCache);
      LogUtil.d(logTag, "AdUnit is valid, name is " + adUnit.getName());
      createLoader();
    } else {
      LogUtil.d(logTag, "AdUnit Is Null Or Has No LineItem");
      notifyFailed(AdError.INVALID_REQUEST(), "AdUnit Is Null Or Has No LineItem.");
    }
  }

  private void createLoader() {
    // The loader kind is chosen once: batch when batchSize is above 0, else parallel when the unit
    // asks for it and the legacy loader is off, else serial. Later setting changes do not swap it.
    if (adLoader == null) {
      if (batchSize > 0) {
        // User Define Batch
        adLoader = new BatchAdLoader<T>(adUnit, batchSize, new AdCreator() {
          @Override
          public BaseAd create(LineItem lineItem) {
            return createAd(lineItem);
          }
        });
      } else {
        if (!legacyLoader && adUnit.isParallel()) {
          adLoader = new ParallelAdLoader<T>(adUnit, new AdCreator() {
            @Override
            public BaseAd create(LineItem lineItem) {
              return createAd(lineItem);
            }
          });
        } else {
          adLoader = new SerialAdLoader<T>(adUnit, new AdCreator() {
            @Override
            public BaseAd create(LineItem lineItem) {
              return createAd(lineItem);
            }
          });
        }
      }
    }

    // Bound before load so the loader's callbacks reach this controller.
    bindListener();
    adLoader.load();
  }

  private void bindListener() {
    // The controller registers itself; the feed path is chosen when a FeedAdListener is set,
    // otherwise the plain one.
    if (feedAdListener != null) {
      adLoader.setFeedListener(this);
    } else {
      adLoader.setListener(this);
    }
  }

  protected BaseAd createAd(LineItem lineItem) {
    return AdFactory.createAd(context, lineItem);
  }

  //============================//
  //        notifyFailed        //
  //============================//

  private void notifyFailed(final AdError error, final String statusLog) {
    // The hook and the listener run on the main thread; a throw in either is printed and does not
    // stop the other.
    runOnMain(new Runnable() {
      @Override
      public void run() {
        try {
          onLoadFailed(error);
        } catch (Exception cause) {
          cause.printStackTrace();
        } catch (Error cause) {
          cause.printStackTrace();
        }

        try {
          // error & adUnitId & adUnitName
          AdError newError = error.innerMessage(statusLog)
              .innerAdUnitId(adUnitId)
              .innerAdUnitName(adUnit != null ? adUnit.getName() : "");
          if (adListener != null) {
            adListener.onAdFailedToLoad(newError);
          } else if (feedAdListener != null) {
            feedAdListener.onAdFailedToLoad(newError);
          }
        } catch (Exception cause) {
          cause.printStackTrace();
        } catch (Error cause) {
          cause.printStackTrace();
        }
      }
    });

    // Reported on the calling thread, possibly before the runnable runs; adUnit is null here when
    // no config was fetched.
    EventReporter.report(EventBuilder.create("afill", adUnit)
        .error(EventBuilder.errorOf(error))
        .message(statusLog)
        .build());
  }

  public boolean isReady() {
    return adLoader != null && adLoader.isReady();
  }

  @Nullable
  protected T getCurrentAd() {
    // The loader decides which ready ad is current; null before a loader exists.
    return adLoader != null ? adLoader.getReadyAd() : null;
  }

  public ILineItem getReadyLineItem() {
    T ad = getCurrentAd();
    return ad != null ? ad.getReadyLineItem() : null;
  }

  @Nullable
  List<T> getAds() {
    return adLoader != null ? adLoader.getReadyAds() : null;
  }

  public void destroy() {
    LogUtil.d(logTag, "destroy");
    // A pending retry is dropped so no load fires after destroy.
    retryHandler.removeMessages(0);
    if (adLoader != null) {
      adLoader.destroy();
    }
  }

  /**
   * 在主线程运行
   */
  private void runOnMain(Runnable runnable) {
    // Inline on the main thread; elsewhere it posts to retryHandler, so callbacks and retries
    // share one queue in posting order.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      runnable.run();
    } else {
      retryHandler.post(runnable);
    }
  }

  //===============================//
  //          Core Callback        //
  //===============================//

  @Override
  public void onAdLoaded(String lineItemKey) {
    runOnMain(new Runnable() {
      @Override
      public void run() {
        try {
          // The subclass hook runs before the listener, so a banner is placed before the app hears
          // it loaded.
          onLoaded();
        } catch (Exception cause) {
          cause.printStackTrace();
        }

        try {
          if (adListener != null) {
            adListener.onAdLoaded();
          } else if (feedAdListener != null) {
            feedAdListener.onAdLoaded();
          }
        } catch (Exception cause) {
          cause.printStackTrace();
        } catch (Error cause) {
          cause.printStackTrace();
        }
      }
    });
  }

  protected void onLoaded() {}

  @Override
  public void onAdShown(String lineItemKey) {
    notifyShown(lineItemKey, null);
  }

  @Override
  public void onFeedShown(String lineItemKey, @Nullable Feed feed) {
    notifyShown(lineItemKey, feed);
  }

  /**
   * Plain and feed callbacks share this path; the feed is passed only to a FeedAdListener.
   */
  private void notifyShown(String lineItemKey, final Feed feed) {
    runOnMain(new Runnable() {
      @Override
      public void run() {
        try {
          if (adListener != null) {
            adListener.onAdShown();
          } else if (feedAdListener != null) {
            feedAdListener.onAdShown(feed);
          }
        } catch (Exception cause) {
          cause.printStackTrace();
        } catch (Error cause) {
          cause.printStackTrace();
        }
      }
    });
  }

  @Override
  public void onAdClicked(String lineItemKey) {
    notifyClicked(lineItemKey, null);
  }

  @Override
  public void onFeedClicked(String lineItemKey, @Nullable Feed feed) {
    notifyClicked(lineItemKey, feed);
  }

  private void notifyClicked(String lineItemKey, final Feed feed) {
    runOnMain(new Runnable() {
      @Override
      public void run() {
        try {
          if (adListener != null) {
            adListener.onAdClicked();
          } else if (feedAdListener != null) {
            feedAdListener.onAdClicked(feed);
          }
        } catch (Exception cause) {
          cause.printStackTrace();
        } catch (Error cause) {
          cause.printStackTrace();
        }
      }
    });
  }

  @Override
  public void onAdClosed(String lineItemKey) {
    notifyClosed(lineItemKey, null);
  }

  @Override
  public void onFeedClosed(String lineItemKey, @Nullable Feed feed) {
    notifyClosed(lineItemKey, feed);
  }

  private void notifyClosed(String lineItemKey, final Feed feed) {
    runOnMain(new Runnable() {
      @Override
      public void run() {
        try {
          if (adListener != null) {
            adListener.onAdClosed();
          } else if (feedAdListener != null) {
            feedAdListener.onAdClosed(feed);
          }
        } catch (Exception cause) {
          cause.printStackTrace();
        } catch (Error cause) {
          cause.printStackTrace();
        }
      }
    });
  }

  @Override
  public void onAdFailedToLoad(String lineItemKey, final AdError error) {
    runOnMain(new Runnable() {
      @Override
      public void run() {
        try {
          // Loader failures also reach onLoadFailed, which for banners backs off refresh; unlike
          // notifyFailed, the error is passed on without added unit details.
          onLoadFailed(error);
        } catch (Exception cause) {
          cause.printStackTrace();
        } catch (Error cause) {
          cause.printStackTrace();
        }

        try {
          if (adListener != null) {
            adListener.onAdFailedToLoad(error);
          } else if (feedAdListener != null) {
            feedAdListener.onAdFailedToLoad(error);
          }
        } catch (Exception cause) {
          cause.printStackTrace();
        } catch (Error cause) {
          cause.printStackTrace();
        }
      }
    });
  }

  protected void onLoadFailed(AdError error) {}

  //============================//
  //         视频广告回调         //
  //============================//

  @Override
  public void onVideoStarted(String lineItemKey) {
    // Video events go only to an AdListener that is a RewardedVideoAdListener; otherwise they are
    // dropped.
    if (isRewardedListener()) {
      runOnMain(new Runnable() {
        @Override
        public void run() {
          try {
            ((RewardedVideoAdListener) adListener).onVideoStarted();
          } catch (Exception cause) {
            cause.printStackTrace();
          } catch (Error cause) {
            cause.printStackTrace();
          }
        }
      });
    }
  }

  @Override
  public void onVideoCompleted(String lineItemKey) {
    if (isRewardedListener()) {
      runOnMain(new Runnable() {
        @Override
        public void run() {
          try {
            ((RewardedVideoAdListener) adListener).onVideoCompleted();
          } catch (Exception cause) {
            cause.printStackTrace();
          } catch (Error cause) {
            cause.printStackTrace();
          }
        }
      });
    }
  }

  @Override
  public void onRewarded(String lineItemKey, final RewardedVideoAd.RewardItem rewardItem) {
    if (isRewardedListener()) {
      runOnMain(new Runnable() {
        @Override
        public void run() {
          try {
            ((RewardedVideoAdListener) adListener).onRewarded(rewardItem);
          } catch (Exception cause) {
            cause.printStackTrace();
          } catch (Error cause) {
            cause.printStackTrace();
          }
        }
      });
    }
  }

  @Override
  public void onRewardFailed(String lineItemKey) {
    if (isRewardedListener()) {
      runOnMain(new Runnable() {
        @Override
        public void run() {
          try {
            ((RewardedVideoAdListener) adListener).onRewardFailed();
          } catch (Exception cause) {
            cause.printStackTrace();
          } catch (Error cause) {
            cause.printStackTrace();
          }
        }
      });
    }
  }

  private boolean isRewardedListener() {
    return adListener != null && adListener instanceof RewardedVideoAdListener;
  }
}
