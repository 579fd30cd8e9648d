// Stand-in for the Baidu SDK's request parameters (com.baidu.mobads.sdk.api.RequestParameters).
package com.baidu.mobads.sdk.api;

import java.util.HashMap;
import java.util.Map;

public class RequestParameters {
    public final Map<String, String> extras;
    public final int width;
    public final int height;

    RequestParameters(Builder builder) {
        extras = builder.extras;
        width = builder.width;
        height = builder.height;
    }

    public static class Builder {
        private final Map<String, String> extras = new HashMap<>();
        private int width;
        private int height;

        public Builder addExtra(String key, String value) {
            extras.put(key, value);
            return this;
        }

        public Builder setWidth(int px) {
            width = px;
            return this;
        }

        public Builder setHeight(int px) {
            height = px;
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(this);
        }
    }
}
