package com.tornerel.ads.core.internal.data.http;

import android.content.Context;

import com.tornerel.ads.core.api.utils.LogUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Runs one request off the main thread. Requests start one after another, in the order of their
 * execute calls, and their callbacks run on that background thread.
 */
public class HttpRequest {
  private static final String TAG = "HttpRequest";
  /**
   * One shared thread serves every request: requests start in execute order, and a slow request
   * delays the rest, event posts included.
   */
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
  private Request request;

  /**
   * The context is not needed for plain HTTP; callers pass theirs.
   */
  public HttpRequest(Context context) {
  }

  public void setRequest(Request request) {
    this.request = request;
  }

  public void execute() {
    // Read now so that a later setRequest does not change a request already queued.
    final Request request = this.request;
    EXECUTOR.execute(new Runnable() {
      @Override
      public void run() {
        // A fresh client and cookie store for each request, so no cookies carry from one request
        // to the next.
        BasicCookieStore cookieStore = new BasicCookieStore();
        DefaultHttpClient client = new DefaultHttpClient();
        client.setCookieStore(cookieStore);
        try {
          HttpUriRequest httpRequest;
          if (request.getMethod() == Request.Method.POST) {
            HttpPost post = new HttpPost(request.getUrl());
            // getBody must not be null for a POST.
            post.setEntity(new StringEntity(request.getBody(), ContentType.APPLICATION_JSON));
            httpRequest = post;
          } else {
            httpRequest = new HttpGet(request.getUrl());
          }
          HttpResponse response = client.execute(httpRequest);
          int statusCode = response.getStatusLine().getStatusCode();
          // Any status outside 2xx goes to onFailed with that status.
          if (statusCode >= 200 && statusCode < 300) {
            request.onSuccess(response, cookieStore.getCookies(), false);
          } else {
            request.onFailed(statusCode);
          }
          // This runs after the callback, so onSuccess must read the body before it returns.
          EntityUtils.consume(response.getEntity());
        } catch (IOException cause) {
          LogUtil.e(TAG, "Request failed: " + cause);
          // -1 marks an answer that never arrived, as opposed to an HTTP status.
          request.onFailed(-1);
        } finally {
          // Runs on every path, including after onFailed.
          client.getConnectionManager().shutdown();
        }
      }
    });
  }

  public abstract static class Request {
    public enum Method { GET, POST }

    public abstract Method getMethod();

    public abstract String getUrl();

    /**
     * @return the JSON body of a POST, or null
     */
    public abstract String getBody();

    public abstract void onSuccess(HttpResponse response, List<Cookie> responseCookies, boolean fromCache);

    /**
     * @param statusCode the HTTP status, or -1 when no answer could be read
     */
    public void onFailed(int statusCode) {
      LogUtil.e(TAG, "Request failed, statusCode is " + statusCode + ": " + getUrl());
    }
  }
}
