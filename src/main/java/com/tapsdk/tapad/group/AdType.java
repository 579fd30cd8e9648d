/*
 * Ad kinds; the mediation load picks each network's loader class by kind.
 */
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.internal.annotation.KeepForSdk;

@KeepForSdk
public enum AdType {
    RewardedAd,
    InterstitialAd,
    Banner,
    SplashAd,
    NativeFeedAd,
    ExpressFeedAd
}
