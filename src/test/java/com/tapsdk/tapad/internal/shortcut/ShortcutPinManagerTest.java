/*
 * Covers shortcut pin requests under Robolectric. The cases are success through the launcher's
 * standard callback followed by an already-pinned answer, launchers without pin support,
 * cancellation of a pending token, and timeout. Results arrive through callbacks, so each case
 * idles the main looper before reading the captured result.
 */
package com.tapsdk.tapad.internal.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ShortcutPinManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a pin request with an 8x8 ARGB bitmap icon and runs queued main-looper work. It
     * returns whatever result was delivered, or null if none was.
     */
    private ShortcutPinResult pin(String id) {
        AtomicReference<ShortcutPinResult> result = new AtomicReference<>();
        ShortcutPinRequest request = new ShortcutPinRequest.Builder(id, "Game",
                new Intent(Intent.ACTION_VIEW), ShortcutPinIcon.bitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
                .build();
        ShortcutPinManager.requestPinShortcut(app, request, result::set);
        ShadowLooper.idleMainLooper();
        return result.get();
    }

    @Test
    public void pinsThroughLauncherCallbackThenReportsAlreadyPinned() {
        ShortcutPinResult first = pin("game");
        assertEquals(ShortcutPinStatus.SUCCESS, first.getStatus());
        assertEquals(ShortcutPinSource.STANDARD_CALLBACK, first.getSource());
        assertTrue(first.isPinned());
        // The pin is visible afterward, so a second request for the same id is answered
        // ALREADY_PINNED.
        assertTrue(ShortcutPinManager.isPinnedShortcut(app, "game"));
        assertEquals(ShortcutPinStatus.ALREADY_PINNED, pin("game").getStatus());
    }

    @Test
    public void launcherWithoutPinSupportAndCancelledRequest() {
        // The shadow ShortcutManager is told that pin requests are unsupported, and the result
        // must say so.
        shadowOf(app.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(false);
        assertEquals(ShortcutPinStatus.REQUEST_NOT_SUPPORTED, pin("other").getStatus());

        AtomicReference<ShortcutPinResult> result = new AtomicReference<>();
        // Registers the pending token t1 directly, without a real pin request.
        ShortcutPinRegistry.register(app, "t1", "late", result::set, new ShortcutPinOptions());
        // Cancelling through the handle must stop both the late standard callback and the timeout
        // from delivering a result.
        new ShortcutPinHandle("t1", ShortcutPinRegistry::cancel).cancel();
        ShortcutPinRegistry.onStandardCallback(app, new Intent(ShortcutPinRegistry.ACTION_STANDARD_RESULT)
                .putExtra(ShortcutPinRegistry.EXTRA_TOKEN, "t1"));
        // One minute of looper time is enough for the timeout to fire, as the last test shows, yet
        // the result stays null.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MINUTES);
        assertNull(result.get());
    }

    @Test
    public void timeoutFallsBackToPinnedQuery() {
        AtomicReference<ShortcutPinResult> result = new AtomicReference<>();
        // Token t2 never gets a launcher callback, so only the timeout can settle it.
        ShortcutPinRegistry.register(app, "t2", "never", result::set, new ShortcutPinOptions());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MINUTES);
        // After a minute of looper time, the result is CANCELLED_OR_TIMEOUT with source TIMEOUT.
        assertEquals(ShortcutPinStatus.CANCELLED_OR_TIMEOUT, result.get().getStatus());
        assertEquals(ShortcutPinSource.TIMEOUT, result.get().getSource());
    }
}
