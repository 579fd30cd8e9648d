/*
 * Reward kind of loaded network ad; it adds no methods of its own.
 */
package com.tapsdk.tapad.group.adapter;

public interface AdapterRewardSession extends AdapterAdSession {
}
