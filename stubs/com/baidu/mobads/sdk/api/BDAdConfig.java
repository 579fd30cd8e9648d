// Stand-in for the Baidu SDK's init entry (com.baidu.mobads.sdk.api.BDAdConfig): init answers the
// listener from the app id it was given.
package com.baidu.mobads.sdk.api;

import android.content.Context;

public class BDAdConfig {
    /** The Baidu SDK version this stand-in reports. */
    public static volatile String sdkVersion = "9.3.9";
    public static volatile BDAdConfig current;
    public final String appsid;
    public final String appName;
    private final BDAdInitListener listener;

    BDAdConfig(Builder builder) {
        appsid = builder.appsid;
        appName = builder.appName;
        listener = builder.listener;
    }

    public static String getSDKVersion() {
        return sdkVersion;
    }

    public void init() {
        if (appsid == null || appsid.isEmpty()) {
            if (listener != null) {
                listener.fail();
            }
            return;
        }
        current = this;
        if (listener != null) {
            listener.success();
        }
    }

    public interface BDAdInitListener {
        void success();

        void fail();
    }

    public static class Builder {
        private String appsid;
        private String appName;
        private BDAdInitListener listener;

        public Builder setAppsid(String id) {
            appsid = id;
            return this;
        }

        public Builder setAppName(String name) {
            appName = name;
            return this;
        }

        public Builder setBDAdInitListener(BDAdInitListener l) {
            listener = l;
            return this;
        }

        /**
         * The context is ignored in this stub, whereas the real builder takes it to set up the
         * SDK.
         */
        public BDAdConfig build(Context context) {
            return new BDAdConfig(this);
        }
    }
}
