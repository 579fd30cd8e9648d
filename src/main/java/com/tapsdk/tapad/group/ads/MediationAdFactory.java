package com.tapsdk.tapad.group.ads;

/** Wraps the load host's candidates into the public ad objects. */
public final class MediationAdFactory {
    private MediationAdFactory() {
    }

    public static DirichletBannerAd banner(DirichletAd ad) {
        return new DirichletBannerAd((MediationBannerSession) ad);
    }

    public static DirichletExpressFeedAd expressFeed(DirichletAd ad) {
        return new DirichletExpressFeedAd((MediationExpressFeedSession) ad);
    }

    public static DirichletInterstitialAd interstitial(DirichletAd ad) {
        return new DirichletInterstitialAd((MediationInterstitialSession) ad);
    }

    public static DirichletNativeFeedAd nativeFeed(DirichletAd ad) {
        return new DirichletNativeFeedAd((MediationNativeFeedSession) ad);
    }

    public static DirichletRewardVideoAd reward(DirichletAd ad) {
        return new DirichletRewardVideoAd((MediationRewardSession) ad);
    }

    public static DirichletSplashAd splash(DirichletAd ad) {
        return new DirichletSplashAd((MediationSplashSession) ad);
    }
}
