/*
 * Maps each supported ad network to its adapter's manager holder class name; detect loads that
 * class and reads six static facts from it into a Capability. A Capability then becomes the
 * registry's Fact, or JSON. Any failure while loading or reading leaves available false, but facts
 * read before the failure stay set on the Capability.
 */
package com.tapsdk.tapad.group.config;

import com.tapsdk.tapad.group.AdNetworkType;

import org.json.JSONObject;

import java.lang.reflect.Method;

/** Reads each network holder's static dirichlet*() facts by reflection; an absent holder is unavailable. */
public final class AdNetworkCapabilityDetector {
    private AdNetworkCapabilityDetector() {
    }

    /**
     * Any other network gets an empty name, which Class.forName cannot load, so detect marks that
     * network unavailable.
     */
    public static String getManagerHolderClassName(AdNetworkType network) {
        switch (network) {
            case AD_TAP:
                return "com.tapsdk.tapad.lib_tapadadapter.TapTapADNManagerHolder";
            case AD_CSJ:
                return "com.tapsdk.tapad.lib_csjadapter.TapCSJManagerHolder";
            case AD_GDT:
                return "com.tapsdk.tapad.lib_gdtadapter.TapGDTManagerHolder";
            case AD_BD:
                return "com.tapsdk.tapad.lib_bdadapter.TapBDManagerHolder";
            default:
                return "";
        }
    }

    public static Capability detect(AdNetworkType network) {
        Capability capability = new Capability(network);
        try {
            Class<?> holder = Class.forName(getManagerHolderClassName(network));
            // Each cast unboxes or narrows the result; a holder method that returns null or
            // another type throws, and that is caught below as unavailable.
            capability.platformSupported = (Boolean) call(holder, "dirichletPlatformSupported");
            capability.pinnedPartnerVersion = (String) call(holder, "dirichletPinnedPartnerVersion");
            capability.partnerVersionRule = (Integer) call(holder, "dirichletPartnerVersionRule");
            capability.adapterVersionRule = (Integer) call(holder, "dirichletAdapterVersionRule");
            capability.capabilityMask = (Integer) call(holder, "dirichletCapabilityMask");
            capability.actualPartnerVersion = (String) call(holder, "dirichletActualPartnerVersion");
            // available is set last, so only a holder that answers all six calls counts as
            // available.
            capability.available = true;
        } catch (Throwable absent) {
            // The holder or its SDK is missing from the app: the network stays unavailable.
            capability.available = false;
        }
        return capability;
    }

    private static Object call(Class<?> holder, String name) throws Exception {
        // getMethod finds only public methods, and invoke with a null target works only for static
        // ones.
        Method method = holder.getMethod(name);
        return method.invoke(null);
    }

    public static final class Capability {
        final AdNetworkType network;
        boolean available;
        boolean platformSupported;
        String pinnedPartnerVersion = "";
        public String actualPartnerVersion = "";
        int partnerVersionRule;
        int adapterVersionRule;
        int capabilityMask;

        Capability(AdNetworkType network) {
            this.network = network;
        }

        /**
         * baseset and the SDK version come from the caller, because the holder does not report
         * them.
         */
        AdapterRegistryNativeBridge.Fact toRegistryFact(boolean baseset, String sdkVersion) {
            AdapterRegistryNativeBridge.Fact fact = new AdapterRegistryNativeBridge.Fact();
            fact.networkId = network.getValue();
            fact.available = available;
            fact.platformSupported = platformSupported;
            fact.baseset = baseset;
            fact.sdkVersion = sdkVersion;
            fact.pinnedPartnerVersion = pinnedPartnerVersion;
            fact.actualPartnerVersion = actualPartnerVersion;
            fact.partnerVersionRule = partnerVersionRule;
            fact.adapterVersionRule = adapterVersionRule;
            fact.capabilityMask = capabilityMask;
            return fact;
        }

        public JSONObject toJson() {
            return toRegistryFact(false, "").toJson();
        }
    }
}
