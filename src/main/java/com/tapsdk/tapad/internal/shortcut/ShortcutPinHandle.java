package com.tapsdk.tapad.internal.shortcut;

import java.util.function.Consumer;

/**
 * Cancels one pending pin request by its token; a cancelled request gets no result.
 */
public final class ShortcutPinHandle {

    private final String token;
    private final Consumer<String> canceller;

    public ShortcutPinHandle(String token, Consumer<String> canceller) {
        this.token = token;
        this.canceller = canceller;
    }

    public void cancel() {
        canceller.accept(token);
    }
}
