/*
 * Handles the open_internal_webview surface callback. It parses the JSON args, puts the caller's
 * owned instance and surface ids in place of any in the payload, and tries to show an in-app
 * WebView dialog on an Activity found by unwrapping the context. If no dialog is shown, it
 * launches a browsable ACTION_VIEW intent instead. Either way it reports the outcome to the
 * runtime with status 0 or 1 and a kind: 2 for the dialog, 1 for the external browser, -1 for
 * none.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.plugin.WebViewDialogFragment;

import org.json.JSONObject;

/**
 * Applies the native {@code open_internal_webview} callback contract.
 *
 * <p>Opens an in-app WebView dialog when an Activity is usable, otherwise falls back
 * to an external browser, and reports the outcome back to the runtime.</p>
 */
final class InternalWebViewCallbackActuator {

    static final String CALLBACK_NAME = "open_internal_webview";

    private static final String TAG = "InternalWebViewActuator";

    private static final String FRAGMENT_TAG_PREFIX = "dirichlet_internal_webview_";

    private InternalWebViewCallbackActuator() {
    }

    public static boolean handles(String functionName) {
        return CALLBACK_NAME.equals(functionName);
    }

    /**
     * Returns whether anything was opened. A JSON parse failure reports a failure and returns
     * false at once.
     */
    public static boolean open(
            Context context,
            String argsJson,
            AdType adType,
            int fallbackInstanceId,
            int fallbackSurfaceId) {
        boolean opened = false;
        int resultKind = -1;
        int callbackSession = -1;
        int instanceId = fallbackInstanceId;
        int surfaceId = fallbackSurfaceId;
        JSONObject args;
        String url;
        try {
            args = new JSONObject(argsJson == null ? "{}" : argsJson);
            url = args.optString("url", "");
            callbackSession = args.optInt("sessionId", -1);
            // The owned native identity takes precedence over ids in the JSON payload.
            instanceId = ownedId(args.optInt("instanceId", -1), instanceId);
            surfaceId = ownedId(args.optInt("surfaceId", -1), surfaceId);
            // The resolved ids are written back into args so that the dialog builder sees the
            // owned identity.
            if (instanceId > 0) args.put("instanceId", instanceId);
            if (surfaceId > 0) args.put("surfaceId", surfaceId);
        } catch (Throwable ignored) {
            // If parsing failed before sessionId was read, callbackSession is still -1 and
            // dispatchOpenResult sends nothing.
            dispatchOpenResult(instanceId, surfaceId, callbackSession, false, -1);
            return false;
        }
        try {
            Activity activity = findActivity(context);
            if (!TextUtils.isEmpty(url) && isUsable(activity)) {
                DialogFragment dialog = BaseAdActivity.buildInternalWebViewDialog(
                        args, adType, instanceId, surfaceId);
                if (dialog != null) {
                    String tag = fragmentTag(surfaceId, callbackSession);
                    // A dialog already showing under the same tag is not shown again, but the call
                    // still counts as opened.
                    if (!(activity.getFragmentManager().findFragmentByTag(tag)
                            instanceof WebViewDialogFragment)) {
                        dialog.show(activity.getFragmentManager(), tag);
                    }
                    opened = true;
                    resultKind = 2;
                }
            }
        } catch (Throwable ignored) {
        }
        // The external browser is also tried when the Activity is unusable, the builder returns
        // null, or showing the dialog throws.
        if (!opened && openExternal(context, url)) {
            opened = true;
            resultKind = 1;
        }
        dispatchOpenResult(
                instanceId, surfaceId, callbackSession, opened, resultKind);
        return opened;
    }

    private static boolean openExternal(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) return false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component and selector leaves resolution to the action, the category
            // and the URL.
            intent.setComponent(null);
            intent.setSelector(null);
            if (!(context instanceof Activity)) {
                // A non-Activity context has no task to launch into, so the new-task flag is
                // needed.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void dispatchOpenResult(
            int instanceId, int surfaceId, int callbackSession,
            boolean opened, int resultKind) {
        // Without a positive session id there is nothing to answer. On failure the kind is forced
        // to -1, and the instance-scoped trigger is used only when both ids are positive.
        if (callbackSession <= 0) return;
        int status = opened ? 0 : 1;
        int kind = opened ? resultKind : -1;
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (instanceId > 0 && surfaceId > 0) {
            runtime.triggerInteractionEvent(instanceId, surfaceId, status, callbackSession, kind);
        } else {
            runtime.triggerInteractionEvent(status, callbackSession, kind);
        }
    }

    private static int ownedId(int requested, int owned) {
        return owned > 0 ? owned : requested;
    }

    private static String fragmentTag(int surfaceId, int callbackSession) {
        // Example: surface 12 and session 5 give "dirichlet_internal_webview_12_5".
        return FRAGMENT_TAG_PREFIX + surfaceId + "_" + callbackSession;
    }

    private static boolean isUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static Activity findActivity(Context context) {
        // Walks the chain of base contexts down to an Activity, and stops if a wrapper returns
        // itself as its base.
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) return (Activity) current;
            Context nextContext = ((ContextWrapper) current).getBaseContext();
            if (nextContext == current) break;
            current = nextContext;
        }
        return current instanceof Activity ? (Activity) current : null;
    }
}
