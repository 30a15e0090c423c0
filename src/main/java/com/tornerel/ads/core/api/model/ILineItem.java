/*
 * Read-only view of a line item that the public API hands out.
 */
package com.tornerel.ads.core.api.model;

public interface ILineItem {
  String getId();

  String getName();
}
