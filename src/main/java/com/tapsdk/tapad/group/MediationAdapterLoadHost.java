package com.tapsdk.tapad.group;

import android.content.Context;

import com.tapsdk.tapad.exceptions.ClientException;
import com.tapsdk.tapad.group.adapter.AdapterAdSession;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoader;
import com.tapsdk.tapad.group.ads.DirichletAd;
import com.tapsdk.tapad.group.ads.MediationAdFactory;
import com.tapsdk.tapad.group.config.MediationCompositionRoot;
import com.tapsdk.tapad.internal.Callback;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The mediation load: the Core plans it over the ready networks, each planned network's loader
 * (found by name, like the holders) loads its sessions, and the candidates go back priced, winner
 * first. Loaders are {@code lib_<net>adapter.Tap<NET><Format>AdLoader}.
 */
final class MediationAdapterLoadHost {
    static final int NO_FILL = 10001;
    static final long SPLASH_TIMEOUT_MS = 3000L;

    private MediationAdapterLoadHost() {
    }

    static void load(Context context, AdType type, DirichletAdRequest request,
            Callback<List<DirichletAd>> callback) {
        MediationCompositionRoot.getInstance().prepareLoad(context, request, type,
                new MediationControlBridge.Callback() {
                    @Override
                    public void onReady(JSONObject plan) {
                        run(context, type, request, plan, callback);
                    }

                    @Override
                    public void onError(int status, String message, Throwable error) {
                        fail(callback, status, message);
                    }
                });
    }

    static String loaderClassName(AdNetworkType network, AdType type) {
        String pkg;
        String net;
        switch (network) {
            case AD_TAP: pkg = "tapad"; net = "TapADN"; break;
            case AD_CSJ: pkg = "csj"; net = "CSJ"; break;
            case AD_GDT: pkg = "gdt"; net = "GDT"; break;
            case AD_BD: pkg = "bd"; net = "BD"; break;
            default: return null;
        }
        String format;
        switch (type) {
            case NativeFeedAd: format = "NativeFeed"; break;
            case ExpressFeedAd:
            case Banner: format = "ExpressFeed"; break;
            case SplashAd: format = "Splash"; break;
            case RewardedAd: format = "Rewarded"; break;
            default: format = "Interstitial"; break;
        }
        return "com.tapsdk.tapad.lib_" + pkg + "adapter.Tap" + net + format + "AdLoader";
    }

    private static void run(Context context, AdType type, DirichletAdRequest request, JSONObject plan,
            Callback<List<DirichletAd>> callback) {
        JSONArray planned = plan.optJSONArray("candidates");
        int count = planned == null ? 0 : planned.length();
        if (count == 0) {
            fail(callback, NO_FILL, "no ad network planned");
            return;
        }
        Collector collector = new Collector(count, plan.optString("request_id"), request, callback);
        for (int i = 0; i < count; i++) {
            JSONObject entry = planned.optJSONObject(i);
            AdNetworkType network = AdNetworkType.getAdNetworkForValue(entry.optInt("network_id", -1));
            AdapterLoadCallback<AdapterAdSession> answer = collector.answer(type, network, entry.optString("track_id"));
            try {
                Object loader = Class.forName(loaderClassName(network, type)).getDeclaredConstructor().newInstance();
                start(context, type, request, entry.optString("placement_id"), loader, answer);
            } catch (Throwable e) {
                answer.onFailure(NO_FILL, "no " + type + " loader for " + network.getName());
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void start(Context context, AdType type, DirichletAdRequest request, String placementId,
            Object loader, AdapterLoadCallback answer) {
        boolean feed = type == AdType.NativeFeedAd || type == AdType.ExpressFeedAd;
        AdapterLoadRequest common = new AdapterLoadRequest(placementId, feed ? 3 : 1,
                Math.max(0, request.expressViewAcceptedWidth), Math.max(0, request.expressViewAcceptedHeight), false);
        if (type == AdType.NativeFeedAd) {
            ((AdapterNativeFeedLoader) loader).load(context, common, answer);
        } else if (type == AdType.ExpressFeedAd || type == AdType.Banner) {
            ((AdapterExpressFeedLoader) loader).load(context, common, answer);
        } else if (type == AdType.SplashAd) {
            ((AdapterSplashLoader) loader).load(context, new AdapterSplashLoadRequest(common, SPLASH_TIMEOUT_MS, false), answer);
        } else {
            answer.onFailure(NO_FILL, "unsupported " + type + " loader");
        }
    }

    /** Gathers every network's answer; the last one settles the auction and answers the host. */
    private static final class Collector {
        private final List<DirichletAd> candidates = new ArrayList<>();
        private final String requestId;
        private final DirichletAdRequest request;
        private final Callback<List<DirichletAd>> callback;
        private int pending;
        private int firstCode = NO_FILL;
        private String firstMessage = "no fill";

        Collector(int pending, String requestId, DirichletAdRequest request, Callback<List<DirichletAd>> callback) {
            this.pending = pending;
            this.requestId = requestId;
            this.request = request;
            this.callback = callback;
        }

        AdapterLoadCallback<AdapterAdSession> answer(AdType type, AdNetworkType network, String trackId) {
            return new AdapterLoadCallback<AdapterAdSession>() {
                private boolean answered;

                @Override
                public void onSuccess(List<AdapterAdSession> sessions) {
                    List<DirichletAd> loaded = new ArrayList<>();
                    if (sessions != null) {
                        for (int i = 0; i < sessions.size(); i++) {
                            DirichletAd ad = MediationAdFactory.candidate(type, sessions.get(i));
                            ad.bindLoad(requestId, i == 0 ? trackId : trackId + "-" + i, trackId, network,
                                    request.expressViewAcceptedWidth, request.expressViewAcceptedHeight, false, 3);
                            loaded.add(ad);
                        }
                    }
                    settle(loaded, 0, null);
                }

                @Override
                public void onFailure(int code, String message) {
                    settle(Collections.emptyList(), code, message);
                }

                private void settle(List<DirichletAd> loaded, int code, String message) {
                    synchronized (Collector.this) {
                        if (answered) {
                            return;
                        }
                        answered = true;
                        candidates.addAll(loaded);
                        if (message != null && firstCode == NO_FILL && "no fill".equals(firstMessage)) {
                            firstCode = code;
                            firstMessage = network.getName() + ": " + message;
                        }
                        if (--pending > 0) {
                            return;
                        }
                    }
                    finish();
                }
            };
        }

        private void finish() {
            if (candidates.isEmpty()) {
                fail(callback, firstCode, firstMessage);
                return;
            }
            candidates.sort((a, b) -> Long.compare(b.readProviderPriceFact(), a.readProviderPriceFact()));
            DirichletAd winner = candidates.get(0);
            long first = winner.readProviderPriceFact();
            long second = candidates.size() > 1 ? candidates.get(1).readProviderPriceFact() : 0L;
            int winnerId = winner.androidNetworkType().getValue();
            for (DirichletAd ad : candidates) {
                ad.installCorePriceDisclosure(true);
                long price = ad.readProviderPriceFact();
                ad.applySchedulerSettlement(ad == winner, price, price, ad == winner ? second : first, winnerId);
            }
            AsyncExecutor.runOnMain(() -> callback.onSuccess(new ArrayList<>(candidates)));
        }
    }

    private static void fail(Callback<List<DirichletAd>> callback, int code, String message) {
        AsyncExecutor.runOnMain(() -> callback.onFail(new ClientException(code, message)));
    }
}
