package com.tapsdk.tapad.group.views;

import android.widget.FrameLayout;

/** Lets the adapter bindings reach the container's package-private install hook. */
public final class NativeContainerAccess {
    private NativeContainerAccess() {
    }

    public static void replaceProviderContainer(DirichletAdNativeContainer container, FrameLayout providerContainer) {
        container.installProviderContainer(providerContainer);
    }
}
