/*
 * Holds a fixed code and message chosen by one of the three factories, plus optional details that
 * the chained setters fill in. toString joins all five fields, and any detail left unset prints as
 * null.
 */
package com.tornerel.ads.core.api.listener;

/**
 * Why a load failed. Each factory method gives a new error, which the inner setters fill in.
 */
public class AdError {
  /**
   * These codes 1 to 3 are what getCode returns and what EventBuilder.errorOf puts into the
   * server's events.
   */
  private static final int CODE_INVALID_REQUEST = 1;
  private static final int CODE_NETWORK_ERROR = 2;
  private static final int CODE_INTERNAL_ERROR = 3;

  private final int code;
  private final String message;
  private String innerMessage;
  private String innerAdUnitId;
  private String innerAdUnitName;

  private AdError(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public static AdError INVALID_REQUEST() {
    return new AdError(CODE_INVALID_REQUEST, "Invalid Request");
  }

  public static AdError NETWORK_ERROR() {
    return new AdError(CODE_NETWORK_ERROR, "Network Error");
  }

  public static AdError INTERNAL_ERROR() {
    return new AdError(CODE_INTERNAL_ERROR, "Internal Error");
  }

  public AdError innerMessage(String innerMessage) {
    this.innerMessage = innerMessage;
    return this;
  }

  public AdError innerAdUnitId(String innerAdUnitId) {
    this.innerAdUnitId = innerAdUnitId;
    return this;
  }

  public AdError innerAdUnitName(String innerAdUnitName) {
    this.innerAdUnitName = innerAdUnitName;
    return this;
  }

  /**
   * Only the code made by NETWORK_ERROR matches; an error's code is final and never changes after
   * construction.
   */
  public boolean isNetworkError() {
    return code == CODE_NETWORK_ERROR;
  }

  public int getCode() {
    return code;
  }

  @Override
  public String toString() {
    // Unset inner fields appear as "null". The tests match this text by prefix, so changing the
    // field order or labels changes what they see.
    return "AdError{code=" + code + ", message=" + message + ", innerMessage=" + innerMessage
        + ", innerAdUnitId=" + innerAdUnitId + ", innerAdUnitName=" + innerAdUnitName + "}";
  }
}
