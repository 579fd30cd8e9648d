/*
 * Immutable value for one provider event on its way to the Core, built only through the static
 * factories, which decide which fields each kind fills. The Core receives the JSON form, which
 * carries kind, value, code and message. The source view stays on the Java side and is used only
 * to attribute clicks.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.view.View;

import org.json.JSONObject;

/**
 * One provider event as the Core reads it: a kind and its values. Kinds: 1 bound, 2 bind failed,
 * 3 shown, 4 clicked, 5 closed, 13 overflow, 24 click request failed, 25/26 interaction ids,
 * 27 interaction not started, 28 interaction opened, 29 interaction returned.
 */
public final class ProviderEvent {
    public final int kind;
    public final int value;
    public final int code;
    public final String message;
    public final View sourceView;

    private ProviderEvent(int kind, int value, int code, String message, View sourceView) {
        this.kind = kind;
        this.value = value;
        this.code = code;
        // A null message becomes empty, so the JSON always carries a string.
        this.message = message == null ? "" : message;
        this.sourceView = sourceView;
    }

    public static ProviderEvent simple(int kind) {
        return simple(kind, 0);
    }

    public static ProviderEvent simple(int kind, int value) {
        return new ProviderEvent(kind, value, 0, "", null);
    }

    public static ProviderEvent failed(int kind, int code, String message) {
        return new ProviderEvent(kind, 0, code, message, null);
    }

    /**
     * Kind 4; value holds the trigger, and the view is kept for attribution but is not serialized.
     */
    public static ProviderEvent clicked(View sourceView, int trigger) {
        return new ProviderEvent(4, trigger, 0, "", sourceView);
    }

    /**
     * Kind 24 reuses value for the interaction id and code for the request kind.
     */
    public static ProviderEvent clickRequestFailed(int interactionId, int requestKind, String reason) {
        return new ProviderEvent(24, interactionId, requestKind, reason, null);
    }

    public static ProviderEvent interactionNotStarted(int interactionId) {
        return simple(27, interactionId);
    }

    public static ProviderEvent interactionReturned(int interactionId) {
        return simple(29, interactionId);
    }

    public String toJson() {
        try {
            return new JSONObject().put("kind", kind).put("value", value).put("code", code)
                    .put("message", message).toString();
        } catch (Exception e) {
            // Any failure yields an empty object rather than an exception to the caller.
            return "{}";
        }
    }
}
