/*
 * Holds the mediation state shared by every candidate: a load binding that can be set once, a
 * settlement snapshot the scheduler replaces whole, a show lease token, a price disclosure flag
 * and a weak link to the public wrapper. Lifecycle and bidding events go through one effects
 * object per candidate. The settlement snapshot is written before the win or loss effect fires, so
 * handlers read current prices. getDirichletExtraInfo combines the bound track id with the
 * adjusted price when disclosure is on.
 */
package com.tapsdk.tapad.group.ads;

import com.tapsdk.tapad.group.AdNetworkType;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public abstract class DirichletAd {

    /**
     * Metadata keys that ProviderFacts reads from the provider's extra info.
     */
    private static final String ADN_TRACK_ID = "adn_track_id";
    private static final String ADN_EXTRA_INFO = "adn_extra_info";

    /**
     * Zero means no lease is held; any nonzero value is the token of the current lease.
     */
    private final AtomicLong mediationShowLeaseToken = new AtomicLong();
    private final AtomicReference<LoadBinding> loadBinding = new AtomicReference<>();
    private final MediationCandidateEffects effects = new MediationCandidateEffects();
    private volatile boolean disclosePrice;
    /**
     * A weak reference, so this candidate doesn't keep the public wrapper reachable; getOuterAd
     * returns null once the wrapper is collected.
     */
    private WeakReference<Object> outerAd;
    /**
     * Starts as EMPTY, where first and second price both read -1 until the scheduler settles.
     */
    private volatile SettlementProjection settlement = SettlementProjection.EMPTY;

    public DirichletAd() {
        // An empty reference keeps getOuterAd from failing before setOuterAd is called.
        outerAd = new WeakReference<>(null);
    }

    public void setOuterAd(Object outerAd) {
        this.outerAd = new WeakReference<>(outerAd);
    }

    public abstract Map<String, Object> getMediaExtraInfo();

    public abstract boolean isValid();

    public abstract void innerWin(long cpm, long originalCpm, String winnerName);

    public abstract void innerLoss(long cpm, String reason, String winnerName);

    public final MediationCandidateEffects effects() {
        return effects;
    }

    /**
     * Succeeds only with a nonzero token, a positive screen count and no lease already held; the
     * screen count is checked but not stored. Installing 5 returns true, and a following attempt
     * with 7 returns false until clearMediationShowLease returns 5 and resets the token to zero.
     */
    public final boolean installMediationShowLease(long token, int screenCount) {
        return token != 0L && screenCount > 0
                && mediationShowLeaseToken.compareAndSet(0L, token);
    }

    public final long clearMediationShowLease() {
        return mediationShowLeaseToken.getAndSet(0L);
    }

    public final long mediationShowLeaseToken() {
        return mediationShowLeaseToken.get();
    }

    /**
     * A loss stores the second price as firstPrice and zero as secondPrice; a win does the
     * reverse. With won false and secondPrice 120, schedulerFirstPrice reads 120 and
     * schedulerSecondPrice reads 0. A loss is reported with an empty reason.
     */
    public final void applySchedulerSettlement(boolean won, long adjustedPrice,
            long originalPrice, long secondPrice, int winningNetworkId) {
        settlement = new SettlementProjection(adjustedPrice, originalPrice,
                won ? 0L : secondPrice, won ? secondPrice : 0L);
        AdNetworkType winner = AdNetworkType.getAdNetworkForValue(winningNetworkId);
        try {
            if (won) {
                effects.innerWin(this, winner);
            } else {
                effects.innerLoss(this, "", winner);
            }
        } catch (Throwable ignored) {
            // settlement callbacks never propagate errors
        }
    }

    /**
     * A null or empty request id, or a null network type, is refused without binding. Only the
     * first valid call binds; later calls return false and keep the first binding. Other null
     * strings are stored as empty.
     */
    public final boolean bindLoad(String requestId, String trackId, String adnTrackId,
                                  AdNetworkType networkType, int acceptedWidth, int acceptedHeight,
                                  boolean doubleWindow, int nativeSplashClosePosition) {
        if (requestId == null || requestId.isEmpty() || networkType == null) {
            return false;
        }
        LoadBinding value = new LoadBinding(requestId, trackId, adnTrackId, networkType,
                acceptedWidth, acceptedHeight, doubleWindow, nativeSplashClosePosition);
        return loadBinding.compareAndSet(null, value);
    }

    /**
     * Before binding, the getters below return defaults: a null network type, empty ids, -1 for
     * width and height, false and 0.
     */
    public final AdNetworkType androidNetworkType() {
        LoadBinding value = loadBinding.get();
        return value == null ? null : value.networkType;
    }

    public final String getRequestId() {
        LoadBinding value = loadBinding.get();
        return value == null ? "" : value.requestId;
    }

    public final String getTrackId() {
        LoadBinding value = loadBinding.get();
        return value == null ? "" : value.trackId;
    }

    public final String getAdnTrackId() {
        LoadBinding value = loadBinding.get();
        return value == null ? "" : value.adnTrackId;
    }

    public final int acceptedWidth() {
        LoadBinding value = loadBinding.get();
        return value == null ? -1 : value.acceptedWidth;
    }

    public final int acceptedHeight() {
        LoadBinding value = loadBinding.get();
        return value == null ? -1 : value.acceptedHeight;
    }

    public final boolean doubleWindow() {
        LoadBinding value = loadBinding.get();
        return value != null && value.doubleWindow;
    }

    public final int nativeSplashClosePosition() {
        LoadBinding value = loadBinding.get();
        return value == null ? 0 : value.nativeSplashClosePosition;
    }

    public final long schedulerFirstPrice() {
        return settlement.firstPrice;
    }

    public final long schedulerOriginalPrice() {
        return settlement.originalPrice;
    }

    public final long schedulerSecondPrice() {
        return settlement.secondPrice;
    }

    /**
     * Any failure in the subclass metadata read, or in parsing it, yields EMPTY instead of
     * propagating.
     */
    public final ProviderFacts readProviderFacts() {
        try {
            return ProviderFacts.from(getMediaExtraInfo());
        } catch (Throwable throwable) {
            return ProviderFacts.EMPTY;
        }
    }

    public abstract long readProviderPrice();

    /**
     * A provider price read that throws is reported as 0.
     */
    public final long readProviderPriceFact() {
        try {
            return readProviderPrice();
        } catch (Throwable throwable) {
            return 0L;
        }
    }

    public final void installCorePriceDisclosure(boolean enabled) {
        this.disclosePrice = enabled;
    }

    /**
     * The cast is unchecked, so asking for the wrong type fails with a ClassCastException where
     * the result is used.
     */
    @SuppressWarnings("unchecked")
    public final <F> F getOuterAd() {
        return (F) outerAd.get();
    }

    /**
     * Builds a new map on each call. The price is the settled adjusted price, which is 0 before
     * settlement.
     */
    public final Map<String, Object> getDirichletExtraInfo() {
        Map<String, Object> map = new HashMap<>();
        map.put("track_id", getTrackId());
        if (disclosePrice) {
            map.put("price", settlement.adjustedPrice);
        }
        return map;
    }

    /**
     * Exceptions thrown by the effect are swallowed so the media caller isn't interrupted.
     */
    public final void win(long expectedCpm) {
        try {
            effects.mediaWin(this, expectedCpm);
        } catch (Exception ignored) {
        }
    }

    public final void loss(long actualCpm, String error, String winnerName) {
        try {
            effects.mediaLoss(this, actualCpm, error, winnerName);
        } catch (Exception ignored) {
        }
    }

    /**
     * Releases the show admission bridge before the destroy effect runs. AdapterAdCandidate calls
     * this once from its guarded teardown.
     */
    public void destroy() {
        MediationShowAdmissionBridge.release(this);
        try {
            effects.onDestroy(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * Immutable, with null strings normalized to empty by safe.
     */
    public static final class LoadBinding {
        final String requestId;
        final String trackId;
        final String adnTrackId;
        final AdNetworkType networkType;
        final int acceptedWidth;
        final int acceptedHeight;
        final boolean doubleWindow;
        final int nativeSplashClosePosition;

        public LoadBinding(String requestId, String trackId, String adnTrackId,
                            AdNetworkType networkType, int acceptedWidth, int acceptedHeight,
                            boolean doubleWindow, int nativeSplashClosePosition) {
            this.requestId = safe(requestId);
            this.trackId = safe(trackId);
            this.adnTrackId = safe(adnTrackId);
            this.networkType = networkType;
            this.acceptedWidth = acceptedWidth;
            this.acceptedHeight = acceptedHeight;
            this.doubleWindow = doubleWindow;
            this.nativeSplashClosePosition = nativeSplashClosePosition;
        }

        private static String safe(String value) {
            return value == null ? "" : value;
        }
    }

    /**
     * An immutable snapshot, so readers always see one consistent set of prices from a single
     * settlement.
     */
    public static final class SettlementProjection {
        static final SettlementProjection EMPTY = new SettlementProjection(0L, 0L, -1L, -1L);

        final long adjustedPrice;
        final long originalPrice;
        final long firstPrice;
        final long secondPrice;

        public SettlementProjection(long adjustedPrice, long originalPrice, long firstPrice, long secondPrice) {
            this.adjustedPrice = adjustedPrice;
            this.originalPrice = originalPrice;
            this.firstPrice = firstPrice;
            this.secondPrice = secondPrice;
        }
    }

    public static final class ProviderFacts {
        static final ProviderFacts EMPTY = new ProviderFacts("", "");

        final String adnTrackId;
        final String adnExtraInfo;

        private ProviderFacts(String adnTrackId, String adnExtraInfo) {
            this.adnTrackId = adnTrackId;
            this.adnExtraInfo = adnExtraInfo;
        }

        /**
         * A null or empty map gives EMPTY. Missing keys become empty strings, and other values are
         * turned into text with String.valueOf.
         */
        public static ProviderFacts from(Map<String, Object> extraInfo) {
            if (extraInfo == null || extraInfo.isEmpty()) {
                return EMPTY;
            }
            return new ProviderFacts(string(extraInfo.get(ADN_TRACK_ID)),
                    string(extraInfo.get(ADN_EXTRA_INFO)));
        }

        private static String string(Object value) {
            return value == null ? "" : String.valueOf(value);
        }
    }
}
