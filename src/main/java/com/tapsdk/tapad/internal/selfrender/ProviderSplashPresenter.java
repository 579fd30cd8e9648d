/*
 * Shows a provider splash in a host container by letting the core render it, and falls back to a
 * fixed Android splash when a step fails. show() runs present(), which adds the session's root,
 * registers it as an inline surface host and loads the core module. prepare() then runs on the
 * runtime queue to create the core instance and load the creative. Back on the main thread it asks
 * the core to present with a five-second countdown. Core and surface callbacks arrive through
 * onCallback, bindSplashSurface and accept and are forwarded to HostEvents, and dispose() tears
 * everything down.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.AndroidSplashFallback;
import com.tapsdk.tapad.internal.WasmCoreModuleLoader;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmAdInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;
import com.tapsdk.tapad.internal.runtime.plugin.stub.InlineAdSurfaceHost;
import com.tapsdk.tapad.internal.runtime.plugin.stub.SplashProviderHost;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Presents a native splash in the host's container through the core: the container root is
 * registered as an inline surface host, the core renders the splash there (media slot, skip and
 * countdown) and the provider binds into the core's media slot; skip and time over come from the
 * core's surface. When the core can't present, the fixed splash ({@link AndroidSplashFallback})
 * takes the root over.
 */
public final class ProviderSplashPresenter implements ProviderEventSink, SplashProviderHost, AdCallbackListener {
    /**
     * Countdown in milliseconds handed both to the core's present call and to onSplashBound (5000
     * = 5 s).
     */
    static final long COUNTDOWN_MS = 5000L;
    /**
     * The loaded module must export all three functions, or present() goes to the fixed splash.
     */
    private static final String FN_LOAD = "ad_load_normalized_splash_instance";
    private static final String FN_PRESENT = "ad_present_splash_instance";
    private static final String FN_RENDER = "ad_render_splash";
    private final ViewGroup container;
    private final ProviderSplashSession session;
    private final ProviderSplashSession.HostEvents events;
    private final ProviderSplashSession.LoadFacts facts;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String fallbackImageUrl;
    /**
     * disposeCore swaps in an empty reference before disposing, so a second call finds nothing to
     * dispose.
     */
    private WeakReference<WasmAdInstance> instanceRef = new WeakReference<>(null);
    private Activity activity;
    private FrameLayout root;
    /**
     * Stays -1 unless InlineAdSurfaceHost.register succeeds; a negative token sends present()
     * straight to the fallback.
     */
    private int hostToken = -1;
    private AndroidSplashFallback.Session fallback;
    private boolean started;
    /**
     * Set on the core's first onAdShow or when the fallback takes over; blocks a second onShow and
     * any later fallback.
     */
    private boolean shown;
    /**
     * Flipped once by dispose() under the lock; prepare reads it under the same lock from the
     * runtime queue.
     */
    private boolean disposed;

    private ProviderSplashPresenter(ViewGroup container, ProviderSplashSession session,
            ProviderSplashSession.HostEvents events, ProviderSplashSession.LoadFacts facts,
            String fallbackImageUrl) {
        this.container = container;
        this.fallbackImageUrl = fallbackImageUrl;
        this.session = session;
        this.events = events;
        this.facts = facts;
    }

    public static ProviderSplashPresenter show(ViewGroup container, ProviderSplashSession session,
            ProviderSplashSession.HostEvents events, ProviderSplashSession.LoadFacts facts,
            String fallbackImageUrl) {
        ProviderSplashPresenter presenter = new ProviderSplashPresenter(container, session, events, facts,
                fallbackImageUrl);
        presenter.present();
        return presenter;
    }

    /**
     * Unwraps ContextWrapper layers until an Activity appears; returns null when the chain ends at
     * a non-Activity context such as the application context.
     */
    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private void present() {
        activity = activityOf(container.getContext());
        // The root joins the container before the core is consulted, so the fallback has a view to
        // draw into even when the runtime isn't ready or registration fails.
        root = session.createSplashRoot(container.getContext());
        container.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        hostToken = InlineAdSurfaceHost.register(root, AdType.SplashAd);
        if (!runtime.isReady() || hostToken < 0) {
            showFixedFallback();
            return;
        }
        WasmCoreModuleLoader.load(runtime, new WasmCoreModuleLoader.Callback() {
            @Override
            public void onLoaded(WasmModule module) {
                for (String function : new String[]{FN_LOAD, FN_PRESENT, FN_RENDER}) {
                    if (!module.hasFunction(function)) {
                        showFixedFallback();
                        return;
                    }
                }
                // A false return means prepare was never queued, so the fixed splash is shown
                // instead.
                if (!runtime.runOnRuntimeQueue(() -> prepare(runtime, module))) {
                    showFixedFallback();
                }
            }

            @Override
            public void onError(Exception exception) {
                showFixedFallback();
            }
        });
    }

    /** Runs on the runtime queue: the core takes the creative, then presents into the registered root. */
    private void prepare(DirichletRuntime runtime, WasmModule module) {
        try {
            // The disposed check shares the lock with dispose(), so a dispose that ran while the
            // module loaded gets the fresh instance disposed rather than registered.
            WeakReference<WasmAdInstance> created = WasmAdInstance.create(module, this::onCallback);
            WasmAdInstance instance = created.get();
            synchronized (this) {
                if (instance == null || disposed) {
                    if (instance != null) {
                        instance.dispose();
                    }
                    showFixedFallback();
                    return;
                }
                instanceRef = created;
                runtime.registerAdSurface(instance.instanceId(), module, this, this, activity);
            }
            // Missing facts become empty ids; FN_LOAD must return exactly 1 for presentation to go
            // on.
            JSONObject meta = new JSONObject().put("request_id", facts == null ? "" : facts.requestId())
                    .put("track_id", facts == null ? "" : facts.trackId());
            if (module.callIntSync(FN_LOAD, instance.instanceId(), session.normalizedSplashCreative(),
                    meta.toString()) != 1) {
                showFixedFallback();
                return;
            }
            // Presenting moves to the main thread and rechecks disposed there, since dispose may
            // have run while the creative loaded.
            main.post(() -> {
                if (disposed) {
                    return;
                }
                reportStarted();
                // The async present result arrives as sync; zero or negative means the core could
                // not present, so the fixed splash replaces it.
                module.callInt(FN_PRESENT, sync -> {
                    if (sync <= 0) {
                        showFixedFallback();
                    }
                }, instance.instanceId(), hostToken, COUNTDOWN_MS);
            });
        } catch (Throwable failure) {
            showFixedFallback();
        }
    }

    private void reportStarted() {
        if (!started) {
            started = true;
            events.onPresentationStarted(activity);
        }
    }

    /** The core cannot present: the fixed splash with the creative's image stands in for it, once. */
    private void showFixedFallback() {
        // Calls from other threads are reposted, so the flag checks and all view work happen on
        // the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::showFixedFallback);
            return;
        }
        // Only the first request acts; it returns after dispose, after a show was already
        // reported, or once the fallback exists.
        if (disposed || shown || fallback != null) {
            return;
        }
        // When the surface host hands back a frame for the fallback, that frame replaces root;
        // otherwise the presenter's own root is reused.
        FrameLayout taken = InlineAdSurfaceHost.takeOverForFallback(hostToken);
        if (taken != null) {
            root = taken;
        }
        // Core instance and provider are released and the root emptied before the fixed splash
        // draws, so none of their views stay underneath.
        disposeCore();
        session.releaseSplashProvider();
        root.removeAllViews();
        shown = true;
        reportStarted();
        fallback = AndroidSplashFallback.show(root, fallbackImageUrl, new AndroidSplashFallback.Listener() {
            @Override
            public void onShow(long durationMs) {
                events.onShow(root);
            }

            @Override
            public void onValidShow() {
            }

            @Override
            public void onFinished(boolean skipped) {
                // A finished fixed splash reports skip or time-over just as the core's surface
                // events do.
                if (skipped) {
                    events.onSplashSkipped();
                } else {
                    events.onSplashTimeOver();
                }
            }
        });
    }

    /**
     * Called by the core surface once it has a media slot: the session binds its views there with
     * this presenter as event sink, then events get the media view and countdown.
     */
    @Override
    public void bindSplashSurface(Context context, FrameLayout surfaceRoot, View media,
            ProviderInteractionViews interactionViews, ProviderAttributionSlots attributionSlots) {
        session.bindSplash(activity, surfaceRoot, media, interactionViews, attributionSlots, this);
        events.onSplashBound(media, COUNTDOWN_MS);
    }

    @Override
    public boolean updateSplashInteractionViews(ProviderInteractionViews views) {
        // After dispose this returns false without reaching the session; otherwise the grouped
        // views are split into the three lists the session takes.
        return !disposed && session.updateSplashInteractionViews(views.getClickViews(), views.getCreativeViews(),
                views.getDirectDownloadViews());
    }

    @Override
    public void onSplashSurfaceBindFailed(String reason) {
        showFixedFallback();
    }

    @Override
    public void onSplashCoreUnavailable() {
        showFixedFallback();
    }

    /** The core's instance and surface callbacks. */
    @Override
    public void onCallback(String event, String payloadJson) {
        // While the fallback shows, core events are dropped so nothing is reported twice.
        if (disposed || fallback != null) {
            return;
        }
        switch (event) {
            case "onAdShow" -> {
                if (!shown) {
                    shown = true;
                    events.onShow(root);
                }
            }
            case "onAdClick" -> events.onClick(root);
            case "onAdSkip" -> events.onSplashSkipped();
            case "onAdTimeOver" -> events.onSplashTimeOver();
            // A core error hands over to the fallback, which itself does nothing if a show was
            // already reported.
            case "onError" -> showFixedFallback();
            default -> {
            }
        }
    }

    @Override
    public void accept(ProviderEvent event) {
        if (disposed || event == null) {
            return;
        }
        // Kind 4 is forwarded as a click with its source view and kind 2 as a render failure with
        // code and message; other kinds are dropped.
        if (event.kind == 4) {
            events.onClick(event.sourceView);
        } else if (event.kind == 2) {
            events.onRenderFailure(root, event.code, event.message);
        }
    }

    private void disposeCore() {
        WasmAdInstance instance = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (instance != null) {
            instance.dispose();
        }
    }

    /**
     * Only the first call tears down. With a fallback showing, only the fallback is released,
     * since showFixedFallback already released the core and provider. Otherwise the surface token,
     * core instance and provider go. The root is then detached from whatever parent holds it.
     */
    public void dispose() {
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
        }
        if (fallback != null) {
            fallback.release();
            fallback = null;
        } else {
            InlineAdSurfaceHost.release(hostToken);
            disposeCore();
            session.releaseSplashProvider();
        }
        if (root != null && root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
    }
}
