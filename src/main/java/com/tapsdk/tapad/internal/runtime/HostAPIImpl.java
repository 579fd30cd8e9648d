/*
 * Keeps two id-keyed tables: ad registrations made from Java before the core opens surfaces for
 * them, and attached video views. Each table has its own lock, and loops work on a copy so release
 * work runs outside the lock. Surface sessions live in the shared registry; this class creates
 * them on upcalls and tears down their dialogs and videos when a surface is destroyed. HTTP
 * responses reach the runtime through the callback installed in the constructor and removed in
 * release.
 */
package com.tapsdk.tapad.internal.runtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;

import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.runtime.file.WasmPrivateFileApi;
import com.tapsdk.tapad.internal.runtime.install.AndroidInstallHost;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.DefaultViewRenderer;
import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;
import com.tapsdk.tapad.internal.runtime.plugin.stub.InlineAdSurfaceHost;
import com.tapsdk.tapad.internal.runtime.plugin.stub.LandscapeActivity;
import com.tapsdk.tapad.internal.runtime.plugin.stub.LandscapeTranslucentActivity;
import com.tapsdk.tapad.internal.runtime.plugin.stub.PortraitActivity;
import com.tapsdk.tapad.internal.runtime.plugin.stub.PortraitTranslucentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The host API handed to the native runtime. The core calls its public methods (JNI upcalls) to
 * open surfaces, build their views, report callbacks, and use the platform: HTTP, assets, private
 * files, installs and video surfaces. Calls may come from any thread; view work runs on the main
 * thread.
 */
public final class HostAPIImpl {
    private final Context mContext;
    private final SurfaceSessionRegistry mSessions;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    /**
     * Instance id to registration; the surface-opening upcalls fail for an instance that has no
     * entry here.
     */
    private final SparseArray<AdRegistration> mAds = new SparseArray<>();
    /**
     * Keyed by video id alone, so a second attach with the same vid replaces the entry.
     */
    private final SparseArray<Video> mVideos = new SparseArray<>();
    private final AssetTransferExecutor mAssets;
    private final AndroidInstallHost mInstalls;

    public HostAPIImpl(Context appCtx, SurfaceSessionRegistry registry) {
        mContext = appCtx;
        mSessions = registry;
        mAssets = new AssetTransferExecutor(appCtx, bytes -> DirichletRuntime.getInstance().submitAssetFact(bytes));
        mInstalls = new AndroidInstallHost(appCtx, mMain);
        // A nonzero errorKind is forwarded as a negative status, e.g. errorKind 3 becomes status
        // -3; with errorKind 0 the HTTP status passes unchanged.
        HttpClient.getInstance().setCallback((id, errorKind, status, location, body) ->
                DirichletRuntime.getInstance().dispatchHttpResponse(
                        id, errorKind == 0 ? status : -errorKind, errorKind, location, body));
    }

    // ---- called from Java ----

    public void registerAdSurface(int id, WasmModule module, Object adImpl, AdCallbackListener listener,
                                  Activity host) {
        synchronized (mAds) {
            AdRegistration previous = mAds.get(id);
            // A new registration without a host keeps the previous registration's activity if it
            // is still alive, so the screen can still be started from it.
            Activity activity = host != null ? host : previous != null ? previous.host.get() : null;
            mAds.put(id, new AdRegistration(module, adImpl, listener, activity));
        }
    }

    public void unregisterAdSurface(int id) {
        synchronized (mAds) {
            mAds.remove(id);
        }
    }

    public void destroySurfacesForInstance(int instanceId) {
        mSessions.finishSurfacesForInstance(instanceId);
    }

    /**
     * Dialogs and videos are released only for a surface the registry actually held, matched
     * against that session's renderer.
     */
    public void surfaceDestroy(int sid) {
        SurfaceSession session = mSessions.destroySurface(sid, true);
        if (session != null) {
            releaseOverlaysForSurface(sid, session.renderer());
            releaseVideosForSurface(sid, session.renderer());
        }
    }

    /**
     * Dismisses the internal web view dialogs that the surface opened.
     */
    public void releaseOverlaysForSurface(int sid, ViewRenderer renderer) {
        // Only the default renderer drawing into an activity can have opened such dialogs; other
        // renderers or contexts return at once.
        if (!(renderer instanceof DefaultViewRenderer)) return;
        Context context = ((DefaultViewRenderer) renderer).getContext();
        if (!(context instanceof Activity)) return;
        Activity activity = (Activity) context;
        onMain(() -> {
            try {
                for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
                    String tag = f.getTag();
                    // The trailing underscore keeps surface 1 from matching the tags of surface
                    // 12.
                    if (tag != null && tag.startsWith("dirichlet_internal_webview_" + sid + "_")
                            && f instanceof android.app.DialogFragment) {
                        ((android.app.DialogFragment) f).dismissAllowingStateLoss();
                    }
                }
            } catch (RuntimeException ignored) {
            }
        });
    }

    public void releaseVideosForSurface(int sid, ViewRenderer renderer) {
        // A null renderer releases every video of the surface; otherwise videos the same sid
        // attached through another renderer are kept.
        for (Video video : videos()) {
            if (video.sid == sid && (renderer == null || video.renderer == renderer)) releaseVideo(video);
        }
    }

    /**
     * Iterates a copy, so videos attached or released meanwhile do not disturb the loop.
     */
    public void pauseAllVideos() {
        for (Video video : videos()) DirichletRuntime.getInstance().triggerPause(video.sid, video.vid);
    }

    public void resumeAllVideos() {
        for (Video video : videos()) DirichletRuntime.getInstance().triggerResume(video.sid, video.vid);
    }

    public void assetRuntimeShutdown() {
        mAssets.release();
    }

    public void release() {
        // The response callback is cleared before pending requests are cancelled; registrations
        // are dropped last.
        HttpClient.getInstance().setCallback(null);
        HttpClient.getInstance().cancelAll();
        mInstalls.release();
        for (Video video : videos()) releaseVideo(video);
        synchronized (mAds) {
            mAds.clear();
        }
    }

    // ---- upcalls from the core ----

    /**
     * Opens the fullscreen ad screen for a registered instance. The surface kind picks the
     * orientation; translucent picks the translucent screens. Returns the surface id or -1.
     */
    public int openSurface(int instanceId, int surfaceId, String wasmFunction, String surfaceKind,
                           boolean translucent) {
        // The registration is read under the lock and used outside it; -1 means the instance was
        // never registered or was unregistered.
        AdRegistration ad;
        synchronized (mAds) {
            ad = mAds.get(instanceId);
        }
        if (ad == null) return -1;
        // Only the interstitial function name selects the interstitial defaults and ad type; any
        // other name opens a rewarded fullscreen surface.
        BaseAdActivity.AdActivityConfig config = "ad_render_interstitial".equals(wasmFunction)
                ? BaseAdActivity.AdActivityConfig.interstitialDefault()
                : BaseAdActivity.AdActivityConfig.fullscreenDefault();
        config.surfaceKind = surfaceKind;
        config.adType = "ad_render_interstitial".equals(wasmFunction) ? AdType.InterstitialAd : AdType.RewardedAd;
        // A negative result means the registry made no session, so no screen is started.
        if (mSessions.createSurface(surfaceId, instanceId, ad.module, ad.adImpl, wasmFunction, config,
                ad.listener) < 0) {
            return -1;
        }
        // Matching is case-insensitive with a fixed locale, e.g. "reward_landscape" picks a
        // landscape screen; a null kind means portrait.
        boolean landscape = surfaceKind != null && surfaceKind.toUpperCase(java.util.Locale.US).contains("LANDSCAPE");
        Class<?> screen = landscape
                ? (translucent ? LandscapeTranslucentActivity.class : LandscapeActivity.class)
                : (translucent ? PortraitTranslucentActivity.class : PortraitActivity.class);
        Activity host = ad.host.get();
        // The registering activity starts the screen while it is alive and not finishing;
        // otherwise the application context does, which Android requires to use a new task.
        Context starter = host != null && !host.isFinishing() ? host : mContext;
        Intent intent = new Intent(starter, screen)
                .putExtra(BaseAdActivity.EXTRA_SURFACE_ID, surfaceId)
                .putExtra(BaseAdActivity.EXTRA_INSTANCE_ID, instanceId);
        if (!(starter instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The surface id is returned before the screen starts, since the start is posted to the
        // main thread when called elsewhere.
        onMain(() -> starter.startActivity(intent));
        return surfaceId;
    }

    /**
     * Binds a surface of a registered instance to the caller container registered under the token.
     */
    public boolean attachInlineSurface(int instanceId, int surfaceId, String wasmFunction, int hostToken) {
        AdRegistration ad;
        synchronized (mAds) {
            ad = mAds.get(instanceId);
        }
        // True means the session was created; the attach to the caller's container happens later
        // on the main thread, and if it fails that session is destroyed there.
        if (ad == null || mSessions.createSurface(surfaceId, instanceId, ad.module, ad.adImpl, wasmFunction,
                null, ad.listener) < 0) {
            return false;
        }
        onMain(() -> {
            if (!InlineAdSurfaceHost.attach(surfaceId, hostToken)) mSessions.destroySurface(surfaceId, false);
        });
        return true;
    }

    public void surfaceCallback(int sid, String event, String json) {
        onMain(() -> mSessions.dispatchSurfaceCallback(sid, event, json));
    }

    public void instanceCallback(int instanceId, String event, String json) {
        DirichletRuntime.NativeCallback callback = DirichletRuntime.getInstance().getCallbackForInstance(instanceId);
        // The callback is looked up on the calling thread and run on the main thread; an instance
        // with no callback drops the event.
        if (callback != null) onMain(() -> callback.onCallback(event, json));
    }

    public void setFallbackDisplaySpec(int sid, byte[] spec) {
        SurfaceSession session = mSessions.get(sid);
        // The spec is copied, so later writes to the caller's array leave the stored one
        // unchanged; null clears it.
        if (session != null) session.fallbackDisplaySpec = spec == null ? null : spec.clone();
    }

    public void viewCreate(int sid, int viewId, int parentId, String type, String debugKey) {
        onRenderer(sid, r -> r.createView(viewId, parentId, type, debugKey));
    }

    public void viewSetStyle(int sid, int viewId, String key, String value) {
        onRenderer(sid, r -> r.setStyle(viewId, key, value));
    }

    public void viewSetProps(int sid, int viewId, String propsJson) {
        onRenderer(sid, r -> r.setProps(viewId, propsJson));
    }

    public void viewSetActionSlot(int sid, int viewId, int kind) {
        // The surface id goes to the renderer too, unlike the other view commands.
        onRenderer(sid, r -> r.setActionSlot(sid, viewId, kind));
    }

    /**
     * Puts a video surface into the view viewId of the surface; its surface events go back to the
     * core as interaction events 1 (ready), 2 (lost) and 3 (first frame) of video vid.
     */
    public void videoAttach(int sid, int viewId, int vid, boolean useTextureView) {
        // Does nothing when the surface is not drawn by the default renderer or viewId is not a
        // view group.
        onRenderer(sid, r -> {
            if (!(r instanceof DefaultViewRenderer)) return;
            View parent = ((DefaultViewRenderer) r).findViewById(viewId);
            if (!(parent instanceof android.view.ViewGroup)) return;
            VideoHostView view = new VideoHostView(parent.getContext(), useTextureView);
            view.setSurfaceListener(new VideoEvents(sid, vid));
            ((android.view.ViewGroup) parent).addView(view);
            // The video is recorded only after its view is added, so release always finds a view
            // to remove.
            synchronized (mVideos) {
                mVideos.put(vid, new Video(sid, vid, r, view));
            }
        });
    }

    public void httpRequest(int reqId, int method, String url, String headersJson, byte[] body) {
        HttpClient.getInstance().request(reqId, method, url, headersJson, body);
    }

    public void assetExecute(byte[] action) {
        mAssets.execute(action);
    }

    public int privateFile(int command, String requestJson) {
        // The application context is used for file access, not any surface's activity.
        return WasmPrivateFileApi.call(mContext, command, requestJson, 0);
    }

    public int install(int operation, int handle, String requestJson, String permissionJson) {
        return mInstalls.execute(operation, handle, requestJson, permissionJson);
    }

    // ---- helpers ----

    private void onRenderer(int sid, RendererTask task) {
        // The session is resolved when the task runs, so commands for a surface destroyed in the
        // meantime are dropped.
        onMain(() -> {
            SurfaceSession session = mSessions.get(sid);
            ViewRenderer renderer = session == null ? null : session.renderer();
            if (renderer != null) task.run(renderer);
        });
    }

    private void onMain(Runnable runnable) {
        // On the main thread the task runs before returning; from other threads it is posted and
        // runs later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else mMain.post(runnable);
    }

    private List<Video> videos() {
        synchronized (mVideos) {
            List<Video> list = new ArrayList<>(mVideos.size());
            for (int i = 0; i < mVideos.size(); i++) list.add(mVideos.valueAt(i));
            return list;
        }
    }

    private void releaseVideo(Video video) {
        synchronized (mVideos) {
            // The entry leaves the table at once, while the view teardown and detach happen on the
            // main thread.
            mVideos.remove(video.vid);
        }
        onMain(() -> {
            video.view.release();
            if (video.view.getParent() instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) video.view.getParent()).removeView(video.view);
            }
        });
    }

    private interface RendererTask {
        void run(ViewRenderer renderer);
    }

    /**
     * The host activity is held weakly so a registration does not keep it alive; module, ad object
     * and listener stay until unregistered or released.
     */
    private static final class AdRegistration {
        final WasmModule module;
        final Object adImpl;
        final AdCallbackListener listener;
        final WeakReference<Activity> host;

        AdRegistration(WasmModule module, Object adImpl, AdCallbackListener listener, Activity host) {
            this.module = module;
            this.adImpl = adImpl;
            this.listener = listener;
            this.host = new WeakReference<>(host);
        }
    }

    private static final class Video {
        final int sid;
        final int vid;
        final ViewRenderer renderer;
        final VideoHostView view;

        Video(int sid, int vid, ViewRenderer renderer, VideoHostView view) {
            this.sid = sid;
            this.vid = vid;
            this.renderer = renderer;
            this.view = view;
        }
    }

    /**
     * Maps the view's surface events to core interaction codes of one video; the generation
     * numbers are not forwarded.
     */
    private static final class VideoEvents implements VideoHostView.SurfaceListener {
        private final int sid;
        private final int vid;

        VideoEvents(int sid, int vid) {
            this.sid = sid;
            this.vid = vid;
        }

        private void send(int event) {
            DirichletRuntime.getInstance().triggerInteractionEvent(sid, event, vid);
        }

        /**
         * Attach, detach and visibility notices send nothing to the core.
         */
        @Override
        public void onHostAttached(int generation) {
        }

        @Override
        public void onHostDetached(int generation) {
        }

        @Override
        public void onHostVisible(int generation) {
        }

        @Override
        public void onSurfaceHolderReady(int generation, android.view.SurfaceHolder holder) {
            send(1);
        }

        @Override
        public void onSurfaceReady(int generation, android.view.Surface surface) {
            send(1);
        }

        @Override
        public boolean onFrameAvailable(int generation) {
            // Sends 3 each time a frame is reported, not only for the first.
            send(3);
            return true;
        }

        @Override
        public void onSurfaceLost(int generation) {
            send(2);
        }
    }
}
