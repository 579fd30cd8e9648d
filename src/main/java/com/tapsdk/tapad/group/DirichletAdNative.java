/*
 * The host's entry points for mediated ads. Each load method takes a request and a listener for
 * that kind. The listener receives either the loaded ad, a list for the two feed kinds, or an
 * error code and message through the shared CommonListener. The show...AutoAd methods load and
 * display in one call and report show, click and close through AutoAdListener, with the reward
 * variant adding reward verification. Banner and splash auto ads take a container view,
 * interstitial and reward auto ads an Activity.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.view.ViewGroup;

import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletExpressFeedAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;
import com.tapsdk.tapad.internal.annotation.KeepForSdk;

import java.util.List;

@KeepForSdk
public interface DirichletAdNative {
    void loadBannerAd(DirichletAdRequest request, BannerAdListener listener);

    void loadExpressFeedAd(DirichletAdRequest request, NativeExpressAdListener listener);

    void loadInterstitialAd(DirichletAdRequest request, InterstitialAdListener listener);

    void loadNativeFeedAd(DirichletAdRequest request, NativeFeedAdListener listener);

    void loadRewardVideoAd(DirichletAdRequest request, RewardVideoAdListener listener);

    void loadSplashAd(DirichletAdRequest request, SplashAdListener listener);

    /**
     * Takes the ad kind as an int rather than an AdType, and has no listener to report back
     * through.
     */
    void preLoad(DirichletAdRequest request, int adType);

    void showBannerAutoAd(DirichletAdRequest request, ViewGroup container, BannerAutoAdListener listener);

    void showInterstitialAutoAd(DirichletAdRequest request, Activity activity, InterstitialAutoAdListener listener);

    void showRewardVideoAutoAd(DirichletAdRequest request, Activity activity, RewardVideoAutoAdListener listener);

    void showSplashAutoAd(DirichletAdRequest request, ViewGroup container, SplashAutoAdListener listener);

    @KeepForSdk
    interface CommonListener {
        /**
         * The one failure callback that every load and auto listener inherits.
         */
        void onError(int code, String message);
    }

    @KeepForSdk
    interface BannerAdListener extends CommonListener {
        void onBannerAdLoad(DirichletBannerAd ad);
    }

    @KeepForSdk
    interface NativeExpressAdListener extends CommonListener {
        void onExpressFeedAdLoad(List<DirichletExpressFeedAd> ads);
    }

    @KeepForSdk
    interface InterstitialAdListener extends CommonListener {
        void onInterstitialAdLoad(DirichletInterstitialAd ad);
    }

    @KeepForSdk
    interface NativeFeedAdListener extends CommonListener {
        void onNativeFeedAdLoad(List<DirichletNativeFeedAd> ads);
    }

    @KeepForSdk
    interface RewardVideoAdListener extends CommonListener {
        void onRewardVideoAdLoad(DirichletRewardVideoAd ad);
    }

    @KeepForSdk
    interface SplashAdListener extends CommonListener {
        void onSplashAdLoad(DirichletSplashAd ad);
    }

    /** Callbacks of an ad that is loaded and shown in one step. */
    @KeepForSdk
    interface AutoAdListener extends CommonListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();
    }

    /**
     * These sub-interfaces add nothing, giving each auto show method its own listener type.
     */
    @KeepForSdk
    interface BannerAutoAdListener extends AutoAdListener {
    }

    @KeepForSdk
    interface InterstitialAutoAdListener extends AutoAdListener {
    }

    @KeepForSdk
    interface SplashAutoAdListener extends AutoAdListener {
    }

    @KeepForSdk
    interface RewardVideoAutoAdListener extends AutoAdListener {
        /**
         * Carries the reward outcome with the granted amount and name, plus a code and message.
         */
        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg);
    }
}
