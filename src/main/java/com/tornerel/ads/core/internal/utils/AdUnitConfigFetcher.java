/*
 * Requests the unit's config with a GET on HttpRequest's background thread and parses the body
 * into an AdUnit there. It then posts either the unit or an error code to the main thread through
 * a Handler made at call time. Each call makes its own request, and nothing is cached here.
 */
package com.tornerel.ads.core.internal.utils;

import android.os.Handler;
import android.os.Looper;

import com.tornerel.ads.core.api.TorneRelAds;
import com.tornerel.ads.core.internal.data.http.HttpRequest;
import com.tornerel.ads.core.internal.data.model.AdUnit;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets an ad unit's config from the ad server, at serverUrl + "adunit/" + id. Callbacks run on the
 * main thread.
 */
public class AdUnitConfigFetcher {

  public interface Callback<T> {
    void onSuccess(T result);

    /**
     * @param errorCode the HTTP status, or -1 when the answer could not be read
     */
    void onFailed(int errorCode);
  }

  public static void fetch(final String adUnitId, final Callback<AdUnit> callback) {
    // Created on the calling thread but bound to the main looper, so the callbacks run on the main
    // thread whoever calls fetch.
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final TorneRelAds sdk = TorneRelAds.getDefault();
    HttpRequest request = new HttpRequest(sdk.getContext());
    request.setRequest(new HttpRequest.Request() {
      @Override
      public Method getMethod() {
        return Method.GET;
      }

      @Override
      public String getUrl() {
        return sdk.getServerUrl() + "adunit/" + adUnitId;
      }

      @Override
      public String getBody() {
        return null;
      }

      @Override
      public void onSuccess(HttpResponse response, List<Cookie> responseCookies, boolean fromCache) {
        final AdUnit adUnit;
        try {
          // Parsing runs on the background thread; an unreadable body, malformed JSON or a missing
          // id is all turned into onFailed(-1).
          adUnit = new AdUnit(new JSONObject(EntityUtils.toString(response.getEntity())));
        } catch (IOException | JSONException cause) {
          // Calls this anonymous class's own onFailed, so a parse failure is logged and posted
          // just like an HTTP error.
          onFailed(-1);
          return;
        }
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            callback.onSuccess(adUnit);
          }
        });
      }

      @Override
      public void onFailed(final int statusCode) {
        // Keeps the default log line with the status and url before handing the code on.
        super.onFailed(statusCode);
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            callback.onFailed(statusCode);
          }
        });
      }
    });
    request.execute();
  }
}
