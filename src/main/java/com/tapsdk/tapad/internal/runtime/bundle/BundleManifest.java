package com.tapsdk.tapad.internal.runtime.bundle;

/**
 * A downloaded bundle as described by the update server.
 */
public class BundleManifest {
    public String id;
    public long versionCode;
}
