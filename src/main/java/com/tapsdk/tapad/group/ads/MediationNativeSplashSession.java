/*
 * Adapts a provider native-splash session to the mediation splash lifecycle. innerShow stamps the
 * render start, reports a start fact and hands the container to ProviderSplashPresenter. The
 * presenter calls back through the inner NativeCoreSession for binding, creative normalization and
 * motion actions, and through the HostEvents methods for bound, shown, clicked, skipped and
 * timed-out events. Those callbacks set the timing fields that the tracking getters read, then
 * forward to the superclass lifecycle. NativeCoreSession becomes the native session's event sink
 * in the constructor and reports that it cannot relay once onBeforeSessionDestroy sets
 * baseDestroyed.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.group.adapter.AdapterNativeSplashBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeSplashSession;
import com.tapsdk.tapad.group.adapter.AdapterViewSupport;
import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;
import com.tapsdk.tapad.internal.selfrender.ProviderEventSink;
import com.tapsdk.tapad.internal.selfrender.ProviderMotionAction;
import com.tapsdk.tapad.internal.selfrender.ProviderSplashPresenter;
import com.tapsdk.tapad.internal.selfrender.ProviderSplashSession;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class MediationNativeSplashSession extends MediationSplashSession
        implements ProviderSplashSession.HostEvents {
    /**
     * Raw keys written into fact maps by addTelemetryFacts and addCoreTriggerFact.
     */
    private static final String RAW_NATIVE_SPLASH = "__d_native_splash";
    private static final String RAW_VIEW_TAG = "__d_splash_view_tag";
    private static final String RAW_VIEW_ORIENTATION = "__d_splash_view_orientation";
    private static final String RAW_CLOSE_POSITION = "__d_splash_close_position";
    private static final String RAW_COUNTDOWN_MS = "__d_splash_countdown_ms";
    private static final String RAW_RENDER_DURATION_MS = "__d_splash_render_duration_ms";
    private static final String RAW_VIEW_DURATION_MS = "__d_splash_view_duration_ms";
    private static final String RAW_REMAINING_MS = "__d_splash_remaining_ms";
    private static final String RAW_CORE_TRIGGER = "__d_splash_core_trigger";
    /**
     * Image mode that bindSplash treats as video: the media slot must then be a ViewGroup that
     * receives the provider's own media view.
     */
    private static final int IMAGE_MODE_VIDEO = 2;
    /**
     * Close positions read by getAdLogoLayoutParams; any value other than 1 or 2 gets the
     * bottom-right layout.
     */
    private static final int CLOSE_TOP_RIGHT = 1;
    private static final int CLOSE_BOTTOM_LEFT = 2;
    private static final int CLOSE_BOTTOM_RIGHT = 3;

    private final AdapterNativeSplashSession nativeSession;
    /**
     * Makes teardown in onBeforeSessionDestroy run at most once; canRelayProviderEvent also reads
     * it.
     */
    private final AtomicBoolean baseDestroyed = new AtomicBoolean(false);
    /**
     * One relay instance is both the native session's event sink and the session handed to the
     * presenter.
     */
    private final NativeCoreSession coreSession = new NativeCoreSession();
    private volatile ProviderSplashPresenter presenter;
    private volatile View latestCreativeView;
    private volatile Activity activity;
    /**
     * Set by performSplashMotionAction when a shake is consumed, then read and reset to 0 by the
     * next click, so a trigger attaches to at most one click.
     */
    private volatile int pendingClickTrigger;
    /**
     * Render and show stamps use wall-clock time; a value of 0 means not yet set, and the tracking
     * getters then return 0.
     */
    private long renderStartMillis;
    private long renderDurationMillis;
    private long showStartMillis;
    /**
     * Uses the uptime clock, so the remaining-time figure is not shifted by wall-clock changes.
     */
    private long countdownEndUptimeMillis;
    private long presentationCountdownMillis;
    /**
     * Default until innerShow replaces it with the session's configured position.
     */
    private int presentationClosePosition = CLOSE_BOTTOM_RIGHT;
    /**
     * Created on the first bind and reused; later binds only refresh interaction views.
     */
    private AdapterNativeSplashBinding nativeSplashBinding;

    public MediationNativeSplashSession(AdapterNativeSplashSession nativeSession) {
        super(nativeSession);
        this.nativeSession = nativeSession;
        // Registered at construction so provider events reach the relay before any show.
        nativeSession.setEventSink(coreSession);
    }

    @Override
    public void onBeforeSessionDestroy() {
        // compareAndSet lets only the first of repeated or concurrent calls tear down state.
        if (baseDestroyed.compareAndSet(false, true)) {
            coreSession.clearProviderEventSink();
            latestCreativeView = null;
            activity = null;
            // The presenter is read and the field cleared before dispose, so it is disposed once
            // and no later reader sees it.
            ProviderSplashPresenter removed = presenter;
            presenter = null;
            if (removed != null) {
                removed.dispose();
            }
        }
    }

    @Override
    public final void innerShow(ViewGroup container) {
        // onSplashBound and render failures subtract this stamp to get the render duration.
        renderStartMillis = System.currentTimeMillis();
        // Captured before presenting, so logo placement and telemetry both use one fixed value.
        presentationClosePosition = nativeSplashClosePosition();
        Map<String,Object> start = nativeSplashEventFacts(container);
        putViewMeasurements(start, "container", container);
        // The start fact carries the status facts plus the container's current and measured sizes.
        effects().reportCandidateFact(36, start);
        // Kept so onBeforeSessionDestroy can dispose it.
        presenter = ProviderSplashPresenter.show(container, coreSession, this,
                buildSplashLoadFacts(), splashFallbackImageUrl());
    }

    public void addCoreTriggerFact(Map<String, Object> facts, int clickTrigger) {
        // Only positive triggers are written; 0 is the "no trigger" value that
        // dispatchSplashClicked resets to.
        if (facts != null && clickTrigger > 0) {
            facts.put(RAW_CORE_TRIGGER, clickTrigger);
        }
    }

    /**
     * A null map does nothing. A null view still writes every key except the measurements: an
     * empty tag and orientation 0. A non-String tag is written as "".
     */
    public void addTelemetryFacts(Map<String, Object> facts, View view) {
        if (facts == null) {
            return;
        }
        facts.put(RAW_NATIVE_SPLASH, Boolean.TRUE);
        Object tag = view == null ? null : view.getTag();
        facts.put(RAW_VIEW_TAG, tag instanceof String ? tag : "");
        facts.put(RAW_VIEW_ORIENTATION, viewOrientation(view));
        facts.put(RAW_CLOSE_POSITION, presentationClosePosition);
        facts.put(RAW_REMAINING_MS, getLeftMillisForTracking());
        facts.put(RAW_RENDER_DURATION_MS, getRenderDurationForTracking());
        facts.put(RAW_VIEW_DURATION_MS, getViewDurationForTracking());
        // The safe wrappers write -1 when the provider getter throws, so building telemetry cannot
        // fail on them.
        facts.put("interaction_type", safeInteractionType());
        facts.put("image_mode", safeImageMode());
        putViewMeasurements(facts, "native_splash_view", view);
    }

    public View latestCreativeView() {
        return latestCreativeView;
    }

    /**
     * Example: countdown end at uptime 10000 and now 7500 gives 2500; after the end it gives 0;
     * before binding the end is 0, so it also gives 0.
     */
    public long getLeftMillisForTracking() {
        long endMillis = countdownEndUptimeMillis;
        if (endMillis <= 0L) {
            return 0L;
        }
        return Math.max(0L, endMillis - SystemClock.uptimeMillis());
    }

    @Override
    public void onClick(View view) {
        dispatchSplashClicked(view);
    }

    @Override
    public void onPresentationStarted(Activity activity) {
        effects().codebitShow(this, activity);
    }

    @Override
    public void onRenderFailure(View view, int errorCode, String errorMsg) {
        dispatchSplashRenderFailed(errorCode, errorMsg, view);
    }

    @Override
    public void onShow(View view) {
        dispatchSplashShown(view);
    }

    @Override
    public void onSplashBound(View view, long countdownMillis) {
        // A negative countdown is clamped to 0. Example: a 5000 ms countdown bound at uptime 1000
        // sets the end to 6000.
        presentationCountdownMillis = Math.max(0L, countdownMillis);
        // Clamped so a wall clock that moves backward cannot give a negative duration.
        renderDurationMillis = Math.max(0L, System.currentTimeMillis() - renderStartMillis);
        countdownEndUptimeMillis = SystemClock.uptimeMillis() + presentationCountdownMillis;
        // Two facts are sent: a plain one and one that also carries the countdown length.
        effects().reportCandidateFact(
                38,
                nativeSplashEventFacts(null));
        Map<String, Object> complete = nativeSplashEventFacts(null);
        complete.put(RAW_COUNTDOWN_MS, presentationCountdownMillis);
        effects().reportCandidateFact(35, complete);
        // The base class gets the view's laid-out width and height as floats, or 0 for both when
        // the view is null.
        super.onRenderSuccess(view, view == null ? 0f : view.getWidth(),
                view == null ? 0f : view.getHeight());
    }

    @Override
    public void onSplashTimeOver() {
        // The fact is reported before the base lifecycle handles the time-over.
        effects().reportCandidateFact(
                34,
                nativeSplashEventFacts(null));
        super.onTimeOver();
    }

    @Override
    public void onSplashSkipped() {
        // The fact is reported before the base lifecycle handles the skip.
        effects().reportCandidateFact(
                37,
                nativeSplashEventFacts(null));
        super.onSkip();
    }

    private void dispatchSplashRenderFailed(int errorCode, String errorMsg, View view) {
        // Failures also record the render duration, so telemetry has it even when binding never
        // completes.
        renderDurationMillis = Math.max(0L, System.currentTimeMillis() - renderStartMillis);
        super.onRenderFailure(view, errorCode, errorMsg);
    }

    private void dispatchSplashShown(View view) {
        // A non-zero show stamp is what lets getViewDurationForTracking report a duration.
        showStartMillis = System.currentTimeMillis();
        super.onShow(view);
    }

    private void dispatchSplashClicked(View view) {
        // A null click view falls back to the last creative view, which the provider's shown and
        // clicked callbacks keep updated.
        View realView = resolveClickTrackingView(view);
        // The trigger is taken and cleared before the effects call, so a later click cannot reuse
        // it.
        int trigger = pendingClickTrigger;
        pendingClickTrigger = 0;
        effects().selfNativeClick(this, activity, realView, trigger);
        super.onClick(realView);
    }

    public long getRenderDurationForTracking() {
        return Math.max(0L, renderDurationMillis);
    }

    public long getViewDurationForTracking() {
        if (showStartMillis <= 0L) {
            return 0L;
        }
        // Example: shown at 1000 and now 4000 gives 3000.
        return Math.max(0L, System.currentTimeMillis() - showStartMillis);
    }

    private View resolveClickTrackingView(View view) {
        return view != null ? view : latestCreativeView;
    }

    private Map<String,Object> nativeSplashEventFacts(View view) {
        return MediationCandidateEffects.statusFacts(this, 0, "", null, view);
    }

    /**
     * The creative is keyed by the track id, or by the request id when the track id is null or
     * empty, or by "" when both are missing.
     */
    private byte[] normalizedSplashCreative() {
        return MediationRuntimeCoreBridge.normalizeProviderCreative(
                "splash",
                firstNonEmpty(getTrackId(), getRequestId()),
                nativeSession,
                getExpirationTimestamp());
    }

    private boolean performSplashMotionAction(View targetView, int clickTrigger,
                                              List<View> directDownloadViews) {
        // The trigger is set before the shake, so a click dispatched during it can pick up the
        // trigger. It is cleared when the shake is not consumed, so it cannot leak into a later
        // ordinary click.
        pendingClickTrigger = clickTrigger;
        boolean consumed = ProviderMotionAction.performShake(
                clickTrigger,
                targetView != null ? targetView : latestCreativeView,
                directDownloadViews);
        if (!consumed) {
            pendingClickTrigger = 0;
        }
        return consumed;
    }

    private void notifyNativeSplashGetView(View view) {
        // Null views are not reported.
        if (view != null) {
            effects().codebitGetView(this, view);
        }
    }

    private void bindSplash(Activity activity, FrameLayout containerView, View mediaView,
                            List<View> interactionViews,
                            ProviderAttributionSlots slots) {
        // The same list serves as both click views and creative views, with no direct-download
        // views.
        bindSplash(activity, containerView, mediaView,
                new ProviderInteractionViews(interactionViews, interactionViews, null), slots);
    }

    private void releaseSplashProvider() {
        // The binding is released and nulled before the native session is destroyed, so a later
        // bind would build a fresh binding.
        if (nativeSplashBinding != null) {
            nativeSplashBinding.release();
            nativeSplashBinding = null;
        }
        nativeSession.destroy();
    }

    private int getNativeSplashClosePosition() {
        return presentationClosePosition;
    }

    /**
     * The ad logo is 34x16 dp, and its margins are given as left, top, right, bottom. Top-right:
     * top 52, right 87. Bottom-left: left 87, bottom 27. Any other value: right 87, bottom 27. The
     * logo sits on the corner matching the close position, inset from it.
     */
    private FrameLayout.LayoutParams getAdLogoLayoutParams(Context context) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                AdapterViewSupport.dpToPx(context, 34f),
                AdapterViewSupport.dpToPx(context, 16f));
        int closePosition = getNativeSplashClosePosition();
        params.gravity = closePosition == CLOSE_TOP_RIGHT
                ? (Gravity.TOP | Gravity.RIGHT)
                : (closePosition == CLOSE_BOTTOM_LEFT
                ? (Gravity.BOTTOM | Gravity.LEFT)
                : (Gravity.BOTTOM | Gravity.RIGHT));
        params.setMargins(
                AdapterViewSupport.dpToPx(context, closePosition == CLOSE_BOTTOM_LEFT ? 87f : 0f),
                AdapterViewSupport.dpToPx(context, closePosition == CLOSE_TOP_RIGHT ? 52f : 0f),
                AdapterViewSupport.dpToPx(context, closePosition != CLOSE_BOTTOM_LEFT ? 87f : 0f),
                AdapterViewSupport.dpToPx(context, closePosition == CLOSE_TOP_RIGHT ? 0f : 27f));
        return params;
    }

    public int getInteractionType() {
        return nativeSession.getInteractionType();
    }

    public int getImageMode() {
        return nativeSession.getImageMode();
    }

    private View getInternalAdView(Context context) {
        return nativeSession.getMediaView(context);
    }

    private FrameLayout createSplashRoot(Context context) {
        return new DirichletAdNativeContainer(context);
    }

    private void bindSplash(Activity activity, FrameLayout containerView,
                            View mediaView,
                            ProviderInteractionViews interactionViews,
                            ProviderAttributionSlots slots) {
        // The root must be the container type that createSplashRoot builds, because the binding
        // needs that type.
        if (!(containerView instanceof DirichletAdNativeContainer)) {
            throw new IllegalArgumentException("Splash provider root type mismatch");
        }
        // Stored for click effects and as the fallback click and shake target.
        this.activity = activity;
        this.latestCreativeView = mediaView;
        // Video creatives render the provider's media view inside the supplied slot.
        if (getImageMode() == IMAGE_MODE_VIDEO) {
            // A video creative needs a ViewGroup slot to host the provider's media view.
            if (!(mediaView instanceof ViewGroup)) {
                throw new IllegalStateException("Splash provider media slot is unavailable");
            }
            // The acquired view is reported before the null check; notifyNativeSplashGetView
            // itself ignores null.
            View adView = getInternalAdView(activity);
            notifyNativeSplashGetView(adView);
            if (adView == null) {
                throw new IllegalStateException("Splash provider media view is unavailable");
            }
            // An Android View can have only one parent, so the view is detached first; addView
            // would throw otherwise.
            ViewParent parent = adView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(adView);
            }
            ViewGroup mediaGroup = (ViewGroup) mediaView;
            // The slot is emptied so it holds only the provider view, sized to fill it.
            mediaGroup.removeAllViews();
            mediaGroup.addView(adView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Null interaction views become an empty holder instead of failing.
        ProviderInteractionViews views = interactionViews == null
                ? new ProviderInteractionViews(null, null, null)
                : interactionViews;
        // The first bind creates the binding, using logo params from the close position captured
        // in innerShow. Later binds only refresh the views and throw if the provider refuses.
        if (nativeSplashBinding == null) {
            nativeSplashBinding = AdapterNativeSplashBinding.withDynamicAttributionSlots(
                    (DirichletAdNativeContainer) containerView,
                    views.getClickViews(),
                    views.getCreativeViews(),
                    getAdLogoLayoutParams(activity),
                    slots);
            nativeSession.bind(activity, nativeSplashBinding);
            return;
        }
        if (!nativeSession.updateSplashInteractionViews(
                views.getClickViews(), views.getCreativeViews(), views.getDirectDownloadViews())) {
            throw new IllegalStateException("Splash provider cannot refresh interaction Views");
        }
    }

    /**
     * Writes four keys per prefix, for example "container_width" and "container_measured_height";
     * a null map or view writes nothing.
     */
    private static void putViewMeasurements(Map<String,Object> facts, String prefix, View view) {
        if (facts == null || view == null) {
            return;
        }
        facts.put(prefix + "_width", view.getWidth());
        facts.put(prefix + "_height", view.getHeight());
        facts.put(prefix + "_measured_width", view.getMeasuredWidth());
        facts.put(prefix + "_measured_height", view.getMeasuredHeight());
    }

    private ProviderSplashSession.LoadFacts buildSplashLoadFacts() {
        return new ProviderSplashSession.LoadFacts(
                getRequestId(), getTrackId(), getDecisionTags());
    }

    /**
     * Returns the first image with a non-null, non-empty URL, skipping null entries; returns ""
     * when there is none or the list is null.
     */
    private String splashFallbackImageUrl() {
        List<AdapterNativeImage> images = nativeSession.getImages();
        if (images == null) {
            return "";
        }
        for (AdapterNativeImage image : images) {
            if (image == null || image.getUrl() == null || image.getUrl().isEmpty()) {
                continue;
            }
            return image.getUrl();
        }
        return "";
    }

    private static String firstNonEmpty(String preferred, String fallback) {
        if (preferred != null && !preferred.isEmpty()) {
            return preferred;
        }
        return fallback == null ? "" : fallback;
    }

    private List<String> getDecisionTags() {
        // A null list from the provider becomes an empty list, so LoadFacts never gets null tags.
        List<String> tags = nativeSession.getDecisionTags();
        return tags == null ? Collections.<String>emptyList() : tags;
    }

    private int safeInteractionType() {
        try {
            return getInteractionType();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private int safeImageMode() {
        try {
            return getImageMode();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Returns 0 when there is no view or no resources; otherwise returns the Configuration
     * orientation constant.
     */
    private static int viewOrientation(View view) {
        return view == null || view.getResources() == null
                ? 0 : view.getResources().getConfiguration().orientation;
    }

    /**
     * The private constructor means only the outer session creates this relay. Its callbacks
     * mostly delegate to the outer session, and its provider callbacks keep latestCreativeView
     * current.
     */
    public final class NativeCoreSession extends NativeProviderEventRelay implements ProviderSplashSession {
        private NativeCoreSession() {}

        @Override
        public void onProviderViewAcquired(View mediaView) {
            notifyNativeSplashGetView(mediaView);
        }

        @Override
        public void onProviderClicked(View targetView) {
            // Clicks and shows both overwrite the fallback view used for click tracking and
            // shakes.
            latestCreativeView = targetView;
        }

        @Override
        public void onProviderShown(View container) {
            latestCreativeView = container;
        }

        @Override
        public void bindSplash(Activity activity, FrameLayout containerView,
                               View mediaView,
                               List<View> interactionViews,
                               ProviderAttributionSlots attributionSlots,
                               ProviderEventSink sink) {
            // The sink is bound before delegating, so events raised during binding can be relayed.
            bindProviderEventSink(sink);
            MediationNativeSplashSession.this.bindSplash(activity, containerView, mediaView,
                    interactionViews, attributionSlots);
        }

        @Override
        public void bindSplash(Activity activity, FrameLayout containerView,
                               View mediaView,
                               ProviderInteractionViews interactionViews,
                               ProviderAttributionSlots attributionSlots,
                               ProviderEventSink sink) {
            bindProviderEventSink(sink);
            MediationNativeSplashSession.this.bindSplash(activity, containerView, mediaView,
                    interactionViews, attributionSlots);
        }

        @Override
        public void releaseSplashProvider() {
            // The sink is cleared and detached from the native session before the binding is
            // released and the session destroyed.
            clearProviderEventSink();
            nativeSession.setEventSink(null);
            MediationNativeSplashSession.this.releaseSplashProvider();
        }

        @Override
        public void setSplashVideoMuted(boolean muted) {
            // The mute request is ignored when the provider does not support mute control.
            if (nativeSession.supportsVideoMuteControl()) {
                nativeSession.setVideoMuted(muted);
            }
        }

        @Override
        public boolean performSplashMotionAction(View targetView, int clickTrigger,
                                                 List<View> directDownloadViews) {
            return MediationNativeSplashSession.this.performSplashMotionAction(
                    targetView, clickTrigger, directDownloadViews);
        }

        @Override
        public FrameLayout createSplashRoot(Context context) {
            return MediationNativeSplashSession.this.createSplashRoot(context);
        }

        @Override
        public byte[] normalizedSplashCreative() {
            return MediationNativeSplashSession.this.normalizedSplashCreative();
        }

        @Override
        public boolean updateSplashInteractionViews(List<View> clickViews,
                                                    List<View> creativeViews,
                                                    List<View> directDownloadViews) {
            // Unlike bindSplash, this passes the refusal result back to the caller instead of
            // throwing.
            return nativeSession.updateSplashInteractionViews(
                    clickViews, creativeViews, directDownloadViews);
        }

        @Override
        public boolean canRelayProviderEvent() {
            // Returns false once onBeforeSessionDestroy has run.
            return !baseDestroyed.get();
        }
    }
}
