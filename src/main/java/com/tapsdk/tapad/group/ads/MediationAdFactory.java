/*
 * Two-stage construction. First, candidate turns a loaded network session into the matching
 * package-private candidate for its ad type. Later, the typed methods wrap that candidate in its
 * public ad class. Each step is a plain downcast: the session must implement the interface that
 * matches the type, and the wrapped candidate must have come from candidate with the matching
 * type. Otherwise a ClassCastException is thrown.
 */
package com.tapsdk.tapad.group.ads;

import com.tapsdk.tapad.group.AdType;
import com.tapsdk.tapad.group.adapter.AdapterAdSession;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterHostedSplashSession;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeSplashSession;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;

/** Makes the load host's candidates from network sessions and wraps them into the public ad objects. */
public final class MediationAdFactory {
    private MediationAdFactory() {
    }

    /** The candidate of one network session for the given kind of ad. */
    public static DirichletAd candidate(AdType type, AdapterAdSession session) {
        // A null type throws NullPointerException when the switch reads it. Any type without its
        // own case is treated as a splash.
        switch (type) {
            case RewardedAd:
                return new MediationRewardSession((AdapterRewardSession) session);
            case InterstitialAd:
                return new MediationInterstitialSession((AdapterInterstitialSession) session);
            case NativeFeedAd:
                return new MediationNativeFeedSession((AdapterNativeFeedSession) session);
            case ExpressFeedAd:
                return new MediationExpressFeedSession((AdapterExpressFeedSession) session);
            case Banner:
                // Banner reuses the template session type; only the candidate class differs from
                // ExpressFeedAd.
                return new MediationBannerSession((AdapterExpressFeedSession) session);
            default:
                // A splash picks its candidate by the session's runtime interface. A native splash
                // session gets the native candidate; anything else is cast to the hosted splash
                // type.
                return session instanceof AdapterNativeSplashSession
                        ? new MediationNativeSplashSession((AdapterNativeSplashSession) session)
                        : new MediationHostedSplashSession((AdapterHostedSplashSession) session);
        }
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
