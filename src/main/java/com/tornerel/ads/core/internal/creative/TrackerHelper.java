/*
 * Sends tracking URLs as plain GET requests with no body, one HttpRequest per URL, and logs each
 * success.
 */
package com.tornerel.ads.core.internal.creative;

import android.content.Context;

import com.tornerel.ads.core.api.utils.LogUtil;
import com.tornerel.ads.core.internal.data.http.HttpRequest;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;

public class TrackerHelper {

  /**
   * A fresh request object is built for every call; apart from the log line, the response, cookies
   * and cache flag are ignored.
   */
  public static void reportTrack(final Context context, final String url) {
    HttpRequest request = new HttpRequest(context);
    request.setRequest(new HttpRequest.Request() {
      @Override
      public HttpRequest.Request.Method getMethod() {
        return HttpRequest.Request.Method.GET;
      }

      @Override
      public String getUrl() {
        return url;
      }

      @Override
      public String getBody() {
        return null;
      }

      @Override
      public void onSuccess(HttpResponse response, List<Cookie> responseCookies, boolean fromCache) {
        LogUtil.d("TrackerHelper", "reportTrack success: " + url);
      }
    });
    request.execute();
  }

  public static void reportTracks(Context context, List<String> urls) {
    // A null or empty list does nothing; otherwise every URL is sent in list order with its own
    // request, duplicates included.
    if (urls == null || urls.isEmpty()) {
      return;
    }

    for (String url : urls) {
      reportTrack(context, url);
    }
  }
}
