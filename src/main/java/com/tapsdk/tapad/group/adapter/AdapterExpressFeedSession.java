/*
 * Template session rendered from size options. The Activity overload by default drops the Activity
 * and calls the one-argument render.
 */
package com.tapsdk.tapad.group.adapter;

import android.app.Activity;

public interface AdapterExpressFeedSession extends AdapterAdSession {
    void render(AdapterExpressFeedRenderOptions options);

    default void render(Activity activity, AdapterExpressFeedRenderOptions options) {
        render(options);
    }
}
