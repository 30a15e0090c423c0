package com.tornerel.ads.core.api.ad.networkconfig;

/**
 * Settings an app hands to the ad networks' adapters, passed through to CustomBanner.
 */
public class NetworkConfigs {
}
