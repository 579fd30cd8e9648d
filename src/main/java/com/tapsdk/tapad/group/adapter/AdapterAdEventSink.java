/*
 * Lists the events a network adapter's ad can report: view and show, clicks, close, rendering,
 * video playback, app download and install, and reward verification. Each method is a default that
 * does nothing, so an implementation overrides only the events it uses.
 */
package com.tapsdk.tapad.group.adapter;

import android.view.View;

/** What a network's ad reports; every event defaults to nothing. */
public interface AdapterAdEventSink {
    /**
     * A shared sink that overrides nothing, usable wherever a sink is required but no events are
     * wanted.
     */
    AdapterAdEventSink NONE = new AdapterAdEventSink() {
    };

    default void onViewAcquired(View view) {
    }

    default void onShow(View view) {
    }

    default void onClick(View view) {
    }

    default void onCreativeClick(View view) {
    }

    default void onClose() {
    }

    default void onInvalidShow(View view, String invalidType, Object extra) {
    }

    default void onItemElseClick(View view) {
    }

    default void onRenderSuccess(View view, float width, float height) {
    }

    default void onRenderFailure(View view, int code, String message) {
    }

    default void onTimeOver() {
    }

    default void onSkip() {
    }

    default void onVideoStart() {
    }

    default void onVideoPause() {
    }

    default void onVideoResume() {
    }

    default void onVideoComplete(long durationMs) {
    }

    default void onVideoFailure(int code, String message) {
    }

    default void onVideoPrepared() {
    }

    default void onDownloadWindowConfirm() {
    }

    default void onDownloadStart(long apkSize, String appName, String fileName) {
    }

    default void onDownloadProgress(long apkSize, long total, long current, String appName, String fileName) {
    }

    default void onDownloadPause(long apkSize, long total, long current, String appName, String fileName) {
    }

    default void onDownloadFailure(long apkSize, long total, long current, String appName, String fileName,
            int code, String message) {
    }

    default void onDownloadComplete(long apkSize, long total, String appName, String fileName) {
    }

    default void onInstalled(long apkSize, String appName, String fileName) {
    }

    default void onRewardVerify(boolean verified, int amount, String name, int code, String message) {
    }
}
