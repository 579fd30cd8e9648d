/*
 * Marker for splash sessions; the native and hosted splash variants extend it.
 */
package com.tapsdk.tapad.group.adapter;

public interface AdapterSplashSession extends AdapterAdSession {
}
