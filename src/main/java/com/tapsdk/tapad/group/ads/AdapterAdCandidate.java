/*
 * Bridges one provider adapter session to the mediation layer. The constructor makes this
 * candidate the session's event sink, and each session callback goes to the shared effects object
 * inherited from DirichletAd. Teardown runs in two guarded stages: first the candidate is marked
 * destroyed, then the session is released, each at most once through its own atomic flag. For
 * candidates that report a provider fullscreen surface, showing opens an Ionia window tracker and
 * starts touch observation. Clicks are recorded on that tracker until close ends it, either at
 * once or after a delay on the main thread.
 */
package com.tapsdk.tapad.group.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdSession;
import com.tapsdk.tapad.internal.ionia.IoniaAdWindowTracker;
import com.tapsdk.tapad.internal.ionia.IoniaIdentityManager;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class AdapterAdCandidate<S extends AdapterAdSession> extends DirichletAd
        implements AdapterAdEventSink {
    /**
     * One handler on the main looper is shared by all candidates, both for posting callbacks and
     * for the delayed Ionia window end.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final S session;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    private final AtomicBoolean sessionReleased = new AtomicBoolean(false);
    /**
     * Held as a single instance so that endIoniaWindow can cancel exactly the runnable that
     * scheduleIoniaWindowEnd posted.
     */
    private final Runnable delayedIoniaWindowEnd = this::endIoniaWindow;
    private volatile IoniaAdWindowTracker ioniaWindow;
    /**
     * Guarded by this object's monitor. Once true, beginIoniaWindow refuses to open a window, so a
     * closed or closing candidate never reopens one.
     */
    private boolean ioniaWindowCloseStarted;

    /**
     * A null session is rejected up front, so every later method can use the session without
     * checking it.
     */
    public AdapterAdCandidate(S session) {
        if (session == null) {
            throw new IllegalArgumentException("missing adapter session");
        }
        this.session = session;
        session.setEventSink(this);
    }

    /**
     * Returns true only for the first caller; later calls find the flag already set and do
     * nothing. This way the touch observer end, the window end and the base teardown each run
     * once.
     */
    private boolean markCandidateDestroyed() {
        if (!destroyed.compareAndSet(false, true)) {
            return false;
        }
        IoniaProviderTouchObserver.get().end(this);
        endIoniaWindow();
        // The base teardown releases the show admission bridge and fires the destroy effect.
        super.destroy();
        return true;
    }

    public final S getSession() {
        return session;
    }

    public final boolean isProviderSessionReleased() {
        return sessionReleased.get();
    }

    @Override
    public final void onViewAcquired(View view) {
        effects().codebitGetView(this, view);
    }

    @Override
    public final long readProviderPrice() {
        return session.getPrice();
    }

    @Override
    public final void innerWin(long cpm, long price, String recommended) {
        session.sendWin(cpm, price, recommended);
    }

    @Override
    public final void innerLoss(long cpm, String reason, String recommended) {
        session.sendLoss(cpm, reason, recommended);
    }

    /**
     * Becomes false for good after destruction, even if the session still reports itself valid.
     */
    @Override
    public final boolean isValid() {
        return !destroyed.get() && session.isValid();
    }

    /**
     * Hook that by default releases the session at once. An override can delay that, and
     * isProviderSessionReleased stays false until finishSessionDestroy is called.
     */
    public void onSessionDestroyRequested() {
        finishSessionDestroy();
    }

    @Override
    public final void destroy() {
        // By default the owner runnable runs inline on the calling thread; an override of
        // dispatchDestroyOnMain decides where it runs.
        dispatchDestroyOnMain(this::destroyOnOwner);
    }

    private void destroyOnOwner() {
        // Only the call that actually marks the candidate destroyed asks for the session release,
        // so repeated destroy calls don't re-enter the hook.
        if (markCandidateDestroyed()) {
            onSessionDestroyRequested();
        }
    }

    public void dispatchDestroyOnMain(Runnable owner) {
        owner.run();
    }

    public final boolean isCandidateDestroyed() {
        return destroyed.get();
    }

    /**
     * Null callbacks are ignored. Every other callback is queued to run later on the main thread,
     * even when posted from it.
     */
    public static void dispatchCallback(Runnable callback) {
        if (callback != null) {
            MAIN_HANDLER.post(callback);
        }
    }

    @Override
    public void onVideoStart() {
        effects().onVideoStart(this);
    }

    @Override
    public void onVideoPause() {
        effects().onVideoPause(this);
    }

    @Override
    public void onVideoResume() {
        effects().onVideoResume(this);
    }

    @Override
    public void onVideoComplete(long duration) {
        effects().onVideoComplete(this, duration);
    }

    @Override
    public void onVideoFailure(int code, String message) {
        effects().onVideoError(this, code, message);
    }

    @Override
    public void onDownloadWindowConfirm() {
        effects().onDownloadWindowConfirm(this);
    }

    @Override
    public void onDownloadStart(long total, String length, String contentDisposition) {
        effects().onDownloadStart(this, total, length, contentDisposition);
    }

    @Override
    public void onDownloadProgress(long current, long total, long elapsed, String length, String contentDisposition) {
        // progress updates are not forwarded
    }

    @Override
    public void onDownloadFailure(long current, long total, long elapsed, String length, String contentDisposition, int code, String message) {
        effects().onDownloadError(this, current, total, elapsed, length, contentDisposition, code, message);
    }

    @Override
    public void onDownloadPause(long current, long total, long elapsed, String length, String contentDisposition) {
        effects().onDownloadPause(this, current, total, elapsed, length, contentDisposition);
    }

    @Override
    public void onInstalled(long current, String type, String extra) {
        effects().onInstalled(this, current, type, extra);
    }

    @Override
    public void onDownloadComplete(long current, long total, String length, String contentDisposition) {
        effects().onDownloadComplete(this, current, total, length, contentDisposition);
    }

    @Override
    public void onTimeOver() {
        effects().onAdTimeOver(this);
    }

    @Override
    public void onSkip() {
        effects().onSkip(this);
    }

    @Override
    public void onItemElseClick(View noticeableView) {
        effects().onItemElseClick(this, noticeableView);
    }

    @Override
    public void onRenderSuccess(View view, float width, float height) {
        // The width and height reported by the provider are not passed on.
        effects().onRenderSuccess(this, view);
    }

    @Override
    public void onRenderFailure(View view, int code, String message) {
        effects().onRenderFail(this, view, code, message);
    }

    @Override
    public void onVideoPrepared() {
        effects().onVideoPrepared(this);
    }

    /**
     * Can be reached directly or through the hook. It first makes sure the candidate is marked
     * destroyed, then releases the session only on the first call.
     */
    public final void finishSessionDestroy() {
        markCandidateDestroyed();
        if (!sessionReleased.compareAndSet(false, true)) {
            return;
        }
        onBeforeSessionDestroy();
        // onBeforeSessionDestroy runs while the sink is still attached; the sink is cleared before
        // the session itself is destroyed.
        session.setEventSink(null);
        session.destroy();
    }

    public void onBeforeSessionDestroy() {
    }

    @Override
    public final Map<String, Object> getMediaExtraInfo() {
        Map<String, Object> metadata = session.getMetadata();
        // A null metadata map is replaced by an empty one, so callers never receive null.
        return metadata != null ? metadata : Collections.emptyMap();
    }

    /**
     * Opens a window only when no close has started, no window is open and the identity manager
     * enables it. The track and request ids come from bindLoad, whose getters return empty strings
     * before binding, so an unbound candidate never opens a window.
     */
    public synchronized void beginIoniaWindow() {
        if (ioniaWindowCloseStarted || ioniaWindow != null
                || !IoniaIdentityManager.getInstance().isProviderSensorWindowEnabled()) {
            return;
        }
        String trackId = getTrackId();
        String requestId = getRequestId();
        if (TextUtils.isEmpty(trackId) || TextUtils.isEmpty(requestId)) {
            return;
        }
        ioniaWindow = IoniaAdWindowTracker.forFullscreen(trackId, requestId);
        ioniaWindow.onShown();
    }

    /**
     * Subclasses return true to make onShow open the Ionia window and start touch observation.
     */
    public boolean usesProviderFullscreenSurface() {
        return false;
    }

    /**
     * onClick passes click type 1 and onCreativeClick passes 2. With no open window the click is
     * dropped.
     */
    public final synchronized void markIoniaDeclaredClick(int clickType) {
        IoniaAdWindowTracker active = ioniaWindow;
        if (active != null) {
            active.onDeclaredClick(clickType);
        }
    }

    /**
     * Cancels any pending delayed end first. It then clears the field before calling onHidden, so
     * a second call finds nothing and onHidden fires once per window.
     */
    public synchronized void endIoniaWindow() {
        MAIN_HANDLER.removeCallbacks(delayedIoniaWindowEnd);
        ioniaWindowCloseStarted = true;
        IoniaAdWindowTracker active = ioniaWindow;
        ioniaWindow = null;
        if (active != null) {
            active.onHidden();
        }
    }

    /**
     * Only the first close request counts, and it marks the close as started even when no window
     * is open, which blocks later opening. A negative delay is clamped, so -50 posts the end with
     * no delay. A later endIoniaWindow still ends the window at once and cancels this post.
     */
    public final synchronized void scheduleIoniaWindowEnd(long delayMs) {
        if (ioniaWindowCloseStarted) {
            return;
        }
        ioniaWindowCloseStarted = true;
        if (ioniaWindow != null) {
            MAIN_HANDLER.postDelayed(delayedIoniaWindowEnd, Math.max(0L, delayMs));
        }
    }

    /**
     * Ends touch observation but leaves the Ionia window to the caller: onClose ends it at once,
     * while scheduleIoniaWindowEnd can end it later.
     */
    public final void dispatchCloseEffects() {
        effects().onClose(this);
        IoniaProviderTouchObserver.get().end(this);
    }

    @Override
    public void onShow(View view) {
        effects().onShow(this, view);
        // A native feed candidate also emits the item-level show effect.
        if (this instanceof MediationNativeFeedSession) {
            effects().onItemShow(this, view);
        }
        // The window and touch observation start only after the show effect has been dispatched.
        if (usesProviderFullscreenSurface()) {
            beginIoniaWindow();
            IoniaProviderTouchObserver.get().begin(this);
        }
    }

    @Override
    public void onClick(View view) {
        effects().onClick(this, view);
        markIoniaDeclaredClick(1);
        if (this instanceof MediationNativeFeedSession) {
            effects().onItemClick(this, view);
        }
    }

    @Override
    public void onCreativeClick(View view) {
        effects().onCreativeClick(this, view);
        markIoniaDeclaredClick(2);
        if (this instanceof MediationNativeFeedSession) {
            effects().onItemClick(this, view);
        }
    }

    @Override
    public void onInvalidShow(View invalidView, String invalidType, Object extra) {
        effects().onInvalidShow(this, invalidView, invalidType, extra);
    }

    /**
     * Ends the window immediately, which also cancels any delayed end that was scheduled.
     */
    @Override
    public void onClose() {
        dispatchCloseEffects();
        endIoniaWindow();
    }
}
