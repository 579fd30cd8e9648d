package com.tapsdk.tapad.group.adapter;

import android.app.Activity;

/** A reward ad the network shows in its own screen. */
public interface AdapterHostedRewardSession extends AdapterRewardSession {
    void show(Activity activity);
}
