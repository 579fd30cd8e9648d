package com.tapsdk.tapad;

import android.content.Context;

import java.util.Map;

/**
 * Supplied by the host app: may show an intermediate page before a conversion (install, link).
 * Returns true when it took over the navigation.
 */
public interface MediaPreConversionHook {
    boolean handleNavigationIfEligible(Context context, Map<String, Object> attrs);
}
