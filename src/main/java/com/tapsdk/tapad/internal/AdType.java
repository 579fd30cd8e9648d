/*
 * Enumerates the six ad formats, from banners to splash ads.
 */
package com.tapsdk.tapad.internal;

public enum AdType {
    Banner, ExpressFeedAd, InterstitialAd, NativeFeedAd, RewardedAd, SplashAd
}
