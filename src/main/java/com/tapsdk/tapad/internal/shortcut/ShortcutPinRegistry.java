/*
 * Keeps in-flight pin requests keyed by token and settles each one on the first of three events:
 * the launcher's broadcast through onStandardCallback, the timeout on the main Handler, or cancel.
 * register builds a PendingRequest, registers a receiver filtered to that token's URI, stores the
 * entry and schedules the timeout. complete and cancel both remove the entry from the map first,
 * so only the caller whose remove returns it tears the request down. complete then passes the
 * callback to dispatch, which runs it on the main thread.
 */
package com.tapsdk.tapad.internal.shortcut;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PatternMatcher;

import java.util.concurrent.ConcurrentHashMap;

final class ShortcutPinRegistry {

    static final String ACTION_STANDARD_RESULT =
            "com.tapsdk.tapad.internal.shortcut.action.STANDARD_RESULT";
    static final String EXTRA_TOKEN =
            "com.tapsdk.tapad.internal.shortcut.extra.TOKEN";
    static final String EXTRA_SHORTCUT_ID =
            "com.tapsdk.tapad.internal.shortcut.extra.SHORTCUT_ID";

    private static final String RESULT_URI_SCHEME = "tapad-shortcut-pin";
    private static final String RESULT_URI_AUTHORITY = "result";
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Shared across threads. Removing a token from this map decides which event settles that
     * request.
     */
    private static final ConcurrentHashMap<String, PendingRequest> PENDING = new ConcurrentHashMap<>();

    private ShortcutPinRegistry() {
    }

    /**
     * Holds one request's callback together with the timeout and receiver that must be torn down
     * with it. clear is reached only by the caller whose PENDING.remove returned this object.
     */
    public static final class PendingRequest {
        private final Context context;
        private final String shortcutId;
        private ShortcutPinCallback callback;
        private Runnable timeoutRunnable;
        private BroadcastReceiver resultReceiver;
        private boolean resultReceiverRegistered;

        private PendingRequest(Context context,
                               String shortcutId,
                               ShortcutPinCallback callback) {
            this.context = context;
            this.shortcutId = shortcutId;
            this.callback = callback;
        }

        /**
         * 取走 callback，并移除超时任务、注销结果接收器。
         */
        private ShortcutPinCallback consumeCallback() {
            ShortcutPinCallback local = callback;
            clear();
            return local;
        }

        /**
         * Removing the posted timeout and unregistering the receiver stop a settled request from
         * firing again. Nulling callback makes any later consumeCallback return null.
         */
        private void clear() {
            if (timeoutRunnable != null) {
                MAIN_HANDLER.removeCallbacks(timeoutRunnable);
                timeoutRunnable = null;
            }
            unregisterResultReceiver();
            callback = null;
        }

        private void setTimeoutRunnable(Runnable runnable) {
            this.timeoutRunnable = runnable;
        }

        /**
         * Matches the action, the scheme, the authority and the literal path /<token>. On Android
         * 13 and later the receiver is registered as not exported.
         */
        @SuppressLint("UnspecifiedRegisterReceiverFlag")
        private void registerResultReceiver(String token) {
            resultReceiver = new ShortcutPinResultReceiver();
            IntentFilter filter = new IntentFilter(ACTION_STANDARD_RESULT);
            filter.addDataScheme(RESULT_URI_SCHEME);
            filter.addDataAuthority(RESULT_URI_AUTHORITY, null);
            filter.addDataPath("/" + token, PatternMatcher.PATTERN_LITERAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(resultReceiver, filter);
            }
            resultReceiverRegistered = true;
        }

        /**
         * Errors from unregisterReceiver are ignored and the state is reset anyway, so a second
         * call does nothing.
         */
        private void unregisterResultReceiver() {
            if (!resultReceiverRegistered || resultReceiver == null) {
                return;
            }
            try {
                context.unregisterReceiver(resultReceiver);
            } catch (Throwable ignored) {
            }
            resultReceiverRegistered = false;
            resultReceiver = null;
        }
    }

    public static void register(Context context,
                                String token,
                                String shortcutId,
                                ShortcutPinCallback callback,
                                ShortcutPinOptions options) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        PendingRequest pendingRequest = new PendingRequest(appContext, shortcutId, callback);
        pendingRequest.registerResultReceiver(token);
        // The identity check turns a timeout that fires after complete or cancel into a no-op.
        // Otherwise the pinned list is checked once more: a found shortcut is SUCCESS from the
        // query, and anything else is CANCELLED_OR_TIMEOUT.
        Runnable timeoutRunnable = () -> {
            PendingRequest current = PENDING.get(token);
            if (current != pendingRequest) {
                return;
            }
            boolean pinned = ShortcutPinManager.isPinnedShortcut(pendingRequest.context, shortcutId);
            ShortcutPinResult result = new ShortcutPinResult(
                    shortcutId,
                    pinned ? ShortcutPinStatus.SUCCESS : ShortcutPinStatus.CANCELLED_OR_TIMEOUT,
                    pinned ? ShortcutPinSource.PINNED_SHORTCUTS_QUERY : ShortcutPinSource.TIMEOUT,
                    pinned,
                    pinned
                            ? "Shortcut was found in pinned shortcuts after timeout."
                            : "No launcher callback was received before timeout."
            );
            ShortcutPinRegistry.complete(token, result);
        };
        pendingRequest.setTimeoutRunnable(timeoutRunnable);
        // The entry is stored before the timeout is posted, so the runnable's lookup can find it.
        PENDING.put(token, pendingRequest);
        MAIN_HANDLER.postDelayed(timeoutRunnable, options.getTimeoutMillis());
    }

    public static Uri createResultUri(String token) {
        StringBuilder builder = new StringBuilder();
        builder.append(RESULT_URI_SCHEME)
                .append("://")
                .append(RESULT_URI_AUTHORITY)
                .append("/")
                .append(token);
        return Uri.parse(builder.toString());
    }

    /**
     * Ignores intents without the expected action or a token. The shortcut id comes from the
     * extra, falling back to the pending entry; with neither, nothing is reported. Every accepted
     * broadcast counts as SUCCESS, and pinned only records whether the pinned list already shows
     * the id.
     */
    public static void onStandardCallback(Context context, Intent intent) {
        if (intent == null || !ACTION_STANDARD_RESULT.equals(intent.getAction())) {
            return;
        }
        String token = intent.getStringExtra(EXTRA_TOKEN);
        if (token == null) {
            return;
        }

        /* token 已被取消或超时清理时，complete 不会再分发结果。 */
        PendingRequest pendingRequest = PENDING.get(token);
        String shortcutId = intent.getStringExtra(EXTRA_SHORTCUT_ID);
        if (shortcutId == null && pendingRequest != null) {
            shortcutId = pendingRequest.shortcutId;
        }
        if (shortcutId == null) {
            return;
        }

        // A null application context makes isPinnedShortcut return false, so pinned is false
        // instead of an exception.
        boolean pinned = ShortcutPinManager.isPinnedShortcut(context.getApplicationContext(), shortcutId);
        ShortcutPinResult result = new ShortcutPinResult(
                shortcutId,
                ShortcutPinStatus.SUCCESS,
                ShortcutPinSource.STANDARD_CALLBACK,
                pinned,
                pinned
                        ? "Launcher accepted the pin request and pinned shortcuts confirms it."
                        : "Launcher accepted the pin request. Pinned shortcuts did not confirm it yet."
        );
        ShortcutPinRegistry.complete(token, result);
    }

    /**
     * Only the first complete or cancel for a token finds the entry, and later calls return
     * quietly. complete therefore calls each registered callback at most once.
     */
    public static void complete(String token, ShortcutPinResult result) {
        PendingRequest pendingRequest = PENDING.remove(token);
        if (pendingRequest == null) {
            return;
        }
        ShortcutPinCallback callback = pendingRequest.consumeCallback();
        if (callback != null) {
            dispatch(callback, result);
        }
    }

    /**
     * On the main thread the callback runs before dispatch returns. From any other thread it is
     * posted to the main looper.
     */
    public static void dispatch(ShortcutPinCallback callback, ShortcutPinResult result) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onResult(result);
            return;
        }
        MAIN_HANDLER.post(() -> callback.onResult(result));
    }

    /**
     * Tears the entry down without calling the callback, so a cancelled request reports nothing.
     */
    public static void cancel(String token) {
        PendingRequest pendingRequest = PENDING.remove(token);
        if (pendingRequest == null) {
            return;
        }
        pendingRequest.clear();
    }
}
