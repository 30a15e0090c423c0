/*
 * Parses the server's JSON into fixed fields and a list of line items in server order, and keeps
 * the JSON's text for equality. Only id is required: a missing id throws JSONException, while
 * other keys default to empty, false or 0. useCache is the one mutable field, and the caller sets
 * it rather than the server.
 */
package com.tornerel.ads.core.internal.data.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An ad unit's config as the ad server gives it. Two units are equal when their configs are.
 */
public class AdUnit {
  /**
   * Text of the whole JSON object, so equals and hashCode change when any key the server sends
   * changes, even one not parsed here.
   */
  private final String config;
  private final String id;
  private final String name;
  private final boolean parallel;
  private final boolean autoRefresh;
  private final int refreshInterval;
  private final List<LineItem> lineItems = new ArrayList<>();
  private boolean useCache;

  public AdUnit(JSONObject json) throws JSONException {
    config = json.toString();
    id = json.getString("id");
    name = json.optString("name");
    parallel = json.optBoolean("parallel");
    autoRefresh = json.optBoolean("autoRefresh");
    refreshInterval = json.optInt("refreshInterval");
    JSONArray items = json.optJSONArray("lineItems");
    // A missing lineItems array leaves the list empty, which isValid reports as invalid; an entry
    // that is not an object throws JSONException.
    for (int i = 0; items != null && i < items.length(); i++) {
      lineItems.add(new LineItem(items.getJSONObject(i)));
    }
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public boolean isParallel() {
    return parallel;
  }

  public boolean isAutoRefresh() {
    return autoRefresh;
  }

  /**
   * @return the delay between two loads, in milliseconds
   */
  public int getRefreshInterval() {
    return refreshInterval;
  }

  /**
   * Returns the field itself, not a copy; AdLoader keeps and iterates this same list.
   */
  public List<LineItem> getLineItems() {
    return lineItems;
  }

  public boolean isValid() {
    return !lineItems.isEmpty();
  }

  /**
   * With this on, AdLoader.load reports an existing ready ad as loaded instead of loading again.
   */
  public void setUseCache(boolean useCache) {
    this.useCache = useCache;
  }

  public boolean isUseCache() {
    return useCache;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof AdUnit && config.equals(((AdUnit) other).config);
  }

  @Override
  public int hashCode() {
    return config.hashCode();
  }
}
