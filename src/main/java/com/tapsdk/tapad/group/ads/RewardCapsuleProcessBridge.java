/*
 * Runs a reward capsule host in another process of the same app on behalf of an owner process,
 * using a package-scoped broadcast to start it and one-way binder calls for the rest. The owner
 * calls registerOwner, then startRemote, which broadcasts the owner's binder. Each receiving
 * process creates a RemoteSession, links to the owner's death and answers with OWNER_DISCOVERED
 * plus its own binder. The owner replies ACTIVATE or STOP depending on which pid is selected; once
 * the host attaches, the owner pushes the latest payload and relays events to its callback. Every
 * message is checked against session id, a random token and the sender's UID, and owner-side
 * handling is posted to the main thread.
 */
package com.tapsdk.tapad.group.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.runtime.AndroidDeviceFacts;
import com.tapsdk.tapad.internal.selfrender.RewardCapsuleHost;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class RewardCapsuleProcessBridge {

    /**
     * Invoked on the main thread from onOwnerTransaction, only while the registration is current
     * and only for the selected pid (or for any pid while none is selected).
     */
    public interface OwnerCallback {
        void onRemoteHostAttached(RemoteEvent event);

        void onRemoteHostResumed(RemoteEvent event);

        void onRemoteHostPaused(RemoteEvent event);

        void onRemoteHostClick(RemoteEvent event);

        void onRemoteCloseResult(RemoteEvent event, boolean success, String message);
    }

    /**
     * Null process or activity names are stored as empty strings.
     */
    public static final class RemoteEvent {
        final int remotePid;
        final String remoteProcessName;
        final String remoteActivityName;

        public RemoteEvent(int remotePid, String remoteProcessName, String remoteActivityName) {
            this.remotePid = remotePid;
            this.remoteProcessName = safe(remoteProcessName);
            this.remoteActivityName = safe(remoteActivityName);
        }
    }

    /**
     * Appends call-specific arguments after the session id and token that transactRemote always
     * writes first.
     */
    public interface ParcelWriter {
        void write(Parcel parcel);
    }

    /**
     * Codes the owner sends to a remote endpoint; RemoteEndpoint range-checks ACTIVATE..SELECT, so
     * these must stay contiguous.
     */
    private static final int REMOTE_ACTIVATE = IBinder.FIRST_CALL_TRANSACTION;
    private static final int REMOTE_RENDER = IBinder.FIRST_CALL_TRANSACTION + 1;
    private static final int REMOTE_CLOSE = IBinder.FIRST_CALL_TRANSACTION + 2;
    private static final int REMOTE_STOP = IBinder.FIRST_CALL_TRANSACTION + 3;
    private static final int REMOTE_SELECT = IBinder.FIRST_CALL_TRANSACTION + 4;

    /**
     * Codes a remote sends back to the owner, range-checked as DISCOVERED..CLOSE_RESULT; only
     * DISCOVERED and ATTACHED carry a binder, and only CLOSE_RESULT carries success and message.
     */
    private static final int OWNER_DISCOVERED = IBinder.FIRST_CALL_TRANSACTION;
    private static final int OWNER_ATTACHED = IBinder.FIRST_CALL_TRANSACTION + 1;
    private static final int OWNER_RESUMED = IBinder.FIRST_CALL_TRANSACTION + 2;
    private static final int OWNER_PAUSED = IBinder.FIRST_CALL_TRANSACTION + 3;
    private static final int OWNER_CLICK = IBinder.FIRST_CALL_TRANSACTION + 4;
    private static final int OWNER_CLOSE_RESULT = IBinder.FIRST_CALL_TRANSACTION + 5;

    private static final String EXTRA_COMMAND = "command";
    private static final String EXTRA_SESSION_ID = "session_id";
    private static final String EXTRA_SESSION_TOKEN = "session_token";
    private static final String EXTRA_TARGET_PID = "target_pid";
    private static final String EXTRA_OWNER_PID = "owner_pid";
    private static final String EXTRA_ENDPOINTS = "endpoints";
    private static final String EXTRA_OWNER_ENDPOINT = "owner_endpoint";
    private static final String COMMAND_START = "start";
    private static final String COMMAND_SELECT = "select";
    private static final String COMMAND_STOP = "stop";
    /**
     * The broadcast action is the package name plus this suffix, so each app gets its own action.
     */
    private static final String ACTION_SUFFIX = ".tapad.reward_fallback_capsule";
    /**
     * A remote session whose host has not reported attach within this delay is stopped by the
     * timer posted in startRemoteSession.
     */
    private static final long REMOTE_ATTACH_TIMEOUT_MS = 15_000L;
    /**
     * Interface tokens written by each sender and enforced by each endpoint; both sides must use
     * the identical string or enforceInterface rejects the call.
     */
    private static final String REMOTE_DESCRIPTOR = "com.tapsdk.tapad.reward_capsule.remote.v1";
    private static final String OWNER_DESCRIPTOR = "com.tapsdk.tapad.reward_capsule.owner.v1";
    private static final String TAG = "RewardCapsuleProcessBridge";

    private static final RewardCapsuleProcessBridge INSTANCE = new RewardCapsuleProcessBridge();

    /**
     * Owner-side event handling, the attach timeout and owner-death cleanup all run on this
     * main-thread handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set only after the receiver registers successfully, so a failed attempt lets a later init
     * retry.
     */
    private final AtomicBoolean registered = new AtomicBoolean(false);
    /**
     * Owner side: registrations made in this process, keyed by session id.
     */
    private final Map<String, OwnerRegistration> owners = new ConcurrentHashMap<>();
    /**
     * Remote side: sessions this process hosts for owners in other processes, at most one per
     * session id.
     */
    private final ConcurrentMap<String, RemoteSession> remotes = new ConcurrentHashMap<>();
    private BroadcastReceiver receiver;

    public static RewardCapsuleProcessBridge getInstance() {
        return INSTANCE;
    }

    /**
     * Re-registering an id replaces the entry with a new token and endpoint; events still queued
     * for the old registration are dropped by the identity check in onOwnerTransaction.
     */
    public void registerOwner(String sessionId, OwnerCallback callback) {
        if (TextUtils.isEmpty(sessionId) || callback == null) {
            return;
        }
        owners.put(sessionId, new OwnerRegistration(sessionId, callback));
    }

    public void unregisterOwner(String sessionId) {
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }
        owners.remove(sessionId);
    }

    /**
     * Double-checked on the flag so concurrent callers register a single receiver; exceptions are
     * swallowed and leave the flag false.
     */
    public void init(Context context) {
        Context applicationContext = resolveContext(context);
        if (applicationContext == null || registered.get()) {
            return;
        }
        synchronized (this) {
            if (registered.get()) {
                return;
            }
            BroadcastReceiver next = new BroadcastReceiver() {
                @Override
                public void onReceive(Context rc, Intent intent) {
                    handleBroadcast(rc, intent);
                }
            };
            try {
                IntentFilter filter = new IntentFilter(action(applicationContext));
                // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
                // from other apps are not delivered to it.
                if (android.os.Build.VERSION.SDK_INT >= 33) {
                    applicationContext.registerReceiver(next, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    applicationContext.registerReceiver(next, filter);
                }
                receiver = next;
                registered.set(true);
                AndroidDeviceFacts.processName(applicationContext);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Stores the payload so a host that attaches later receives it, then sends it to the selected
     * pid's endpoint, or to every known endpoint while nothing is selected. A null payload is
     * stored as "{}".
     */
    public void renderRemote(Context context, String sessionId, JSONObject data) {
        OwnerRegistration owner = owners.get(sessionId);
        if (owner == null) {
            return;
        }
        owner.latestPayload = data == null ? "{}" : data.toString();
        int selected = owner.selectedPid;
        for (Map.Entry<Integer, IBinder> endpoint : owner.remoteEndpoints.entrySet()) {
            // Example: with selectedPid 4321 and endpoints for 4321 and 5555, only 4321 receives
            // the call.
            if (selected > 0 && endpoint.getKey() != selected) {
                continue;
            }
            transactRender(owner, endpoint.getValue(), owner.latestPayload);
        }
    }

    /**
     * Sends SELECT to every known endpoint, and each non-target remote stops itself. It also
     * broadcasts SELECT so sessions whose endpoint has not reached the owner yet are stopped too.
     */
    public void selectHost(Context context, String sessionId, int remotePid) {
        Context applicationContext = resolveContext(context);
        OwnerRegistration owner = owners.get(sessionId);
        if (applicationContext == null || owner == null || remotePid <= 0) {
            return;
        }
        owner.selectedPid = remotePid;
        for (Map.Entry<Integer, IBinder> endpoint : owner.remoteEndpoints.entrySet()) {
            transactSelect(owner, endpoint.getValue(), remotePid);
        }
        Intent intent = ownerIntent(applicationContext, COMMAND_SELECT, owner);
        intent.putExtra(EXTRA_TARGET_PID, remotePid);
        send(applicationContext, intent);
    }

    public void startRemote(Context context, String sessionId) {
        Context applicationContext = resolveContext(context);
        OwnerRegistration owner = owners.get(sessionId);
        // Nothing is started when the owner's own process has been selected as host.
        if (applicationContext == null || owner == null || owner.selectedPid == owner.ownerPid) {
            return;
        }
        init(applicationContext);
        Intent intent = ownerIntent(applicationContext, COMMAND_START, owner);
        Bundle endpoints = new Bundle();
        // The owner binder travels inside a Bundle extra; handleBroadcast reads it back with
        // getBinder under the same key.
        endpoints.putBinder(EXTRA_OWNER_ENDPOINT, owner.endpoint);
        intent.putExtra(EXTRA_ENDPOINTS, endpoints);
        send(applicationContext, intent);
    }

    /**
     * Stops hosts both by binder and by broadcast, so sessions not yet discovered also stop. The
     * registration and its endpoint map are kept.
     */
    public void stopRemote(Context context, String sessionId) {
        Context applicationContext = resolveContext(context);
        OwnerRegistration owner = owners.get(sessionId);
        if (applicationContext == null || owner == null) {
            return;
        }
        for (IBinder endpoint : owner.remoteEndpoints.values()) {
            transactSimple(owner, endpoint, REMOTE_STOP);
        }
        send(applicationContext, ownerIntent(applicationContext, COMMAND_STOP, owner));
    }

    /**
     * Uses the same selected-pid filter as renderRemote, so only the chosen host is asked to
     * close.
     */
    public void closeRemote(Context context, String sessionId) {
        OwnerRegistration owner = owners.get(sessionId);
        if (owner == null) {
            return;
        }
        int selected = owner.selectedPid;
        for (Map.Entry<Integer, IBinder> endpoint : owner.remoteEndpoints.entrySet()) {
            if (selected > 0 && endpoint.getKey() != selected) {
                continue;
            }
            transactSimple(owner, endpoint.getValue(), REMOTE_CLOSE);
        }
    }

    /**
     * Runs in every process of the app with a registered receiver. The ownerPid check makes the
     * sending owner process ignore its own broadcast, and a missing command, session id or token
     * drops the message.
     */
    private void handleBroadcast(Context context, Intent intent) {
        if (intent == null || !action(context).equals(intent.getAction())) {
            return;
        }
        String command = intent.getStringExtra(EXTRA_COMMAND);
        String sessionId = intent.getStringExtra(EXTRA_SESSION_ID);
        String token = intent.getStringExtra(EXTRA_SESSION_TOKEN);
        int ownerPid = intent.getIntExtra(EXTRA_OWNER_PID, -1);
        if (TextUtils.isEmpty(command) || TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(token)
                || ownerPid <= 0 || ownerPid == Process.myPid()) {
            return;
        }
        if (COMMAND_START.equals(command)) {
            Bundle endpoints = intent.getBundleExtra(EXTRA_ENDPOINTS);
            IBinder owner = endpoints == null ? null : endpoints.getBinder(EXTRA_OWNER_ENDPOINT);
            if (owner != null) {
                startRemoteSession(context, sessionId, token, ownerPid, owner);
            }
            return;
        }
        if (COMMAND_SELECT.equals(command)) {
            RemoteSession session = matchingRemote(sessionId, token, ownerPid);
            int target = intent.getIntExtra(EXTRA_TARGET_PID, -1);
            // The selected process keeps its session and every other matching process stops.
            if (session != null && target != Process.myPid()) {
                stopRemoteSession(session);
            }
            return;
        }
        if (COMMAND_STOP.equals(command)) {
            RemoteSession session = matchingRemote(sessionId, token, ownerPid);
            if (session != null) {
                stopRemoteSession(session);
            }
        }
    }

    /**
     * Returns a session only if session id, token and owner pid all match, so a broadcast from a
     * newer registration cannot stop an older owner's session.
     */
    private RemoteSession matchingRemote(String sessionId, String token, int ownerPid) {
        RemoteSession session = remotes.get(sessionId);
        return session != null && session.matches(sessionId, token, ownerPid) ? session : null;
    }

    /**
     * A repeated START with the same id, token and owner pid is ignored; one with the same id but
     * a different token or pid replaces the old session.
     */
    private void startRemoteSession(Context context, String sessionId, String token, int ownerPid, IBinder owner) {
        Context applicationContext = resolveContext(context);
        if (applicationContext == null) {
            return;
        }
        RemoteSession current = remotes.get(sessionId);
        if (current != null) {
            if (current.matches(sessionId, token, ownerPid)) {
                return;
            }
            stopRemoteSession(current);
        }
        final RemoteSession session = new RemoteSession(applicationContext, sessionId, token, ownerPid, owner);
        remotes.put(sessionId, session);
        session.announce();
        // announce stops the session itself if the owner is already dead, so in that case no
        // timeout is scheduled.
        if (remotes.get(sessionId) != session) {
            return;
        }
        // Stops the session only if it is still the current one for its id and its host never
        // attached.
        main.postDelayed(() -> {
            if (remotes.get(sessionId) == session && !session.attached) {
                stopRemoteSession(session);
            }
        }, REMOTE_ATTACH_TIMEOUT_MS);
    }

    /**
     * remove(key, value) makes stopping idempotent and keeps a stale session from removing a newer
     * one stored under the same id.
     */
    private void stopRemoteSession(RemoteSession session) {
        if (session == null || !remotes.remove(session.sessionId, session)) {
            return;
        }
        session.stop();
    }

    private void transactRender(OwnerRegistration owner, IBinder endpoint, String data) {
        transactRemote(owner, endpoint, REMOTE_RENDER, parcel -> parcel.writeString(data));
    }

    private void transactSelect(OwnerRegistration owner, IBinder endpoint, int remotePid) {
        transactRemote(owner, endpoint, REMOTE_SELECT, parcel -> parcel.writeInt(remotePid));
    }

    private void transactSimple(OwnerRegistration owner, IBinder endpoint, int code) {
        transactRemote(owner, endpoint, code, null);
    }

    /**
     * Parcel layout: descriptor, session id, token, then the writer's arguments. The call is
     * one-way, so it neither blocks nor replies. Failures such as a dead binder are swallowed, and
     * the parcel is recycled in every case.
     */
    private void transactRemote(OwnerRegistration owner, IBinder endpoint, int code,
                                ParcelWriter writer) {
        if (endpoint == null) {
            return;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInterfaceToken(REMOTE_DESCRIPTOR);
            parcel.writeString(owner.sessionId);
            parcel.writeString(owner.token);
            if (writer != null) {
                writer.write(parcel);
            }
            endpoint.transact(code, parcel, null, IBinder.FLAG_ONEWAY);
        } catch (Throwable ignored) {
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Called on a binder thread. Fields are read in the exact order transactOwner writes them, and
     * validation follows. Calls are dropped on a token mismatch, a non-positive pid, or a pid
     * equal to the owner's own.
     */
    private void onOwnerTransaction(OwnerRegistration owner, int code, Parcel data) {
        String sessionId = data.readString();
        String token = data.readString();
        int remotePid = data.readInt();
        String processName = data.readString();
        String activityName = data.readString();
        // The binder is read only for DISCOVERED and ATTACHED; success and message exist only for
        // CLOSE_RESULT, matching the writer's layout.
        IBinder endpoint = code == OWNER_DISCOVERED || code == OWNER_ATTACHED
                ? data.readStrongBinder() : null;
        boolean success = code == OWNER_CLOSE_RESULT && data.readInt() != 0;
        String message = code == OWNER_CLOSE_RESULT ? data.readString() : "";
        if (!owner.matches(sessionId, token) || remotePid <= 0 || remotePid == owner.ownerPid) {
            return;
        }
        RemoteEvent event = new RemoteEvent(remotePid, processName, activityName);
        main.post(() -> {
            // Drops the event if the registration was unregistered or replaced between receipt and
            // this main-thread run.
            if (owners.get(owner.sessionId) != owner) {
                return;
            }
            // With no selection (selectedPid -1), every discovered remote is activated; once a pid
            // is selected, other remotes are told to stop.
            if (code == OWNER_DISCOVERED && endpoint != null) {
                owner.remoteEndpoints.put(remotePid, endpoint);
                if (owner.selectedPid > 0 && owner.selectedPid != remotePid) {
                    transactSimple(owner, endpoint, REMOTE_STOP);
                    return;
                }
                transactSimple(owner, endpoint, REMOTE_ACTIVATE);
                return;
            }
            // Re-records the endpoint in case DISCOVERED was missed, then replays the latest
            // payload before notifying the callback.
            if (code == OWNER_ATTACHED && endpoint != null) {
                owner.remoteEndpoints.put(remotePid, endpoint);
                String selectedProcessName = event.remoteProcessName;
                if (owner.selectedPid > 0 && owner.selectedPid != remotePid) {
                    transactSimple(owner, endpoint, REMOTE_STOP);
                    return;
                }
                if (!TextUtils.isEmpty(owner.latestPayload)) {
                    transactRender(owner, endpoint, owner.latestPayload);
                }
                owner.callback.onRemoteHostAttached(event);
                return;
            }
            // Resume, pause, click and close events from non-selected remotes are ignored.
            if (owner.selectedPid > 0 && owner.selectedPid != remotePid) {
                return;
            }
            if (code == OWNER_RESUMED) {
                owner.callback.onRemoteHostResumed(event);
            } else if (code == OWNER_PAUSED) {
                owner.callback.onRemoteHostPaused(event);
            } else if (code == OWNER_CLICK) {
                owner.callback.onRemoteHostClick(event);
            } else if (code == OWNER_CLOSE_RESULT) {
                owner.callback.onRemoteCloseResult(event, success, safe(message));
            }
        });
    }

    private void send(Context context, Intent intent) {
        try {
            context.sendBroadcast(intent);
        } catch (Throwable ignored) {
        }
    }

    /**
     * setPackage limits delivery to this app's package; the token and owner pid let receivers
     * match the broadcast to a specific registration.
     */
    private Intent ownerIntent(Context context, String command, OwnerRegistration owner) {
        Intent intent = new Intent(action(context));
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_COMMAND, command);
        intent.putExtra(EXTRA_SESSION_ID, owner.sessionId);
        intent.putExtra(EXTRA_SESSION_TOKEN, owner.token);
        intent.putExtra(EXTRA_OWNER_PID, owner.ownerPid);
        return intent;
    }

    private String action(Context context) {
        return context.getPackageName() + ACTION_SUFFIX;
    }

    /**
     * Falls back to AppContextHolder when the context is null or has no application context.
     */
    private Context resolveContext(Context context) {
        Context applicationContext = context == null ? null : context.getApplicationContext();
        return applicationContext == null ? AppContextHolder.get() : applicationContext;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Owner-side state for one session. The token is a fresh random UUID and ownerPid is the
     * creating process. selectedPid -1 means no host has been chosen, and an empty latestPayload
     * means nothing has been rendered yet.
     */
    public final class OwnerRegistration {
        final String sessionId;
        final String token = java.util.UUID.randomUUID().toString();
        final int ownerPid = Process.myPid();
        final OwnerCallback callback;
        final OwnerEndpoint endpoint;
        final Map<Integer, IBinder> remoteEndpoints = new ConcurrentHashMap<>();
        volatile int selectedPid = -1;
        volatile String latestPayload = "";

        public OwnerRegistration(String sessionId, OwnerCallback callback) {
            this.sessionId = sessionId;
            this.callback = callback;
            this.endpoint = new OwnerEndpoint(this);
        }

        public boolean matches(String sessionId, String token) {
            return this.sessionId.equals(sessionId) && this.token.equals(token);
        }
    }

    /**
     * Binder handed to remote processes inside the START broadcast; it receives their discovery,
     * attach and event calls.
     */
    public final class OwnerEndpoint extends Binder {
        private final OwnerRegistration owner;

        public OwnerEndpoint(OwnerRegistration owner) {
            this.owner = owner;
            attachInterface(null, OWNER_DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                if (reply != null) {
                    reply.writeString(OWNER_DESCRIPTOR);
                }
                return true;
            }
            // Codes outside the owner range get default Binder handling. In-range calls from a
            // different UID are refused before any data is read.
            if (code < OWNER_DISCOVERED || code > OWNER_CLOSE_RESULT) {
                return super.onTransact(code, data, reply, flags);
            }
            if (Binder.getCallingUid() != Process.myUid()) {
                return false;
            }
            // enforceInterface throws if the caller wrote a different descriptor, so the payload
            // is parsed only after it passes.
            data.enforceInterface(OWNER_DESCRIPTOR);
            onOwnerTransaction(owner, code, data);
            return true;
        }
    }

    /**
     * Remote-side session. It starts the capsule host on ACTIVATE and forwards the host's
     * callbacks to the owner binder, stamped with this process's pid.
     */
    public final class RemoteSession implements RewardCapsuleHost.Callback {
        final Context context;
        final String sessionId;
        final String token;
        final int ownerPid;
        final IBinder ownerEndpoint;
        final RemoteEndpoint endpoint;
        final IBinder.DeathRecipient ownerDeathRecipient;
        volatile boolean active;
        volatile boolean stopped;
        volatile boolean attached;

        public RemoteSession(Context context, String sessionId, String token, int ownerPid, IBinder ownerEndpoint) {
            this.context = context;
            this.sessionId = sessionId;
            this.token = token;
            this.ownerPid = ownerPid;
            this.ownerEndpoint = ownerEndpoint;
            this.endpoint = new RemoteEndpoint(this);
            // If the owner process dies, the session is stopped on the main thread.
            this.ownerDeathRecipient = () -> main.post(() -> stopRemoteSession(this));
        }

        /**
         * Links to the owner's death before announcing, so a later owner death still triggers
         * cleanup; if the owner is already gone, the session stops instead.
         */
        public void announce() {
            try {
                ownerEndpoint.linkToDeath(ownerDeathRecipient, 0);
            } catch (RemoteException throwable) {
                stopRemoteSession(this);
                return;
            }
            transactOwner(OWNER_DISCOVERED, null, false, "", endpoint);
        }

        public boolean matches(String sessionId, String token, int ownerPid) {
            return this.sessionId.equals(sessionId)
                    && this.token.equals(token)
                    && this.ownerPid == ownerPid;
        }

        /**
         * Starts the host at most once, and never after stop.
         */
        public void activate() {
            if (stopped || active) {
                return;
            }
            active = true;
            RewardCapsuleHost.getInstance().start(context, sessionId, null, this);
        }

        /**
         * The payload is parsed as JSON; parse or host errors are swallowed and nothing is
         * rendered.
         */
        public void render(String data) {
            try {
                RewardCapsuleHost.getInstance().render(context, sessionId,
                        new JSONObject(safe(data)));
            } catch (Throwable ignored) {
            }
        }

        public void close() {
            RewardCapsuleHost.getInstance().close(context, sessionId);
        }

        /**
         * Idempotent via stopped; once set, transactOwner sends nothing more to the owner.
         */
        public void stop() {
            if (stopped) {
                return;
            }
            stopped = true;
            try {
                ownerEndpoint.unlinkToDeath(ownerDeathRecipient, 0);
            } catch (Throwable ignored) {
            }
            RewardCapsuleHost.getInstance().stop(context, sessionId);
        }

        @Override
        public void onHostAttached(RewardCapsuleHost.HostEvent event) {
            attached = true;
            transactOwner(OWNER_ATTACHED, event, false, "", endpoint);
        }

        @Override public void onHostResumed(RewardCapsuleHost.HostEvent event) {
            transactOwner(OWNER_RESUMED, event, false, "", null);
        }

        @Override public void onHostPaused(RewardCapsuleHost.HostEvent event) {
            transactOwner(OWNER_PAUSED, event, false, "", null);
        }

        @Override public void onHostClick(RewardCapsuleHost.HostEvent event) {
            transactOwner(OWNER_CLICK, event, false, "", null);
        }

        @Override public void onCloseResult(RewardCapsuleHost.HostEvent event, boolean success,
                                            String message) {
            transactOwner(OWNER_CLOSE_RESULT, event, success, message, null);
        }

        /**
         * Writes fields in the order onOwnerTransaction reads them. The process name comes from
         * the host event, or from this process when there is no event.
         */
        private void transactOwner(int code, RewardCapsuleHost.HostEvent event, boolean success,
                                   String message, IBinder endpoint) {
            if (stopped || ownerEndpoint == null) {
                return;
            }
            Parcel parcel = Parcel.obtain();
            try {
                parcel.writeInterfaceToken(OWNER_DESCRIPTOR);
                parcel.writeString(sessionId);
                parcel.writeString(token);
                parcel.writeInt(Process.myPid());
                parcel.writeString(event == null ? AndroidDeviceFacts.processName(context)
                        : event.processName);
                parcel.writeString(event == null ? "" : event.activityName);
                if (code == OWNER_DISCOVERED || code == OWNER_ATTACHED) {
                    parcel.writeStrongBinder(endpoint);
                }
                if (code == OWNER_CLOSE_RESULT) {
                    parcel.writeInt(success ? 1 : 0);
                    parcel.writeString(safe(message));
                }
                ownerEndpoint.transact(code, parcel, null, IBinder.FLAG_ONEWAY);
            } catch (Throwable ignored) {
            } finally {
                parcel.recycle();
            }
        }
    }

    /**
     * Binder the remote gives the owner; it receives activate, render, close, stop and select
     * commands.
     */
    public final class RemoteEndpoint extends Binder {
        private final RemoteSession remote;

        public RemoteEndpoint(RemoteSession remote) {
            this.remote = remote;
            attachInterface(null, REMOTE_DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                if (reply != null) {
                    reply.writeString(REMOTE_DESCRIPTOR);
                }
                return true;
            }
            if (code < REMOTE_ACTIVATE || code > REMOTE_SELECT) {
                return super.onTransact(code, data, reply, flags);
            }
            if (Binder.getCallingUid() != Process.myUid()) {
                return false;
            }
            data.enforceInterface(REMOTE_DESCRIPTOR);
            String sessionId = data.readString();
            String token = data.readString();
            // Only session id and token are compared in effect, since the owner pid is taken from
            // the session itself. A session that has been replaced or removed accepts the call but
            // does nothing.
            if (!remote.matches(sessionId, token, remote.ownerPid)
                    || remotes.get(remote.sessionId) != remote) {
                return true;
            }
            if (code == REMOTE_ACTIVATE) {
                remote.activate();
            } else if (code == REMOTE_RENDER) {
                remote.render(data.readString());
            } else if (code == REMOTE_CLOSE) {
                remote.close();
            } else if (code == REMOTE_STOP) {
                stopRemoteSession(remote);
            } else if (code == REMOTE_SELECT && data.readInt() != Process.myPid()) {
                stopRemoteSession(remote);
            }
            return true;
        }
    }
}
