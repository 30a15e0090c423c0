/*
 * Collects key/value pairs into one JSONObject through chained calls, starting from create. create
 * always sets name and adds the unit's id and name when a unit is given. build returns the live
 * object, so calls made after it still change it.
 */
package com.tornerel.ads.core.internal.event;

import android.support.annotation.Nullable;

import com.tornerel.ads.core.api.listener.AdError;
import com.tornerel.ads.core.api.utils.LogUtil;
import com.tornerel.ads.core.internal.data.model.AdUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds an event for the ad server, as JSON: its name, the ad unit, an error code and a message.
 */
public class EventBuilder {
  private final JSONObject event = new JSONObject();

  public static EventBuilder create(String name, @Nullable AdUnit adUnit) {
    EventBuilder builder = new EventBuilder().put("name", name);
    if (adUnit != null) {
      builder.put("adUnitId", adUnit.getId()).put("adUnitName", adUnit.getName());
    }
    return builder;
  }

  /**
   * The event's error field is the AdError's numeric code, 1 to 3.
   */
  public static int errorOf(AdError error) {
    return error.getCode();
  }

  public EventBuilder error(int errorCode) {
    return put("error", errorCode);
  }

  public EventBuilder message(String message) {
    return put("message", message);
  }

  public JSONObject build() {
    return event;
  }

  /**
   * A JSONException, for example from a NaN number, is logged and the key skipped, so the chain
   * goes on.
   */
  private EventBuilder put(String key, Object value) {
    try {
      event.put(key, value);
    } catch (JSONException cause) {
      LogUtil.e("EventBuilder", "Can't put " + key + ": " + cause);
    }
    return this;
  }
}
