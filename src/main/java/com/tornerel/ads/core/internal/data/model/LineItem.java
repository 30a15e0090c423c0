package com.tornerel.ads.core.internal.data.model;

import com.tornerel.ads.core.api.model.ILineItem;

import org.json.JSONObject;

/**
 * One ad source of an ad unit: the network's banner class and the params that class reads.
 */
public class LineItem implements ILineItem {
  private final String id;
  private final String name;
  private final String className;
  private final JSONObject params;

  LineItem(JSONObject json) {
    // An absent id, name or className reads as an empty string, never null.
    id = json.optString("id");
    name = json.optString("name");
    className = json.optString("className");
    JSONObject given = json.optJSONObject("params");
    // A missing params object becomes an empty one, so adapters never get null.
    params = given != null ? given : new JSONObject();
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  public String getClassName() {
    return className;
  }

  public JSONObject getParams() {
    return params;
  }
}
