/*
 * Drives a banner end to end under Robolectric against a local MockWebServer. The server records
 * every request as "METHOD path body" and answers each with the current status and config, which
 * tests change between loads. Each test gets a banner for unit "home" built in setUp, and waits
 * for results by pumping the main looper while the SDK's HTTP thread works. Line items carry html
 * and a dp size in their params, and the tests treat an empty html as a line item that doesn't
 * fill.
 */
package com.tornerel.ads.core.internal.banner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tornerel.ads.core.api.TorneRelAds;
import com.tornerel.ads.core.api.ad.RewardedVideoAd;
import com.tornerel.ads.core.api.ad.feedlist.Feed;
import com.tornerel.ads.core.api.ad.networkconfig.NetworkConfigs;
import com.tornerel.ads.core.api.listener.AdError;
import com.tornerel.ads.core.api.listener.AdListener;
import com.tornerel.ads.core.api.listener.FeedAdListener;
import com.tornerel.ads.core.api.listener.RewardedVideoAdListener;
import com.tornerel.ads.core.api.utils.ScreenUtil;
import com.tornerel.ads.core.custom.CustomBanner;
import com.tornerel.ads.core.internal.ad.BaseAd;
import com.tornerel.ads.core.internal.ad.PopupUtil;
import com.tornerel.ads.core.internal.data.model.AdUnit;
import com.tornerel.ads.core.internal.data.model.LineItem;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {
  private final MockWebServer server = new MockWebServer();
  /**
   * Synchronized because the dispatcher adds to it from the server's thread while the test thread
   * reads it.
   */
  private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
  /**
   * Volatile because the dispatcher thread reads config and status, which the test thread sets; a
   * change applies from the next request on.
   */
  private volatile String config;
  private volatile int status = 200;
  private Activity activity;
  private FrameLayout container;
  private BannerAd banner;
  private final Recorder listener = new Recorder();
  /**
   * Every ad the banner's factory made, in creation order, including ones a load later dropped.
   */
  private final List<BaseAd> created = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        // The body is read in full, so a GET line ends in a space, as in "GET /adunit/home ".
        requests.add(request.getMethod() + " " + request.getPath() + " " + request.getBody().readUtf8());
        return new MockResponse().setResponseCode(status).setBody(config);
      }
    });
    // activity() builds the activity, container and banner before init. The default config has a
    // single line item that fills.
    TorneRelAds.getDefault().init(activity(), server.url("/").toString());
    config = unit(false, item("li-1", "<b>Ad one</b>"));
  }

  /**
   * Rebuilds activity, container and banner; the createAd override records each ad it makes in
   * created.
   */
  private Activity activity() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    container = new FrameLayout(activity);
    banner = new BannerAd(activity, container) {
      @Override
      protected BaseAd createAd(LineItem lineItem) {
        BaseAd ad = super.createAd(lineItem);
        created.add(ad);
        return ad;
      }
    };
    banner.initAd("home");
    banner.setAdListener(listener);
    return activity;
  }

  @After
  public void tearDown() throws Exception {
    banner.destroy();
    server.shutdown();
  }

  /**
   * Builds line item JSON whose params carry the html and a 300x50 size. The html is pasted in
   * raw, so it must not contain quotes.
   */
  private static String item(String id, String html) {
    return "{\"id\":\"" + id + "\",\"name\":\"Stand-in\",\"className\":\"standin.StandInBanner\","
        + "\"params\":{\"html\":\"" + html + "\",\"width\":300,\"height\":50}}";
  }

  /**
   * The unit is always "home", with autoRefresh on and a 30000 ms interval; parallel chooses the
   * loading style, as the parallel test shows.
   */
  private static String unit(boolean parallel, String... items) {
    return "{\"id\":\"home\",\"name\":\"Home banner\",\"parallel\":" + parallel + ",\"autoRefresh\":true,"
        + "\"refreshInterval\":30000,\"lineItems\":[" + String.join(",", items) + "]}";
  }

  /**
   * Polls up to 500 times, 10 ms apart (about 5 s), running queued main-thread tasks each time so
   * posted callbacks land, then fails if the condition still isn't true.
   */
  private void until(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(condition.getAsBoolean());
  }

  /**
   * Waits for the first listener event after this load and checks that it begins with the given
   * text, such as "loaded" or "failed AdError{code=3".
   */
  private void loadAndWait(String event) throws InterruptedException {
    int before = listener.events.size();
    banner.load();
    until(() -> listener.events.size() > before);
    assertTrue(listener.events.get(before), listener.events.get(before).startsWith(event));
  }

  private long count(String prefix) {
    return requests.stream().filter(request -> request.startsWith(prefix)).count();
  }

  /**
   * Sleeps first so that background requests have time to arrive before the config fetches are
   * counted.
   */
  private void assertConfigRequests(long expected) throws InterruptedException {
    Thread.sleep(300);
    assertEquals(expected, count("GET /adunit"));
  }

  /**
   * The popup's root layout params, read after idling the main looper so pending window updates
   * are applied.
   */
  private WindowManager.LayoutParams window() {
    shadowOf(getMainLooper()).idle();
    return (WindowManager.LayoutParams) container.getRootView().getLayoutParams();
  }

  @Test
  public void loadPutsTheFirstLineItemThatFillsCentredInTheContainer() throws Exception {
    // li-1 has empty html and doesn't fill, so the waterfall moves on to li-2, which becomes the
    // ready ad; one config GET is the only request.
    config = unit(false, item("li-1", ""), item("li-2", "<b>Ad two</b>"));
    loadAndWait("loaded");
    View adView = container.getChildAt(0);
    assertEquals(1, container.getChildCount());
    assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) adView.getLayoutParams()).gravity);
    assertTrue(banner.isReady());
    assertEquals("li-2", banner.getReadyLineItem().getId());
    assertEquals("<b>Ad two</b>", banner.getHtml());
    assertEquals(Collections.singletonList("GET /adunit/home "), requests);
  }

  @Test
  public void loadAndShowOpensThePopupSizedToTheBanner() throws Exception {
    banner.loadAndShow();
    until(() -> container.isShown());
    // The 300x50 dp from the line item params, converted with the activity's density.
    assertEquals(ScreenUtil.dp2px(activity, 300), window().width);
    assertEquals(ScreenUtil.dp2px(activity, 50), window().height);
  }

  @Test
  public void positionsAndOffsetsPlaceThePopupAndAreKeptWhileNothingShows() throws Exception {
    View root = activity.getWindow().getDecorView().getRootView();
    int height = ScreenUtil.dp2px(activity, 50);
    // A position set before anything shows is kept and applied at the first show.
    banner.updatePosition(PopupUtil.BOTTOM_CENTER);
    banner.loadAndShow();
    until(() -> container.isShown());
    // For BOTTOM_CENTER, y is root height minus banner height (a root of 800 and banner of 100
    // give 700), and x is centred: (root width − popup width) / 2.
    assertEquals(root.getHeight() - height, window().y);
    assertEquals((root.getWidth() - window().width) / 2, window().x);
    banner.showAtPosition(PopupUtil.TOP_LEFT);
    assertEquals(0, window().y);
    // Offsets are given in dp and applied in px.
    banner.showAtOffset(10, 20);
    assertEquals(ScreenUtil.dp2px(activity, 20), window().y);
    assertEquals(ScreenUtil.dp2px(activity, 10), window().x);
    // Changing the position while showing moves the popup at once; CENTER_LEFT gives y = (root
    // height − height) / 2.
    banner.updatePosition(PopupUtil.CENTER_LEFT);
    assertEquals((root.getHeight() - height) / 2, window().y);
  }

  @Test
  public void hideKeepsTheWindowUntilAShowAndDestroyEndsIt() throws Exception {
    banner.loadAndShow();
    until(() -> container.isShown());
    View popup = container.getRootView();
    // hide keeps the popup window attached but hides the container and makes the window ignore
    // touches; showing again clears that flag.
    banner.hide();
    shadowOf(getMainLooper()).idle();
    assertTrue(popup.isAttachedToWindow());
    assertFalse(container.isShown());
    assertTrue((window().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
    banner.showAtPosition(PopupUtil.TOP_LEFT);
    assertTrue(container.isShown());
    assertEquals(0, window().y);
    assertEquals(0, window().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    BaseAd ad = banner.getCurrentAd();
    banner.destroy();
    shadowOf(getMainLooper()).idle();
    assertFalse(popup.isAttachedToWindow());
    assertEquals(null, ad.getReadyLineItem());
    // After destroy nothing is left scheduled on the main looper, so no refresh can fire.
    assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
  }

  @Test
  public void refreshLoadsAgainAfterTheIntervalOnlyWhileTheBannerIsVisible() throws Exception {
    banner.loadAndShow();
    until(() -> container.isShown());
    BaseAd first = banner.getCurrentAd();
    // Advancing by the unit's 30000 ms interval triggers a second load, which fetches the config
    // again and leaves the first ad destroyed.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(30000));
    until(() -> banner.getCurrentAd() != first);
    assertEquals(2, count("GET /adunit"));
    assertEquals(null, first.getReadyLineItem());
    // In refresh mode 1, a further 60000 ms brings no new config request.
    banner.setRefreshMode(1);
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(60000));
    assertConfigRequests(2);
    banner.setRefreshMode(0);
    // Back in mode 0 but hidden, 5000 ms brings nothing; showing again leads to a third config
    // request.
    banner.hide();
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5000));
    assertConfigRequests(2);
    banner.showAtPosition(PopupUtil.BOTTOM_CENTER);
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5000));
    until(() -> count("GET /adunit") == 3);
  }

  @Test
  public void offlineAsksNoConfigAndOnlyOtherFailuresStretchTheRefreshIntervalUpToTheCap() throws Exception {
    loadAndWait("loaded");
    ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
    NetworkInfo online = connectivity.getActiveNetworkInfo();
    // With no active network, the load fails as a network error without any GET and posts one
    // event.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    loadAndWait("failed AdError{code=2, message=Network Error, innerMessage=Network is Not Connected");
    until(() -> count("POST /event") == 1);
    assertEquals(1, count("GET"));
    shadowOf(connectivity).setActiveNetworkInfo(online);
    // Each HTTP 500 makes the config fetch fail as an internal error.
    status = 500;
    for (int i = 0; i < 5; i++) {
      loadAndWait("failed AdError{code=3");
    }
    List<String> intervals = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Banner_home")) {
      if (item.msg.startsWith("AutoRefresh After: ")) {
        intervals.add(item.msg.substring(19));
      }
    }
    // The first two delays stay at the 30000 ms base: one after the success and one after the
    // offline failure. Each 500 then multiplies the delay by 1.5, giving 45000, 67500 and 101250,
    // and 101250 × 1.5 = 151875 is cut to 150000.
    assertEquals(Arrays.asList("30000ms", "30000ms", "45000ms", "67500ms", "101250ms", "150000ms", "150000ms"),
        intervals);
  }

  @Test
  public void failuresReachTheListenerWithTheirReasonAndTheServerAsAfillEvents() throws Exception {
    // Clearing the singleton by reflection makes getDefault return an SDK that hasn't been
    // initialised.
    Field instance = TorneRelAds.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    // Uninitialised, the load fails at once as an invalid request. After init the banner loads
    // again by itself within 5000 ms, without another load call.
    loadAndWait("failed AdError{code=1, message=Invalid Request, innerMessage=Sdk is not initialized., innerAdUnitId=home");
    TorneRelAds.getDefault().init(activity, server.url("/").toString());
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5000));
    until(() -> listener.events.contains("loaded"));
    // Only the retry's GET reached the server, and nothing from the uninitialised failure did.
    assertEquals(Collections.singletonList("GET /adunit/home "), requests);
    requests.clear();

    // A 404 becomes an internal error and a unit with no line items an invalid request. Each is
    // posted as an "afill" event whose error field is the AdError's code.
    status = 404;
    loadAndWait("failed AdError{code=3, message=Internal Error, innerMessage=Failed to get AdUnit., innerAdUnitId=home");
    status = 200;
    config = unit(false);
    loadAndWait("failed AdError{code=1, message=Invalid Request, innerMessage=AdUnit Is Null Or Has No LineItem., "
        + "innerAdUnitId=home, innerAdUnitName=Home banner}");
    until(() -> count("POST /event") == 2);
    assertEquals(Arrays.asList("GET /adunit/home ",
        "POST /event {\"name\":\"afill\",\"adUnitId\":\"home\",\"adUnitName\":\"Home banner\",\"error\":3,"
            + "\"message\":\"Failed to get AdUnit.\"}",
        "GET /adunit/home ",
        "POST /event {\"name\":\"afill\",\"adUnitId\":\"home\",\"adUnitName\":\"Home banner\",\"error\":1,"
            + "\"message\":\"AdUnit Is Null Or Has No LineItem.\"}"), requests);
    // After destroy, refresh timers fetch no further config.
    banner.destroy();
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5000));
    assertConfigRequests(2);
  }

  @Test
  public void whenEveryLineItemFailsTheLastErrorIsReportedAndTheReadyAdStays() throws Exception {
    loadAndWait("loaded");
    // li-2 doesn't fill and li-3 names a class that can't be made, so li-3's creation error is the
    // last one reported. The earlier li-1 ad stays ready, and no event is posted.
    config = unit(false, item("li-2", ""), item("li-3", "ignored").replace("standin.StandInBanner", "no.Such"));
    loadAndWait("failed AdError{code=3, message=Internal Error, innerMessage=Can't create ad of li-3");
    assertEquals("li-1", banner.getReadyLineItem().getId());
    assertEquals(0, count("POST /event"));
  }

  @Test
  public void aChangedConfigIsPushedIntoTheLoaderAndAnEqualOneIsNot() throws Exception {
    loadAndWait("loaded");
    // A config equal by text keeps the same AdUnit instance, while a changed one reaches the
    // loader, so the next load uses li-9.
    AdUnit first = banner.adUnit;
    loadAndWait("loaded");
    assertSame(first, banner.adUnit);
    config = unit(false, item("li-9", "<i>New</i>"));
    loadAndWait("loaded");
    assertEquals("li-9", banner.getReadyLineItem().getId());
  }

  @Test
  public void parallelUnitsLoadEveryLineItemAtOnceUnlessTheLegacyLoaderIsUsed() throws Exception {
    // A parallel unit creates both ads at once. li-1 wins, and li-2's ad is never kept, so it
    // reports no ready line item.
    config = unit(true, item("li-1", "<b>One</b>"), item("li-2", "<b>Two</b>"));
    loadAndWait("loaded");
    assertEquals(2, created.size());
    assertEquals("li-1", banner.getReadyLineItem().getId());
    assertEquals(null, created.get(1).getReadyLineItem());
    assertEquals(Collections.singletonList(created.get(0)), banner.getAds());
    banner.destroy();
    created.clear();
    activity();
    // With the legacy loader, the same parallel unit makes just one ad.
    banner.useLegacyLoader();
    loadAndWait("loaded");
    assertEquals(1, created.size());
  }

  @Test
  public void batchLoadsBatchSizeAdsInLineItemOrder() throws Exception {
    config = unit(false, item("li-1", "<b>One</b>"), item("li-2", ""), item("li-3", "<b>Three</b>"),
        item("li-4", "<b>Four</b>"));
    // With batch size 2, li-1 and li-2 start together. li-2 doesn't fill, so li-3 takes its place,
    // and the ready ads are li-1's and li-3's in line item order.
    banner.setBatchSize(2);
    loadAndWait("loaded");
    assertEquals(Arrays.asList(created.get(0), created.get(2)), banner.getAds());
  }

  @Test
  public void withCacheOnAReadyAdIsReportedLoadedWithoutANewOne() throws Exception {
    loadAndWait("loaded");
    // With cache on, the ready ad is reported loaded again and no ad is created; turning it off
    // makes the next load create one.
    banner.setUseCache(true);
    loadAndWait("loaded");
    assertEquals(1, created.size());
    banner.setUseCache(false);
    loadAndWait("loaded");
    assertEquals(2, created.size());
  }

  @Test
  public void adEventsReachTheListenerThatIsSet() throws Exception {
    banner.loadAndShow();
    until(() -> listener.events.contains("shown"));
    // A click on the ad view reaches the plain listener as "clicked"; a video event isn't
    // delivered to a plain listener.
    container.getChildAt(0).performClick();
    shadowOf(getMainLooper()).idle();
    assertEquals(Arrays.asList("loaded", "shown", "clicked"), listener.events);
    banner.onVideoStarted("li-1");
    shadowOf(getMainLooper()).idle();
    assertEquals(3, listener.events.size());

    Recorder feedListener = new Recorder();
    // With a feed listener set, events arrive through its Feed overloads: the click carries no
    // Feed, and the closed event carries the one given.
    banner.setFeedAdListener(feedListener);
    container.getChildAt(0).performClick();
    banner.onFeedClosed("li-1", new Feed());
    banner.onVideoStarted("li-1");
    shadowOf(getMainLooper()).idle();
    assertEquals(Arrays.asList("clicked false", "closed true"), feedListener.events);

    Recorder rewardedListener = new RewardedRecorder();
    // A rewarded listener receives all four video callbacks, and the first listener's record stays
    // at three events throughout.
    banner.setAdListener(rewardedListener);
    banner.onVideoStarted("li-1");
    banner.onVideoCompleted("li-1");
    banner.onRewarded("li-1", new RewardedVideoAd.RewardItem());
    banner.onRewardFailed("li-1");
    shadowOf(getMainLooper()).idle();
    assertEquals(3, listener.events.size());
    assertEquals(Arrays.asList("videoStarted", "videoCompleted", "rewarded", "rewardFailed"), rewardedListener.events);
  }

  @Test
  public void networkConfigsReachTheNetworkBanner() throws Exception {
    NetworkConfigs networkConfigs = new NetworkConfigs();
    banner.setNetworkConfigs(networkConfigs);
    loadAndWait("loaded");
    // The configs given to the banner reach the CustomBanner it created, as the same instance.
    assertSame(networkConfigs, ((CustomBanner) banner.getCurrentAd()).getNetworkConfigs());
  }

  /** Records each callback it hears, as a plain or a feed listener. */
  private static class Recorder implements AdListener, FeedAdListener {
    final List<String> events = new ArrayList<>();

    @Override public void onAdLoaded() { events.add("loaded"); }
    @Override public void onAdShown() { events.add("shown"); }
    @Override public void onAdClicked() { events.add("clicked"); }
    @Override public void onAdClosed() { events.add("closed"); }
    @Override public void onAdFailedToLoad(AdError error) { events.add("failed " + error); }
    /**
     * The Feed overloads record whether a Feed was passed.
     */
    @Override public void onAdShown(Feed feed) { events.add("shown " + (feed != null)); }
    @Override public void onAdClicked(Feed feed) { events.add("clicked " + (feed != null)); }
    @Override public void onAdClosed(Feed feed) { events.add("closed " + (feed != null)); }
  }

  /**
   * Adds the rewarded callbacks, so setAdListener can be given a listener that also hears video
   * events.
   */
  private static class RewardedRecorder extends Recorder implements RewardedVideoAdListener {
    @Override public void onVideoStarted() { events.add("videoStarted"); }
    @Override public void onVideoCompleted() { events.add("videoCompleted"); }
    @Override public void onRewarded(RewardedVideoAd.RewardItem rewardItem) { events.add("rewarded"); }
    @Override public void onRewardFailed() { events.add("rewardFailed"); }
  }
}
