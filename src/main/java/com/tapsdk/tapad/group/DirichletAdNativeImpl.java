/*
 * Every load entry point goes through the private load, which submits the adapter load host call
 * to the IO executor; if the executor refuses the task, it reports error 3006 on the main thread
 * instead. Each per-type callback then turns the raw DirichletAd list into typed ads with
 * MediationAdFactory. Banner, interstitial, splash and reward use the first element, while the two
 * feed types map every element. Failures of any type are reduced to listener.onError by
 * reportLoadFailure. Preload and auto-show calls go straight to the MediationAutoPoolShell that is
 * built with this context and this facade.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.tapsdk.tapad.exceptions.ClientException;
import com.tapsdk.tapad.group.ads.DirichletAd;
import com.tapsdk.tapad.group.ads.DirichletExpressFeedAd;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.MediationAdFactory;
import com.tapsdk.tapad.internal.Callback;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** Facade: load entries delegate to the adapter load host, auto-show entries to the auto pool. */
final class DirichletAdNativeImpl implements DirichletAdNative {

    /**
     * The Context is held weakly so the facade does not keep it alive. get() can return null once
     * it has been collected, and load passes that value on unchanged.
     */
    private final WeakReference<Context> contextWeakReference;
    private final MediationAutoPoolShell autoPool;

    public DirichletAdNativeImpl(Context context) {
        this.contextWeakReference = new WeakReference<>(context);
        this.autoPool = new MediationAutoPoolShell(context, this);
    }

    private void load(AdType type, DirichletAdRequest request, Callback<List<DirichletAd>> callback) {
        Context context = this.contextWeakReference.get();
        // tryExecuteIO returns false when it does not accept the task. The host call then never
        // runs and never calls the callback, so the refusal has to be reported here.
        boolean accepted = AsyncExecutor.tryExecuteIO(() ->
                MediationAdapterLoadHost.load(context, type, request, callback));
        if (!accepted) {
            AsyncExecutor.runOnMain(() -> callback.onFail(
                    new ClientException(3006,
                            "adapter load executor is saturated")));
        }
    }

    private static void reportLoadFailure(CommonListener listener, Exception e) {
        // Only ClientException carries its own code; any other exception, or null, becomes -1. A
        // null exception or a null message becomes an empty string. For example, new
        // RuntimeException("x") is reported as (-1, "x").
        int code = e instanceof ClientException ? ((ClientException) e).code : -1;
        String message = e == null || e.getMessage() == null ? "" : e.getMessage();
        listener.onError(code, message);
    }

    @Override
    public void loadBannerAd(DirichletAdRequest request, DirichletAdNative.BannerAdListener listener) {
        load(AdType.Banner, request, new Callback<List<DirichletAd>>() {
            @Override
            public void onSuccess(List<DirichletAd> result) {
                // The first candidate becomes the banner.
                listener.onBannerAdLoad(MediationAdFactory.banner(result.get(0)));
            }

            @Override
            public void onFail(Exception e) {
                DirichletAdNativeImpl.reportLoadFailure(listener, e);
            }
        });
    }

    @Override
    public void loadExpressFeedAd(DirichletAdRequest request, DirichletAdNative.NativeExpressAdListener listener) {
        load(AdType.ExpressFeedAd, request, new Callback<List<DirichletAd>>() {
            @Override
            public void onSuccess(List<DirichletAd> result) {
                // Feed loads keep every candidate in list order, so the listener gets one ad per
                // candidate the host returned.
                ArrayList<DirichletExpressFeedAd> feedAds = new ArrayList<>();
                for (DirichletAd dirichletAd : result) {
                    feedAds.add(MediationAdFactory.expressFeed(dirichletAd));
                }
                listener.onExpressFeedAdLoad(feedAds);
            }

            @Override
            public void onFail(Exception e) {
                DirichletAdNativeImpl.reportLoadFailure(listener, e);
            }
        });
    }

    @Override
    public void loadInterstitialAd(DirichletAdRequest request, DirichletAdNative.InterstitialAdListener listener) {
        load(AdType.InterstitialAd, request, new Callback<List<DirichletAd>>() {
            @Override
            public void onSuccess(List<DirichletAd> result) {
                listener.onInterstitialAdLoad(MediationAdFactory.interstitial(result.get(0)));
            }

            @Override
            public void onFail(Exception e) {
                DirichletAdNativeImpl.reportLoadFailure(listener, e);
            }
        });
    }

    @Override
    public void loadNativeFeedAd(DirichletAdRequest request, DirichletAdNative.NativeFeedAdListener listener) {
        load(AdType.NativeFeedAd, request, new Callback<List<DirichletAd>>() {
            @Override
            public void onSuccess(List<DirichletAd> result) {
                ArrayList<DirichletNativeFeedAd> feedAds = new ArrayList<>();
                for (DirichletAd dirichletAd : result) {
                    feedAds.add(MediationAdFactory.nativeFeed(dirichletAd));
                }
                listener.onNativeFeedAdLoad(feedAds);
            }

            @Override
            public void onFail(Exception e) {
                DirichletAdNativeImpl.reportLoadFailure(listener, e);
            }
        });
    }

    @Override
    public void loadRewardVideoAd(DirichletAdRequest request, DirichletAdNative.RewardVideoAdListener listener) {
        load(AdType.RewardedAd, request, new Callback<List<DirichletAd>>() {
            @Override
            public void onSuccess(List<DirichletAd> candidates) {
                int n = candidates == null ? 0 : candidates.size();
                DirichletRewardVideoAd rewardAd;
                try {
                    // A null or empty list is turned into an exception so that it takes the same
                    // cleanup and error path as a factory failure.
                    if (candidates == null || candidates.isEmpty()) {
                        throw new IllegalArgumentException("empty mediation candidates");
                    }
                    // A Throwable thrown inside MediationAdFactory.reward is caught below and
                    // reported as error 3006 with the exception's simple class name, instead of
                    // escaping the callback.
                    rewardAd = MediationAdFactory.reward(candidates.get(0));
                } catch (Throwable uncaught) {
                    // Release every candidate before reporting the projection failure.
                    if (candidates != null) {
                        // Null entries are skipped, and each destroy runs in its own try, so one
                        // failing candidate does not stop the others from being released.
                        for (DirichletAd candidate : candidates) {
                            if (candidate == null) {
                                continue;
                            }
                            try {
                                candidate.destroy();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    DirichletAdNativeImpl.reportLoadFailure(listener, new ClientException(
                            3006,
                            "reward result projection failed: " + uncaught.getClass().getSimpleName()));
                    // Returning here keeps onRewardVideoAdLoad from being called after an error
                    // has already been reported.
                    return;
                }
                listener.onRewardVideoAdLoad(rewardAd);
            }

            @Override
            public void onFail(Exception e) {
                DirichletAdNativeImpl.reportLoadFailure(listener, e);
            }
        });
    }

    @Override
    public void loadSplashAd(DirichletAdRequest request, DirichletAdNative.SplashAdListener listener) {
        load(AdType.SplashAd, request, new Callback<List<DirichletAd>>() {
            @Override
            public void onSuccess(List<DirichletAd> result) {
                listener.onSplashAdLoad(MediationAdFactory.splash(result.get(0)));
            }

            @Override
            public void onFail(Exception e) {
                DirichletAdNativeImpl.reportLoadFailure(listener, e);
            }
        });
    }

    @Override
    public void preLoad(DirichletAdRequest request, int adType) {
        // Only type 3 (reward video) is preloaded.
        if (adType == 3) {
            // The preload goes to the auto pool, which later serves showRewardVideoAutoAd.
            autoPool.preloadReward(request);
        }
    }

    @Override
    public void showBannerAutoAd(DirichletAdRequest request,
                                 ViewGroup container,
                                 DirichletAdNative.BannerAutoAdListener listener) {
        // Banner auto ads use the facade's own weakly held context, which may already be null.
        // Interstitial and reward auto ads take the caller's Activity, and splash auto ads need
        // only the container.
        autoPool.showBanner(request, contextWeakReference.get(), container, listener);
    }

    @Override
    public void showInterstitialAutoAd(DirichletAdRequest request,
                                       Activity activity,
                                       DirichletAdNative.InterstitialAutoAdListener listener) {
        autoPool.showInterstitial(request, activity, listener);
    }

    @Override
    public void showRewardVideoAutoAd(DirichletAdRequest request,
                                      Activity activity,
                                      DirichletAdNative.RewardVideoAutoAdListener listener) {
        autoPool.showReward(request, activity, listener);
    }

    @Override
    public void showSplashAutoAd(DirichletAdRequest request,
                                 ViewGroup container,
                                 DirichletAdNative.SplashAutoAdListener listener) {
        autoPool.showSplash(request, container, listener);
    }

}
