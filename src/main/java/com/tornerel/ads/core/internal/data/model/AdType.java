/*
 * Ad formats the core knows; getName returns the constant's exact name, such as Banner.
 */
package com.tornerel.ads.core.internal.data.model;

public enum AdType {
  Banner;

  public String getName() {
    return name();
  }
}
