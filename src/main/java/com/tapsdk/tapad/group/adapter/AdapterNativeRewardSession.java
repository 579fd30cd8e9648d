/*
 * Combines the reward and native fullscreen contracts and adds no members.
 */
package com.tapsdk.tapad.group.adapter;

public interface AdapterNativeRewardSession extends AdapterRewardSession, AdapterNativeFullscreenSession {
}
