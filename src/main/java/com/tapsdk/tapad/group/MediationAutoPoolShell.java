/*
 * Builds the one-call auto ads on the owner's own load methods. Each show method loads an ad of
 * its kind, wires a Forward onto it and shows it, passing load errors to the auto listener. Reward
 * ads can also be preloaded into a pool keyed by space id, which showReward takes from before it
 * loads. The pool is the only shared state, and every access to it locks on the map.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.ViewGroup;

import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;

import java.util.HashMap;
import java.util.Map;

/**
 * Auto ads: reward ads preloaded into a pool by space id, and load-then-show for every kind
 * through the owner's own load methods.
 */
final class MediationAutoPoolShell {
    private final Context context;
    private final DirichletAdNative owner;
    /**
     * At most one ready reward ad per space id; an ad leaves the pool when taken, so each pooled
     * ad is shown once.
     */
    private final Map<Long, DirichletRewardVideoAd> rewardPool = new HashMap<>();

    MediationAutoPoolShell(Context context, DirichletAdNative owner) {
        this.context = context;
        this.owner = owner;
    }

    /**
     * A failed preload leaves the pool unchanged and reports nothing, since onError is empty.
     */
    void preloadReward(DirichletAdRequest request) {
        owner.loadRewardVideoAd(request, new DirichletAdNative.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
                synchronized (rewardPool) {
                    // A newer ad for the same space replaces the older one, which is destroyed;
                    // the identity check keeps a repeated delivery of the same ad from destroying
                    // it.
                    DirichletRewardVideoAd old = rewardPool.put(request.spaceId, ad);
                    if (old != null && old != ad) {
                        old.destroy();
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
            }
        });
    }

    /**
     * Removes the pooled ad for the space; one that is no longer valid is destroyed and reported
     * as absent, so the caller loads afresh.
     */
    private DirichletRewardVideoAd takePooled(long spaceId) {
        synchronized (rewardPool) {
            DirichletRewardVideoAd ad = rewardPool.remove(spaceId);
            if (ad != null && !ad.isValid()) {
                ad.destroy();
                return null;
            }
            return ad;
        }
    }

    void showReward(DirichletAdRequest request, Activity activity,
            DirichletAdNative.RewardVideoAutoAdListener listener) {
        // The pool is not refilled after a take; a later show for this space loads unless
        // preloadReward is called again.
        DirichletRewardVideoAd pooled = takePooled(request.spaceId);
        if (pooled != null) {
            showReward(pooled, activity, listener);
            return;
        }
        // No usable pooled ad: load now and show once it arrives.
        owner.loadRewardVideoAd(request, new DirichletAdNative.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
                showReward(ad, activity, listener);
            }

            @Override
            public void onError(int code, String message) {
                listener.onError(code, message);
            }
        });
    }

    private static void showReward(DirichletRewardVideoAd ad, Activity activity,
            DirichletAdNative.RewardVideoAutoAdListener listener) {
        ad.setRewardAdInteractionListener(new Forward(listener));
        ad.showRewardVideoAd(activity);
    }

    void showInterstitial(DirichletAdRequest request, Activity activity,
            DirichletAdNative.InterstitialAutoAdListener listener) {
        owner.loadInterstitialAd(request, new DirichletAdNative.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoad(DirichletInterstitialAd ad) {
                ad.setInteractionListener(new Forward(listener));
                ad.show(activity);
            }

            @Override
            public void onError(int code, String message) {
                listener.onError(code, message);
            }
        });
    }

    void showBanner(DirichletAdRequest request, Context ownerContext, ViewGroup container,
            DirichletAdNative.BannerAutoAdListener listener) {
        // The Activity comes from the container's context, or from ownerContext when there is no
        // container.
        Activity activity = activityOf(container != null ? container.getContext() : ownerContext);
        if (activity == null) {
            // Fails before any load starts when neither context leads to an Activity, e.g. an
            // application context.
            listener.onError(-1, "banner needs an Activity");
            return;
        }
        owner.loadBannerAd(request, new DirichletAdNative.BannerAdListener() {
            @Override
            public void onBannerAdLoad(DirichletBannerAd ad) {
                ad.setBannerInteractionListener(new Forward(listener));
                // Shown at the request's accepted express width and height.
                ad.show(activity, request.expressViewAcceptedWidth, request.expressViewAcceptedHeight);
            }

            @Override
            public void onError(int code, String message) {
                listener.onError(code, message);
            }
        });
    }

    void showSplash(DirichletAdRequest request, ViewGroup container,
            DirichletAdNative.SplashAutoAdListener listener) {
        owner.loadSplashAd(request, new DirichletAdNative.SplashAdListener() {
            @Override
            public void onSplashAdLoad(DirichletSplashAd ad) {
                ad.setSplashInteractionListener(new Forward(listener));
                ad.show(container);
            }

            @Override
            public void onError(int code, String message) {
                listener.onError(code, message);
            }
        });
    }

    /** Hands an ad's show, click and close (splash: skip, time over) on to the auto listener. */
    private static final class Forward implements DirichletBannerAd.BannerInteractionListener,
            DirichletInterstitialAd.InterstitialAdInteractionListener, DirichletSplashAd.SplashInteractionListener,
            DirichletRewardVideoAd.RewardAdInteractionListener {
        private final DirichletAdNative.AutoAdListener listener;

        Forward(DirichletAdNative.AutoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void onAdShow() {
            listener.onAdShow();
        }

        @Override
        public void onAdClick() {
            listener.onAdClick();
        }

        @Override
        public void onAdClose() {
            listener.onAdClose();
        }

        @Override
        public void onAdSkip() {
            listener.onAdClose();
        }

        @Override
        public void onAdTimeOver() {
            listener.onAdClose();
        }

        /**
         * showReward is the one caller that hands Forward a RewardVideoAutoAdListener, and this
         * cast relies on reward verification reaching Forward only through that path.
         */
        @Override
        public void onRewardVerify(boolean verified, int amount, String name, int code, String msg) {
            ((DirichletAdNative.RewardVideoAutoAdListener) listener).onRewardVerify(verified, amount, name, code, msg);
        }
    }

    /**
     * Walks down wrapper base contexts until an Activity appears; the Activity check is needed
     * because an Activity is itself a ContextWrapper. Returns null when the chain ends at anything
     * else.
     */
    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) (context instanceof Activity ? context : null);
    }
}
