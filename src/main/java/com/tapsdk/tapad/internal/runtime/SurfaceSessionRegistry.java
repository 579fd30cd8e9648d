/*
 * Keeps surface sessions in a map keyed by surface id, and its lock guards only access to that
 * map. Sessions are created and destroyed here, and their renderer and handler are attached and
 * detached through it. Callbacks from the core are routed by id to the surface's handler and to
 * the ad's listener. Bulk operations walk a snapshot list, so destroying sessions along the way
 * does not disturb the walk, and every handler call happens outside the lock.
 */
package com.tapsdk.tapad.internal.runtime;

import android.util.SparseArray;

import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Surface sessions by surface id. The surface id is the one the core chose; the instance id comes
 * from the runtime's live instance of that id when there is one, otherwise the id itself.
 */
public final class SurfaceSessionRegistry {
    private final SparseArray<SurfaceSession> mSessions = new SparseArray<>();

    public synchronized SurfaceSession get(int sid) {
        return mSessions.get(sid);
    }

    /**
     * A session is live while its handler, if any, still shows it.
     */
    public SurfaceSession getLive(int sid) {
        SurfaceSession session = get(sid);
        if (session == null) return null;
        SurfaceSession.CallbackHandler handler = session.handler;
        // A session with no handler yet still counts as live; only a handler that reports its
        // surface gone hides the session.
        return handler != null && handler.isSurfaceGone() ? null : session;
    }

    public int createSurface(int sid, WasmModule module, Object adImpl, String name,
                             BaseAdActivity.AdActivityConfig config, AdCallbackListener listener) {
        return createSurface(sid, sid, module, adImpl, name, config, listener);
    }

    synchronized int createSurface(int sid, int instanceId, WasmModule module, Object adImpl, String name,
                                   BaseAdActivity.AdActivityConfig config, AdCallbackListener listener) {
        // A negative id or a missing module gives -1. An existing session under the same id is
        // replaced without its handler being finished.
        if (sid < 0 || module == null) return -1;
        mSessions.put(sid, new SurfaceSession(sid, instanceId, module, adImpl, name, config, listener));
        return sid;
    }

    /**
     * Removes the session; with finish set its handler is asked to close as well.
     */
    public SurfaceSession destroySurface(int sid, boolean finish) {
        SurfaceSession session;
        synchronized (this) {
            session = mSessions.get(sid);
            if (session == null) return null;
            mSessions.remove(sid);
        }
        SurfaceSession.CallbackHandler handler = session.handler;
        if (finish && handler != null && !handler.isSurfaceGone()) handler.finishSurface();
        return session;
    }

    public boolean attachRenderer(int sid, ViewRenderer renderer) {
        SurfaceSession session = get(sid);
        if (session == null || renderer == null) return false;
        session.renderer = renderer;
        return true;
    }

    public void detachRenderer(int sid, ViewRenderer renderer) {
        SurfaceSession session = get(sid);
        // Clears only when the caller's renderer is still the attached one, so a late detach from
        // a replaced renderer leaves the newer one in place; unregisterCallbackHandler uses the
        // same identity check.
        if (session != null && session.renderer == renderer) session.renderer = null;
    }

    public void registerCallbackHandler(int sid, SurfaceSession.CallbackHandler handler) {
        SurfaceSession session = get(sid);
        if (session != null) session.handler = handler;
    }

    public void unregisterCallbackHandler(int sid, SurfaceSession.CallbackHandler handler) {
        SurfaceSession session = get(sid);
        if (session != null && session.handler == handler) session.handler = null;
    }

    /**
     * Sends a callback to the surface's handler and to the ad's listener. False when no session
     * exists for the id.
     */
    public boolean dispatchSurfaceCallback(int sid, String event, String msg) {
        SurfaceSession session = get(sid);
        if (session == null) return false;
        // Marked before dispatch, so hasLiveRenderedSurface already sees the show while the
        // handler is still processing it.
        if ("onAdShow".equals(event)) session.rendered = true;
        SurfaceSession.CallbackHandler handler = session.handler;
        if (handler != null && !handler.isSurfaceGone()) handler.onSurfaceCallback(event, msg);
        // The listener is told even when the handler is absent or gone; only the handler call
        // depends on the surface still showing.
        AdCallbackListener listener = session.callbackListener();
        if (listener != null) listener.onCallback(event, msg);
        return true;
    }

    public void finishSurfacesForInstance(int instanceId) {
        // Iterates a snapshot because destroySurface removes entries from the map.
        for (SurfaceSession session : snapshot()) {
            if (session.instanceId() == instanceId) destroySurface(session.surfaceId(), true);
        }
    }

    public boolean hasLiveRenderedSurface() {
        for (SurfaceSession session : snapshot()) {
            SurfaceSession.CallbackHandler handler = session.handler;
            if (session.rendered && handler != null && !handler.isSurfaceGone()) return true;
        }
        return false;
    }

    synchronized List<SurfaceSession> snapshot() {
        List<SurfaceSession> list = new ArrayList<>(mSessions.size());
        for (int i = 0; i < mSessions.size(); i++) list.add(mSessions.valueAt(i));
        return list;
    }

    public void clear() {
        for (SurfaceSession session : snapshot()) destroySurface(session.surfaceId(), true);
    }
}
