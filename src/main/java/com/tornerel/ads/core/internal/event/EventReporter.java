/*
 * Sends one JSON event per call as a POST body, through a fresh HttpRequest on its shared
 * background thread; the caller does not wait for the result. Success is logged at debug level and
 * failure through the default onFailed log, and neither is retried.
 */
package com.tornerel.ads.core.internal.event;

import com.tornerel.ads.core.api.TorneRelAds;
import com.tornerel.ads.core.api.utils.LogUtil;
import com.tornerel.ads.core.internal.data.http.HttpRequest;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * POSTs events to the ad server, at serverUrl + "event". Before the SDK is initialised events are
 * dropped.
 */
public class EventReporter {
  private static final String TAG = "EventReporter";

  public static void report(final JSONObject event) {
    final TorneRelAds sdk = TorneRelAds.getDefault();
    // Without init the server url is null, which would make the url "nullevent"; the event is
    // logged and dropped instead.
    if (!sdk.isInited()) {
      LogUtil.d(TAG, "Sdk is not initialized, event dropped: " + event);
      return;
    }
    HttpRequest request = new HttpRequest(sdk.getContext());
    request.setRequest(new HttpRequest.Request() {
      @Override
      public Method getMethod() {
        return Method.POST;
      }

      @Override
      public String getUrl() {
        // The base url must end with a slash, as init documents, for this to give the path /event.
        return sdk.getServerUrl() + "event";
      }

      @Override
      public String getBody() {
        return event.toString();
      }

      @Override
      public void onSuccess(HttpResponse response, List<Cookie> responseCookies, boolean fromCache) {
        LogUtil.d(TAG, "report success: " + event);
      }
    });
    request.execute();
  }
}
