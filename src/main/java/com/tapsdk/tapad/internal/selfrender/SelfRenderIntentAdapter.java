/*
 * Tracks whether a tap handed to an ad provider really takes the user away from the host screen
 * and back, and reports each step to a ProviderEventSink. A click request, motion request or
 * observed provider callback arms an interaction with an id and a 5-second expiry. A pause of the
 * bound Activity or a loss of window focus moves it to AWAY, and a resume or regained focus clears
 * it and reports the return. Lifecycle callbacks on the Activity's Application and one focus
 * listener on a single observed decor view drive these steps. A video pause request can show a
 * tiny transparent dialog whose window is observed instead, and most public entry points re-post
 * themselves so that state is only touched on the main thread.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.tapsdk.tapad.FallbackReasonFormatter;
import com.tapsdk.tapad.internal.runtime.plugin.SurfaceWindowFocus;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Adapts provider click intent requests to an interaction lifecycle.
 *
 * <p>An interaction is armed when a provider click is requested or observed, marked away when
 * the bound Activity pauses or the observed window loses focus, and reported as returned when
 * the Activity resumes or the window regains focus.</p>
 */
final class SelfRenderIntentAdapter implements Application.ActivityLifecycleCallbacks {
    /**
     * IDLE has no active interaction and the id is 0; ARMED waits for the host to lose the
     * foreground; AWAY waits for it to come back.
     */
    public enum InteractionState {
        IDLE,
        ARMED,
        AWAY
    }

    /** Performs a provider motion click; returns false when it could not be performed. */
    public interface MotionAction {
        boolean perform();
    }

    private static final String TAG = "SelfRenderIntentAdapter";
    /**
     * How long an armed interaction may wait for a pause or focus loss before
     * expireUnopenedInteraction clears it and reports it as not started.
     */
    private static final long INTERACTION_ARM_TIMEOUT_MS = 5_000L;
    private static final int PAUSE_PROBE_SIZE_PX = 2;
    /**
     * Only ids allocated by onProviderClickObserved come from this range; ids passed in by callers
     * are used as given.
     */
    private static final int PROVIDER_CALLBACK_INTERACTION_ID_MIN = 1_000_000_000;
    private static final int PROVIDER_CALLBACK_INTERACTION_ID_MAX = 2_000_000_000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ProviderEventSink eventSink;
    private final boolean rewardFormat;
    private SurfaceWindowFocus surfaceWindowFocus;
    private WeakReference<Activity> rewardActivity = new WeakReference<>(null);
    private WeakReference<View> interactionFocusView = new WeakReference<>(null);
    private Application registeredApplication;
    private Dialog pauseProbeWindow;
    private InteractionState interactionState = InteractionState.IDLE;
    /**
     * The counter is advanced before use, so the first allocated id is MIN + 1.
     */
    private int nextProviderCallbackInteractionId = PROVIDER_CALLBACK_INTERACTION_ID_MIN;
    /**
     * 0 means no interaction; only positive ids are ever armed here.
     */
    private int activeInteractionId;
    /**
     * Set while the bound Activity is paused; in non-reward formats no probe window is shown while
     * it is set.
     */
    private boolean hostPaused;
    private boolean mediaPauseRequested;
    /**
     * Set from reportPauseSuccess; when false a pause is still remembered but no probe window is
     * shown.
     */
    private boolean pauseProbeAllowed = true;
    private boolean released;

    /**
     * Kept as one instance so the same listener object can later be removed from whichever view
     * tree it was added to.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener interactionFocusListener =
            this::onInteractionWindowFocusChanged;

    public SelfRenderIntentAdapter(ProviderEventSink eventSink) {
        // The one-argument constructor treats the ad as a reward format.
        this(eventSink, true);
    }

    public SelfRenderIntentAdapter(ProviderEventSink eventSink, boolean rewardFormat) {
        this.eventSink = eventSink;
        this.rewardFormat = rewardFormat;
    }

    public void bind(Activity activity) {
        bind(activity, null);
    }

    public void bind(Activity activity, View touchSurface) {
        // Calls from other threads are re-posted, so binding always runs on the main thread; after
        // release or with a finishing or destroyed Activity it does nothing.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> bind(activity, touchSurface));
            return;
        }
        if (released || !isUsable(activity)) {
            return;
        }
        Activity previous = rewardActivity.get();
        SurfaceWindowFocus nextSurfaceWindowFocus = rewardFormat
                ? null : SurfaceWindowFocus.find(touchSurface);
        // A probe window belongs to the old Activity or surface, so it is dismissed before the new
        // binding is stored.
        if (previous != activity || surfaceWindowFocus != nextSurfaceWindowFocus) {
            dismissPauseProbeWindowOnMain();
        }
        rewardActivity = new WeakReference<>(activity);
        registerLifecycleCallbacks(activity.getApplication());
        // hostPaused is reset only for a different Activity, so re-binding the same paused
        // Activity keeps its state.
        if (previous != activity) {
            hostPaused = false;
        }
        surfaceWindowFocus = nextSurfaceWindowFocus;
        // Reward formats always observe the Activity's decor view; other formats observe the
        // probe's decor while a probe is showing.
        View hostView = rewardFormat || pauseProbeWindow == null || !pauseProbeWindow.isShowing()
                ? activity.getWindow().getDecorView()
                : pauseProbeWindow.getWindow().getDecorView();
        observeInteractionFocus(hostView);
        // A pause requested earlier, or one whose probe was just dismissed by a rebind, gets a new
        // probe here.
        if (mediaPauseRequested) {
            showPauseProbeWindowOnMain();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Callbacks arrive for every Activity in the Application; only the bound one affects the
        // interaction.
        if (released || !isBoundActivity(activity)) {
            return;
        }
        hostPaused = false;
        completeInteractionReturn("activity");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (released || !isBoundActivity(activity)) {
            return;
        }
        hostPaused = true;
        markInteractionAway("activity");
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Unbinds, drops any active interaction (passing the active id always clears it) and
        // returns focus observation to nothing.
        if (!isBoundActivity(activity)) {
            return;
        }
        rewardActivity = new WeakReference<>(null);
        clearInteraction(activeInteractionId);
        stopObservingInteractionFocus();
        dismissPauseProbeWindowOnMain();
    }

    public void onProviderClickRequest(
            int interactionId,
            int sourceKind,
            View pluginOwnedClickable,
            List<View> reportingTraversal) {
        // Re-posted calls keep their arguments, so a click requested off the main thread is
        // performed later with the same views.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> onProviderClickRequest(
                    interactionId,
                    sourceKind,
                    pluginOwnedClickable,
                    reportingTraversal));
            return;
        }
        if (released) {
            return;
        }
        if (!isUsable(rewardActivity.get())) {
            emitClickRequestFailed(
                    interactionId,
                    sourceKind,
                    "Reward provider action surface is unavailable");
            return;
        }
        // Arming happens before the click is performed so that a pause or focus loss caused by the
        // click finds the state ARMED; a non-positive id still performs the click but tracks
        // nothing.
        if (interactionId > 0) {
            armInteraction(interactionId, "core_intent");
        }
        if (!ProviderMotionAction.performRewardIntent(
                sourceKind,
                pluginOwnedClickable,
                reportingTraversal)) {
            // A failed click disarms its own interaction only; clearInteraction ignores it if
            // another id is now active.
            if (interactionId > 0) {
                clearInteraction(interactionId);
            }
            emitClickRequestFailed(
                    interactionId,
                    sourceKind,
                    "Reward provider click bridge is unavailable");
            return;
        }
        // The success event is sent only for a positive id and only after the click was performed.
        if (interactionId > 0 && eventSink != null) {
            eventSink.accept(ProviderEvent.simple(
                    25,
                    interactionId));
        }
    }

    public void onProviderMotionRequest(int interactionId, int sourceKind, MotionAction action) {
        // Wraps the action so that a false return disarms the interaction and reports a failure
        // with the caller's sourceKind; the wrapper runs after arming in the other overload.
        onProviderMotionRequest(interactionId, () -> {
            if (!action.perform()) {
                if (interactionId > 0) {
                    clearInteraction(interactionId);
                }
                emitClickRequestFailed(
                        interactionId,
                        sourceKind,
                        "Provider motion click bridge is unavailable");
            }
        });
    }

    public void onProviderMotionRequest(int interactionId, Runnable requestAction) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> onProviderMotionRequest(interactionId, requestAction));
            return;
        }
        if (released) {
            return;
        }
        // Without a usable Activity nothing is armed and requestAction never runs.
        if (!isUsable(rewardActivity.get())) {
            emitClickRequestFailed(
                    interactionId,
                    2,
                    "Provider action surface is unavailable");
            return;
        }
        if (interactionId > 0) {
            armInteraction(interactionId, "core_motion");
        }
        requestAction.run();
    }

    public void onProviderVideoPauseRequest() {
        onProviderVideoPauseRequest(true);
    }

    public void onProviderVideoPauseRequest(boolean reportPauseSuccess) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> onProviderVideoPauseRequest(reportPauseSuccess));
            return;
        }
        if (released) {
            return;
        }
        // The request is remembered even if no probe can be shown now, so bind or a regained focus
        // can show it later.
        mediaPauseRequested = true;
        pauseProbeAllowed = reportPauseSuccess;
        showPauseProbeWindowOnMain();
    }

    public void onProviderVideoResumeRequest() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::onProviderVideoResumeRequest);
            return;
        }
        // Clearing the request first keeps later binds and focus changes from reopening the probe.
        mediaPauseRequested = false;
        dismissPauseProbeWindowOnMain();
    }

    /**
     * Converts a coordinate-free provider callback to an interaction only while the bound
     * Activity is usable. For reward formats only complete template-click actions count.
     */
    public int onProviderClickObserved(int actionId) {
        // Returns 0 for off-thread calls instead of re-posting, because the id must be returned to
        // the caller; non-reward formats accept any positive actionId.
        if (Looper.myLooper() != Looper.getMainLooper()
                || released
                || (rewardFormat
                ? !ProviderClickCallbacks.isCompleteTemplateAction(actionId)
                : actionId <= 0)
                || !isUsable(rewardActivity.get())) {
            return 0;
        }
        // An interaction already armed by a click or motion request takes the callback, and its id
        // is returned instead of a new one.
        if (interactionState == InteractionState.ARMED && activeInteractionId > 0) {
            return activeInteractionId;
        }
        // Callback-allocated ids wrap around within their own range.
        nextProviderCallbackInteractionId =
                nextProviderCallbackInteractionId >= PROVIDER_CALLBACK_INTERACTION_ID_MAX
                        ? PROVIDER_CALLBACK_INTERACTION_ID_MIN
                        : nextProviderCallbackInteractionId + 1;
        // For example, with the counter at 2,000,000,000 the next id is 1,000,000,000, and from
        // 1,000,000,000 it is 1,000,000,001.
        armInteraction(nextProviderCallbackInteractionId, FallbackReasonFormatter.format(
                "provider_callback:",
                actionId));
        return nextProviderCallbackInteractionId;
    }

    public void release() {
        // Repeated calls do nothing after the first; released is set before dismissal so that
        // dismissPauseProbeWindowOnMain does not start observing the Activity again.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::release);
            return;
        }
        if (released) {
            return;
        }
        released = true;
        mediaPauseRequested = false;
        // Pending expiry callbacks still run later but find activeInteractionId at 0 and return.
        clearInteraction(activeInteractionId);
        stopObservingInteractionFocus();
        dismissPauseProbeWindowOnMain();
        surfaceWindowFocus = null;
        rewardActivity = new WeakReference<>(null);
        if (registeredApplication != null) {
            registeredApplication.unregisterActivityLifecycleCallbacks(this);
            registeredApplication = null;
        }
    }

    private boolean isBoundActivity(Activity activity) {
        return activity != null && activity == rewardActivity.get();
    }

    private void showPauseProbeWindowOnMain() {
        // Shows at most one probe, only while a pause is requested and allowed and the bound
        // Activity is usable.
        if (released || !mediaPauseRequested || !pauseProbeAllowed ||
                pauseProbeWindow != null && pauseProbeWindow.isShowing()) {
            return;
        }
        Activity activity = rewardActivity.get();
        if (!isUsable(activity)) {
            return;
        }
        if (!rewardFormat) {
            // Non-reward formats also need the host resumed and the touch surface's window focused
            // before a probe is shown.
            if (hostPaused || surfaceWindowFocus == null || !surfaceWindowFocus.hasFocus()) {
                return;
            }
        }
        View transparent = new View(activity);
        transparent.setBackgroundColor(Color.TRANSPARENT);
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(transparent, new ViewGroup.LayoutParams(
                PAUSE_PROBE_SIZE_PX,
                PAUSE_PROBE_SIZE_PX));
        Window window = dialog.getWindow();
        // Without a window the dialog is never shown and no field has been changed, so there is
        // nothing to undo.
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.getDecorView().setPadding(0, 0, 0, 0);
        // No dimming; touches outside the small probe window go to the windows behind it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setWindowAnimations(0);
        // Captured so the dismiss listener unregisters the decor from the same SurfaceWindowFocus
        // even after the field changes.
        final SurfaceWindowFocus windowFocus = surfaceWindowFocus;
        View decor = window.getDecorView();
        if (windowFocus != null) {
            windowFocus.addWindow(decor);
        }
        dialog.setOnDismissListener(ignored -> {
            if (windowFocus != null) {
                windowFocus.removeWindow(decor);
            }
            // The field is cleared only if it still holds this dialog, so dismissing an old probe
            // cannot drop a newer one.
            if (pauseProbeWindow == dialog) {
                pauseProbeWindow = null;
            }
        });
        try {
            // Stored before show so the dismiss listener can match it; a BadTokenException from
            // show undoes the registration and clears the field.
            pauseProbeWindow = dialog;
            dialog.show();
            // Size and position are applied after show, keeping the window at 2 by 2 pixels with
            // no dim.
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = PAUSE_PROBE_SIZE_PX;
            params.height = PAUSE_PROBE_SIZE_PX;
            params.alpha = 1.0f;
            // Anchored at the bottom center of the screen.
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params.x = 0;
            params.y = 0;
            params.dimAmount = 0f;
            window.setAttributes(params);
            // Focus changes are now read from the probe's window; dismissal switches observation
            // back to the Activity.
            observeInteractionFocus(window.getDecorView());
        } catch (WindowManager.BadTokenException ignored) {
            if (windowFocus != null) {
                windowFocus.removeWindow(decor);
            }
            pauseProbeWindow = null;
        }
    }

    private void dismissPauseProbeWindowOnMain() {
        // The field is cleared before dismiss, so the dismiss listener's identity check finds it
        // already null.
        Dialog dialog = pauseProbeWindow;
        pauseProbeWindow = null;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ignored) {
            }
            // Focus observation returns to the Activity's decor only when a probe was actually
            // showing and the adapter is not released.
            Activity activity = rewardActivity.get();
            if (!released && isUsable(activity)) {
                observeInteractionFocus(activity.getWindow().getDecorView());
            }
        }
    }

    private void armInteraction(int interactionId, String reasonPrefix) {
        // Each arm posts its own expiry; an older pending expiry becomes a no-op once its id is no
        // longer active.
        activeInteractionId = interactionId;
        interactionState = InteractionState.ARMED;
        mainHandler.postDelayed(
                () -> expireUnopenedInteraction(interactionId),
                INTERACTION_ARM_TIMEOUT_MS);
    }

    private static boolean isUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void emitClickRequestFailed(int interactionId, int requestKind, String reason) {
        if (eventSink == null || released) {
            return;
        }
        eventSink.accept(ProviderEvent.clickRequestFailed(
                interactionId,
                requestKind,
                reason));
    }

    private void expireUnopenedInteraction(int interactionId) {
        // Only an interaction still ARMED under the same id expires; one that went AWAY or was
        // replaced is left alone.
        if (activeInteractionId != interactionId ||
                interactionState != InteractionState.ARMED) {
            return;
        }
        clearInteraction(interactionId);
        if (eventSink != null && !released) {
            eventSink.accept(ProviderEvent.interactionNotStarted(interactionId));
        }
    }

    private void markInteractionAway(String source) {
        int interactionId;
        // Only an ARMED positive id goes AWAY, so a second pause or focus loss while AWAY sends
        // nothing.
        if (interactionState != InteractionState.ARMED ||
                (interactionId = activeInteractionId) <= 0) {
            return;
        }
        interactionState = InteractionState.AWAY;
        // Only non-reward formats report the away event.
        if (!rewardFormat && eventSink != null) {
            eventSink.accept(ProviderEvent.simple(
                    28,
                    interactionId));
        }
    }

    private void completeInteractionReturn(String source) {
        // A resume or focus gain without an earlier pause or focus loss is ignored.
        if (interactionState != InteractionState.AWAY) {
            return;
        }
        int interactionId = activeInteractionId;
        clearInteraction(interactionId);
        if (eventSink != null && interactionId > 0) {
            eventSink.accept(ProviderEvent.interactionReturned(
                    interactionId));
        }
    }

    private void clearInteraction(int interactionId) {
        // An id of 0 or less clears whatever is active; a positive id clears only if it is
        // current, so with 1,000,000,005 active, clearInteraction(7) returns without change.
        if (interactionId > 0 && activeInteractionId != interactionId) {
            return;
        }
        interactionState = InteractionState.IDLE;
        activeInteractionId = 0;
    }

    private void observeInteractionFocus(View focusedView) {
        // One view is observed at a time; passing the view already observed is a no-op.
        if (focusedView == null || interactionFocusView.get() == focusedView) {
            return;
        }
        stopObservingInteractionFocus();
        ViewTreeObserver observer = focusedView.getViewTreeObserver();
        // If the tree observer is no longer alive, no view is recorded, because
        // stopObservingInteractionFocus has already cleared the reference.
        if (observer.isAlive()) {
            observer.addOnWindowFocusChangeListener(interactionFocusListener);
            interactionFocusView = new WeakReference<>(focusedView);
        }
    }

    private void stopObservingInteractionFocus() {
        View focusedView = interactionFocusView.get();
        interactionFocusView = new WeakReference<>(null);
        // A view that has been garbage collected needs no listener removal.
        if (focusedView == null) {
            return;
        }
        ViewTreeObserver observer = focusedView.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeOnWindowFocusChangeListener(interactionFocusListener);
        }
    }

    public void onInteractionWindowFocusChanged(boolean hasFocus) {
        // Both lifecycle and focus events feed the same transitions, so whichever arrives first
        // moves the state and the other finds nothing to do.
        if (released) {
            return;
        }
        if (!hasFocus) {
            markInteractionAway("window");
            return;
        }
        completeInteractionReturn("window");
        // The probe is shown on a later main-thread pass; showPauseProbeWindowOnMain re-checks
        // focus, pause state and any existing probe itself.
        if (!rewardFormat && mediaPauseRequested) {
            mainHandler.post(this::showPauseProbeWindowOnMain);
        }
    }

    private void registerLifecycleCallbacks(Application application) {
        // A rebind within the same Application does not register twice; a different Application
        // takes over the callbacks.
        if (registeredApplication == application) {
            return;
        }
        if (registeredApplication != null) {
            registeredApplication.unregisterActivityLifecycleCallbacks(this);
        }
        registeredApplication = application;
        application.registerActivityLifecycleCallbacks(this);
    }
}
