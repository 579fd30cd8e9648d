/*
 * Entry point for asking the launcher to pin a shortcut and for checking whether one is pinned.
 * requestPinShortcut validates the request, then settles the cases it can decide locally (Android
 * below 8.0, already pinned, launcher without pin support) by dispatching a result at once.
 * Otherwise it registers the callback in ShortcutPinRegistry under a random token and gives the
 * launcher a broadcast PendingIntent carrying that token. A later broadcast, the timeout or a
 * cancel through the returned handle then ends the request.
 */
package com.tapsdk.tapad.internal.shortcut;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import java.util.Objects;
import java.util.UUID;

public final class ShortcutPinManager {

    private ShortcutPinManager() {
    }

    /**
     * A null context, an empty id or a device below 8.0 returns false before the API 26 class is
     * touched.
     */
    public static boolean isPinnedShortcut(Context context, String shortcutId) {
        return context != null
                && !TextUtils.isEmpty(shortcutId)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && ShortcutPinApi26.isPinned(applicationContext(context), shortcutId);
    }

    public static boolean isRequestPinShortcutSupported(Context context) {
        return context != null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && ShortcutPinApi26.isRequestPinShortcutSupported(applicationContext(context));
    }

    public static ShortcutPinHandle requestPinShortcut(Context context,
                                                       ShortcutPinRequest request,
                                                       ShortcutPinCallback callback) {
        return requestPinShortcut(context, request, callback, new ShortcutPinOptions());
    }

    /**
     * Null arguments throw NullPointerException, and an invalid request throws from validate.
     * Failures after that point are reported to the callback as ShortcutPinResult values.
     */
    public static ShortcutPinHandle requestPinShortcut(Context context,
                                                       ShortcutPinRequest request,
                                                       ShortcutPinCallback callback,
                                                       ShortcutPinOptions options) {
        Objects.requireNonNull(context, "Context must not be null.");
        Objects.requireNonNull(request, "Shortcut pin request must not be null.");
        Objects.requireNonNull(callback, "Shortcut pin callback must not be null.");
        Objects.requireNonNull(options, "Shortcut pin options must not be null.");
        request.validate();

        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The token keys the registry entry, the result URI and the PendingIntent, which ties the
        // launcher's broadcast back to this call. Requests settled immediately still get a handle
        // on this token, and cancelling it finds no registry entry and does nothing.
        String token = UUID.randomUUID().toString();
        ShortcutPinHandle handle = new ShortcutPinHandle(token, ShortcutPinRegistry::cancel);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ShortcutPinRegistry.dispatch(
                    callback,
                    new ShortcutPinResult(
                            request.getId(),
                            ShortcutPinStatus.REQUEST_NOT_SUPPORTED,
                            ShortcutPinSource.LOCAL_VALIDATION,
                            false,
                            "Shortcut pinning requires Android 8.0 (API 26) or later."
                    )
            );
            return handle;
        }

        // Checked before launcher support, so an existing pin reports ALREADY_PINNED with pinned
        // true even on launchers that cannot accept new requests.
        if (ShortcutPinApi26.isPinned(appContext, request.getId())) {
            ShortcutPinRegistry.dispatch(
                    callback,
                    new ShortcutPinResult(
                            request.getId(),
                            ShortcutPinStatus.ALREADY_PINNED,
                            ShortcutPinSource.PINNED_SHORTCUTS_QUERY,
                            true,
                            "Shortcut is already pinned."
                    )
            );
            return handle;
        }

        if (!ShortcutPinApi26.isRequestPinShortcutSupported(appContext)) {
            ShortcutPinRegistry.dispatch(
                    callback,
                    new ShortcutPinResult(
                            request.getId(),
                            ShortcutPinStatus.REQUEST_NOT_SUPPORTED,
                            ShortcutPinSource.LOCAL_VALIDATION,
                            false,
                            "Default launcher does not support requestPinShortcut()."
                    )
            );
            return handle;
        }

        // Records whether the registry owns the callback yet. After registration, a failure must
        // go through complete so the timeout is removed and the receiver unregistered. Before
        // registration, the callback is called directly.
        boolean registered = false;
        try {
            // The data URI matches only the receiver filter registered for this token, and
            // setPackage limits delivery to this app.
            Intent callbackIntent = new Intent(ShortcutPinRegistry.ACTION_STANDARD_RESULT)
                    .setPackage(appContext.getPackageName())
                    .setData(ShortcutPinRegistry.createResultUri(token))
                    .putExtra(ShortcutPinRegistry.EXTRA_TOKEN, token)
                    .putExtra(ShortcutPinRegistry.EXTRA_SHORTCUT_ID, request.getId());

            // Because the data URI differs per token, each request gets its own PendingIntent
            // instead of updating another request's. FLAG_IMMUTABLE stops the sender from filling
            // in the intent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    appContext,
                    token.hashCode(),
                    callbackIntent,
                    flags
            );

            // Registration comes before the pin request so the receiver and the timeout exist
            // before the launcher can answer.
            ShortcutPinRegistry.register(appContext, token, request.getId(), callback, options);
            registered = true;

            boolean accepted = ShortcutPinApi26.requestPinShortcut(
                    appContext,
                    request,
                    pendingIntent.getIntentSender()
            );
            // A false return ends the pending entry now instead of leaving it for the timeout.
            if (!accepted) {
                ShortcutPinRegistry.complete(
                        token,
                        new ShortcutPinResult(
                                request.getId(),
                                ShortcutPinStatus.REQUEST_REJECTED,
                                ShortcutPinSource.LOCAL_VALIDATION,
                                false,
                                "ShortcutManager.requestPinShortcut() returned false."
                        )
                );
            }
        } catch (Throwable throwable) {
            ShortcutPinResult result = new ShortcutPinResult(
                    request.getId(),
                    ShortcutPinStatus.ERROR,
                    ShortcutPinSource.EXCEPTION,
                    false,
                    errorMessage(throwable)
            );
            if (registered) {
                ShortcutPinRegistry.complete(token, result);
            } else {
                ShortcutPinRegistry.dispatch(callback, result);
            }
        }

        return handle;
    }

    /**
     * Falls back to the simple class name, for example NameNotFoundException, when the message is
     * null or empty.
     */
    private static String errorMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return !TextUtils.isEmpty(message) ? message : throwable.getClass().getSimpleName();
    }

    /**
     * Uses the application context when one exists, otherwise the given context.
     */
    private static Context applicationContext(Context context) {
        Context applicationContext = context.getApplicationContext();
        return applicationContext != null ? applicationContext : context;
    }
}
