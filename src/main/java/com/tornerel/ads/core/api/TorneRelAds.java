package com.tornerel.ads.core.api;

import android.content.Context;

/**
 * Entry point of the SDK. init keeps the application context and the ad server's base url.
 */
public class TorneRelAds {
  /**
   * Tests reset this field by reflection under the name "instance", so renaming it breaks them.
   */
  private static TorneRelAds instance;
  private Context context;
  private String serverUrl;

  public static synchronized TorneRelAds getDefault() {
    if (instance == null) {
      instance = new TorneRelAds();
    }
    return instance;
  }

  /**
   * @param serverUrl the ad server's base url, ending with a slash, such as http://127.0.0.1:8080/
   */
  public void init(Context context, String serverUrl) {
    this.context = context.getApplicationContext();
    this.serverUrl = serverUrl;
  }

  /**
   * Only the url marks the SDK as initialised, so init with a null url leaves it uninitialised.
   */
  public boolean isInited() {
    return serverUrl != null;
  }

  public Context getContext() {
    return context;
  }

  public String getServerUrl() {
    return serverUrl;
  }
}
