/*
 * Runs one mediated load: load asks the composition root for a plan, and run makes a Slot for each
 * planned candidate whose network has a loader class for this ad kind. run starts every loader on
 * the main thread and blocks its own thread on a latch until each has answered or ten seconds
 * pass. Sessions gathered by then become ads bound to the plan's ids, are sorted by price from
 * highest and settled, and reach the callback on the main thread; failures go there too. Loader
 * callbacks and run share only the slots, guarded by each slot's session list.
 */
package com.tapsdk.tapad.group;

import android.content.Context;

import com.tapsdk.tapad.exceptions.ClientException;
import com.tapsdk.tapad.group.adapter.AdapterAdSession;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoader;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoader;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoader;
import com.tapsdk.tapad.group.ads.DirichletAd;
import com.tapsdk.tapad.group.ads.MediationAdFactory;
import com.tapsdk.tapad.group.config.MediationCompositionRoot;
import com.tapsdk.tapad.internal.Callback;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The mediation load: the Core plans it over the ready networks; each planned network's loader for
 * this kind of ad (found by class name) loads; the sessions become candidates, the highest price
 * wins, and the list goes back winner first.
 */
final class MediationAdapterLoadHost {
    /**
     * Reported for an empty plan, for no network with a loader, and when nothing loaded and no
     * network gave a failure code.
     */
    static final int NO_FILL = 10001;
    private static final long LOAD_TIMEOUT_MS = 10_000L;
    /**
     * Indexed by network id 1 to 4; entry 0 is never read, since ids of 0 or below are rejected.
     */
    private static final String[] LOADER_PREFIXES = {"", "lib_tapadadapter.TapTapADN",
            "lib_csjadapter.TapCSJ", "lib_gdtadapter.TapGDT", "lib_bdadapter.TapBD"};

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

    private static void fail(Callback<List<DirichletAd>> callback, int code, String message) {
        // Wraps the code and message in a ClientException and delivers it on the main thread.
        AsyncExecutor.runOnMain(() -> callback.onFail(new ClientException(code, message)));
    }

    /** The network's loader for this kind of ad, or null when the network has none. */
    static Object createLoader(AdNetworkType network, AdType type) {
        String kind;
        switch (type) {
            case RewardedAd:
                kind = "RewardedAdLoader";
                break;
            case InterstitialAd:
                kind = "InterstitialAdLoader";
                break;
            case SplashAd:
                kind = "SplashAdLoader";
                break;
            case NativeFeedAd:
                kind = "NativeFeedAdLoader";
                break;
            default:
                // A banner is a template ad rendered at the banner's size.
                kind = "ExpressFeedAdLoader";
                break;
        }
        // AD_UNKOWN (-1) or an id past the table gets no loader. E.g. AD_CSJ (2) with RewardedAd
        // names com.tapsdk.tapad.lib_csjadapter.TapCSJRewardedAdLoader, built with its no-argument
        // constructor.
        int id = network.getValue();
        if (id <= 0 || id >= LOADER_PREFIXES.length) {
            return null;
        }
        try {
            return Class.forName("com.tapsdk.tapad." + LOADER_PREFIXES[id] + kind)
                    .getDeclaredConstructor().newInstance();
        } catch (Throwable absent) {
            return null;
        }
    }

    /**
     * One per planned network with a loader; code stays 0 unless the loader reports failure, and
     * closed marks that run has taken its snapshot.
     */
    private static final class Slot {
        final AdNetworkType network;
        final String trackId;
        /**
         * Also the lock for closed, so a session cannot be added after run copies the list.
         */
        final List<AdapterAdSession> sessions = new ArrayList<>();
        boolean closed;
        int code;
        String message = "";

        Slot(AdNetworkType network, String trackId) {
            this.network = network;
            this.trackId = trackId;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void start(Context context, AdType type, DirichletAdRequest request, JSONObject candidate,
            Object loader, Slot slot, CountDownLatch done) {
        // Only the first answer counts, so a loader that reports twice, or throws after reporting,
        // counts the latch down once and cannot release run while another slot still loads.
        AtomicBoolean settled = new AtomicBoolean();
        AdapterLoadCallback callback = new AdapterLoadCallback() {
            @Override
            public void onSuccess(List sessions) {
                if (settled.compareAndSet(false, true)) {
                    if (sessions != null) {
                        synchronized (slot.sessions) {
                            for (Object session : sessions) {
                                if (session != null) {
                                    // Arrived after the snapshot, e.g. past the ten second wait:
                                    // wrapped only so it can be destroyed.
                                    if (slot.closed) {
                                        MediationAdFactory.candidate(type, (AdapterAdSession) session).destroy();
                                    } else {
                                        slot.sessions.add((AdapterAdSession) session);
                                    }
                                }
                            }
                        }
                    }
                    done.countDown();
                }
            }

            @Override
            public void onFailure(int code, String message) {
                if (settled.compareAndSet(false, true)) {
                    slot.code = code;
                    slot.message = message == null ? "" : message;
                    done.countDown();
                }
            }
        };
        // A size of 0 or below in the request falls back to the screen size in pixels.
        int width = request.expressViewAcceptedWidth > 0 ? request.expressViewAcceptedWidth
                : context.getResources().getDisplayMetrics().widthPixels;
        int height = request.expressViewAcceptedHeight > 0 ? request.expressViewAcceptedHeight
                : context.getResources().getDisplayMetrics().heightPixels;
        // An ad_count of 0, negative or absent becomes 1.
        AdapterLoadRequest common = new AdapterLoadRequest(candidate.optString("placement_id"),
                Math.max(1, candidate.optInt("ad_count", 1)), false, width, height);
        boolean selfRendered = candidate.optBoolean("self_rendered", false);
        AsyncExecutor.runOnMain(() -> {
            try {
                // The first matching type picks the request: reward loaders also get the image
                // size, falling back to the view size, and splash loaders get timeout_ms, 3000 by
                // default.
                if (loader instanceof AdapterRewardLoader) {
                    ((AdapterRewardLoader) loader).load(context, new AdapterRewardLoadRequest(common, selfRendered,
                            request.rewardAmount, request.rewardName, request.extra1, request.userId,
                            request.expressImageAcceptedWidth > 0 ? request.expressImageAcceptedWidth : width,
                            request.expressImageAcceptedHeight > 0 ? request.expressImageAcceptedHeight : height),
                            callback);
                } else if (loader instanceof AdapterInterstitialLoader) {
                    ((AdapterInterstitialLoader) loader).load(context,
                            new AdapterInterstitialLoadRequest(common, selfRendered), callback);
                } else if (loader instanceof AdapterSplashLoader) {
                    ((AdapterSplashLoader) loader).load(context,
                            new AdapterSplashLoadRequest(common, candidate.optLong("timeout_ms", 3000L), false),
                            callback);
                } else if (loader instanceof AdapterExpressFeedLoader) {
                    ((AdapterExpressFeedLoader) loader).load(context, common, callback);
                } else {
                    ((AdapterNativeFeedLoader) loader).load(context, common, callback);
                }
            } catch (Throwable t) {
                // Anything thrown, including the cast in the last branch for a loader of another
                // type, becomes failure -1, with a null message turned into the text "null".
                callback.onFailure(-1, String.valueOf(t.getMessage()));
            }
        });
    }

    private static void run(Context context, AdType type, DirichletAdRequest request, JSONObject plan,
            Callback<List<DirichletAd>> callback) {
        // No candidates array means no slots, and so NO_FILL.
        JSONArray planned = plan.optJSONArray("candidates");
        List<Slot> slots = new ArrayList<>();
        List<Object[]> starts = new ArrayList<>();
        for (int i = 0; planned != null && i < planned.length(); i++) {
            JSONObject candidate = planned.optJSONObject(i);
            AdNetworkType network = AdNetworkType.getAdNetworkForValue(candidate.optInt("network_id"));
            Object loader = createLoader(network, type);
            if (loader != null) {
                Slot slot = new Slot(network, candidate.optString("track_id"));
                slots.add(slot);
                // Loaders start only after every slot exists, because the latch must be sized to
                // the slot count before any of them can count it down.
                starts.add(new Object[]{candidate, loader, slot});
            }
        }
        if (slots.isEmpty()) {
            fail(callback, NO_FILL, "no ad network can fill this space");
            return;
        }
        CountDownLatch done = new CountDownLatch(slots.size());
        for (Object[] s : starts) {
            start(context, type, request, (JSONObject) s[0], s[1], (Slot) s[2], done);
        }
        try {
            // The result is ignored: after ten seconds, or on interrupt, run goes on with whatever
            // slots have delivered.
            done.await(LOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String requestId = plan.optString("request_id");
        List<DirichletAd> ads = new ArrayList<>();
        Slot firstFailure = null;
        for (Slot slot : slots) {
            List<AdapterAdSession> loaded;
            synchronized (slot.sessions) {
                // Closing and copying under the lock means each session is either in this copy or
                // destroyed by start.
                slot.closed = true;
                loaded = new ArrayList<>(slot.sessions);
            }
            // The first slot in plan order that returned nothing but reported a non-zero code; a
            // slot that timed out keeps code 0 and is never picked.
            if (loaded.isEmpty() && firstFailure == null && slot.code != 0) {
                firstFailure = slot;
            }
            for (AdapterAdSession session : loaded) {
                DirichletAd ad = MediationAdFactory.candidate(type, session);
                // A missing adn_track_id entry becomes an empty track id.
                Object adnTrackId = ad.getMediaExtraInfo().get("adn_track_id");
                ad.bindLoad(requestId, slot.trackId, adnTrackId == null ? "" : adnTrackId.toString(), slot.network,
                        request.expressViewAcceptedWidth, request.expressViewAcceptedHeight, false, 3);
                ad.installCorePriceDisclosure(plan.optBoolean("disclose_price", false));
                ads.add(ad);
            }
        }
        if (ads.isEmpty()) {
            // E.g. one network failed with code 5 and another timed out: the host gets code 5 and
            // its message; had both timed out, it would get NO_FILL.
            if (firstFailure != null) {
                fail(callback, firstFailure.code, firstFailure.message);
            } else {
                fail(callback, NO_FILL, "no ad returned");
            }
            return;
        }
        // Highest provider price first; the sort is stable, so equal prices keep plan order.
        ads.sort(Comparator.comparingLong(DirichletAd::readProviderPriceFact).reversed());
        settle(type, ads);
        AsyncExecutor.runOnMain(() -> callback.onSuccess(ads));
    }

    /**
     * The highest price wins at the second price. A kind that shows one ad keeps only the winner;
     * the others hear their loss and are then let go. Feed kinds keep every ad.
     */
    private static void settle(AdType type, List<DirichletAd> ads) {
        // E.g. interstitial prices 500, 300, 100: the 500 ad wins with second price 300, and the
        // others are told they lost to 500 from the winner's network and leave the list; a lone ad
        // gets a second price of 0.
        DirichletAd winner = ads.get(0);
        long top = winner.readProviderPriceFact();
        long second = ads.size() > 1 ? ads.get(1).readProviderPriceFact() : 0L;
        int winnerNetwork = winner.androidNetworkType().getValue();
        boolean feed = type == AdType.NativeFeedAd || type == AdType.ExpressFeedAd;
        winner.applySchedulerSettlement(true, top, top, second, winnerNetwork);
        // Runs backwards so removing index i never shifts an entry still to visit; index 0, the
        // winner, is skipped.
        for (int i = ads.size() - 1; i > 0; i--) {
            DirichletAd other = ads.get(i);
            long price = other.readProviderPriceFact();
            if (feed) {
                // A feed ad is settled as a winner at its own price with no second price.
                other.applySchedulerSettlement(true, price, price, 0L, other.androidNetworkType().getValue());
            } else {
                other.applySchedulerSettlement(false, price, price, top, winnerNetwork);
                // Queued behind the loss notice, which the runtime queue hands to the main thread.
                DirichletRuntime.getInstance().runOnRuntimeQueue(() -> AsyncExecutor.runOnMain(other::destroy));
                ads.remove(i);
            }
        }
    }
}
