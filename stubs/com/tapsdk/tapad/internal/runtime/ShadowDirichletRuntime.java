// Stand-in for the native methods of DirichletRuntime (the native runtime library can't be had here):
// a Robolectric shadow that forwards each native to NativeCore.
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Each native is answered by NativeCore or by the runtime entry NativeCore keeps under the
 * pointer. The checks this shadow makes itself return false when no runtime is registered under
 * that pointer.
 */
@Implements(DirichletRuntime.class)
public class ShadowDirichletRuntime {
    @Implementation
    protected long nativeInit(int outputCapacity) {
        return NativeCore.init(outputCapacity);
    }

    @Implementation
    protected boolean nativeInitSecurityHost(long ptr, Context ctx, byte[] dex) {
        NativeCore.Runtime rt = NativeCore.RUNTIMES.get(ptr);
        return rt != null && (rt.securityHost = dex != null && dex.length > 0);
    }

    @Implementation
    protected static byte[] nativeExtractIoniaSecurityPackage(byte[] pkg, long expectedVersion) {
        if (pkg.length < 12 || pkg[0] != 'I' || pkg[1] != 'S' || pkg[2] != 'B' || pkg[3] != '1') return null;
        long version = java.nio.ByteBuffer.wrap(pkg, 4, 8).order(java.nio.ByteOrder.LITTLE_ENDIAN).getLong();
        // The Java side passes its rollback floor and checks the exact version itself.
        return version < expectedVersion ? null : pkg.clone();
    }

    @Implementation
    protected static String nativePublisherSettingsSnapshot() {
        return NativeCore.publisherSettings();
    }

    @Implementation
    protected static boolean nativePutPublisherSetting(String key, String value) {
        return NativeCore.putPublisherSetting(key, value);
    }

    @Implementation
    protected boolean nativeInitPricingPolicyStore(long ptr, String dir) {
        return NativeCore.RUNTIMES.containsKey(ptr) && (new File(dir).isDirectory() || new File(dir).mkdirs());
    }

    @Implementation
    protected boolean nativeInitSchedulerPolicyStore(long ptr, String dir) {
        return NativeCore.RUNTIMES.containsKey(ptr) && (new File(dir).isDirectory() || new File(dir).mkdirs());
    }

    @Implementation
    protected boolean nativeLoadBundle(long ptr, String id, byte[] manifest, long pathCrc, int secVersion, int abi,
                                       int flags) {
        return NativeCore.loadBundle(ptr, id, manifest);
    }

    @Implementation
    protected void nativeSetHostAPI(long ptr, HostAPIImpl host) {
        NativeCore.Runtime rt = NativeCore.RUNTIMES.get(ptr);
        if (rt != null) rt.host = host;
    }

    @Implementation
    protected void nativeDispatchEvent(long ptr, int type, int[] args, String json) {
        NativeCore.dispatchEvent(ptr, type, args, json);
    }

    @Implementation
    protected boolean nativeInitAssetRuntime(long ptr, String dir) {
        NativeCore.Runtime rt = NativeCore.RUNTIMES.get(ptr);
        if (rt == null || !(new File(dir).isDirectory() || new File(dir).mkdirs())) return false;
        rt.assetDir = dir;
        return true;
    }

    @Implementation
    protected boolean nativeSubmitAssetFact(long ptr, byte[] bytes) {
        NativeCore.Runtime rt = NativeCore.RUNTIMES.get(ptr);
        return rt != null && rt.assetFacts.add(bytes);
    }

    @Implementation
    protected boolean nativeClearAssetCache(long ptr) {
        return NativeCore.clearAssetCache(ptr);
    }

    @Implementation
    protected boolean nativeAssetMemoryPressure(long ptr) {
        return NativeCore.RUNTIMES.containsKey(ptr);
    }

    @Implementation
    protected byte[] nativeBundleReadAsset(long ptr, String bundleId, String path) {
        return NativeCore.readAsset(ptr, bundleId, path);
    }

    @Implementation
    protected long nativeLoadPreviewModule(long ptr, byte[] bytes, String name, int domain) {
        return 0;
    }

    @Implementation
    protected long nativeLoadModuleFromBundle(long ptr, String bundleId, String entry, String name, int domain) {
        return NativeCore.loadModuleFromBundle(ptr, bundleId, entry, name, domain);
    }

    @Implementation
    protected long nativeLoadSecurityModule(long ptr, byte[] bytes, String name) {
        return NativeCore.loadSecurityModule(ptr, bytes, name);
    }

    @Implementation
    protected boolean nativeDispatchHttpResponse(long ptr, int reqId, int code, int flags, String statusText,
                                                 byte[] body) {
        NativeCore.dispatchHttpResponse(ptr, reqId, code, flags, statusText, body);
        return NativeCore.RUNTIMES.containsKey(ptr);
    }

    @Implementation
    protected void nativeUnloadModule(long ptr, String name) {
        NativeCore.unloadModule(ptr, name);
    }

    @Implementation
    protected void nativeDestroy(long ptr) {
        NativeCore.destroy(ptr);
    }
}
