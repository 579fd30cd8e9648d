package com.tapsdk.tapad.internal.runtime;

/**
 * Selects which in-APK core module the runtime prefers for the current
 * process: names the logical bundled module ({@code core}), maps module names
 * to domain codes and picks the supported AOT ABI for the process.
 */
public final class CoreModuleSelector {

    /** Domain codes. */
    public static final int DOMAIN_NONE = 0;
    public static final int DOMAIN_CORE = 3;

    /** Logical in-APK module name for the only bundled domain: {@code core}. */
    public static final String CORE_MODULE_NAME = "core";

    /** Fixed Wasm entry path of the core module. */
    public static final String WASM_ENTRY = "core/module.wasm";

    private static final String ABI_ARM64_V8A = "arm64-v8a";
    private static final String ABI_ARMEABI_V7A = "armeabi-v7a";

    private CoreModuleSelector() {}

    /** Maps a manifest {@code domain} name to the bridge-side domain code. */
    public static int domainForModuleName(String name) {
        if (name == null) return DOMAIN_NONE;
        // Only the core module maps to a domain; every other name maps to DOMAIN_NONE.
        if (CORE_MODULE_NAME.equals(name)) return DOMAIN_CORE;
        return DOMAIN_NONE;
    }

    /**
     * Returns the AOT entry for the given ABI. No entry is defined on the Java
     * side, so this always returns {@code null}.
     */
    public static String aotEntryForAbi(String abi) {
        return null;
    }

    /** Current-process AOT ABI. Unknown ABIs fail closed. */
    public static String preferredProcessAotAbi(String[] supportedAbis) {
        // For example, in a 64-bit process {"armeabi-v7a", "arm64-v8a"} yields arm64-v8a, while
        // {"armeabi-v7a"} alone yields null.
        return preferredProcessAotAbi(supportedAbis, isCurrentProcess64Bit());
    }

    /**
     * Picks the AOT ABI matching the given process word size. With a
     * {@code null} word size the first supported ABI in the list is returned.
     */
    public static String preferredProcessAotAbi(String[] supportedAbis, Boolean currentProcessIs64Bit) {
        if (supportedAbis == null) return null;
        // A known word size allows only the matching ABI; if that ABI is absent, null is returned
        // even when the other supported ABI is listed.
        if (Boolean.TRUE.equals(currentProcessIs64Bit)) {
            return containsAbi(supportedAbis, ABI_ARM64_V8A) ? ABI_ARM64_V8A : null;
        }
        if (Boolean.FALSE.equals(currentProcessIs64Bit)) {
            return containsAbi(supportedAbis, ABI_ARMEABI_V7A) ? ABI_ARMEABI_V7A : null;
        }
        // With an unknown word size, the first arm64-v8a or armeabi-v7a entry in list order wins,
        // and any other ABI is skipped.
        for (String abi : supportedAbis) {
            if (isSupportedAotAbi(abi)) return abi;
        }
        return null;
    }

    private static Boolean isCurrentProcess64Bit() {
        return android.os.Process.is64Bit();
    }

    private static boolean isSupportedAotAbi(String abi) {
        return ABI_ARM64_V8A.equals(abi) || ABI_ARMEABI_V7A.equals(abi);
    }

    /**
     * A null target, a null list or a list without the target all give false.
     */
    private static boolean containsAbi(String[] supportedAbis, String target) {
        if (supportedAbis == null || target == null) return false;
        for (String abi : supportedAbis) {
            if (target.equals(abi)) return true;
        }
        return false;
    }
}
