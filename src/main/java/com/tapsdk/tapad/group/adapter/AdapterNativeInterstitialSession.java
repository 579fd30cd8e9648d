/*
 * Interstitial session laid out by the SDK; MediationInterstitialSession detects it with
 * instanceof.
 */
package com.tapsdk.tapad.group.adapter;

public interface AdapterNativeInterstitialSession extends AdapterInterstitialSession, AdapterNativeFullscreenSession {
}
