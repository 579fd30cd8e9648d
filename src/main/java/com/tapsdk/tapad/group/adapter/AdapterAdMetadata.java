/*
 * Converts a provider's custom ad fields into this adapter layer's metadata keys. The request id
 * becomes the track id, the price is carried over, and the whole provider map is kept as a JSON
 * string.
 */
package com.tapsdk.tapad.group.adapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class AdapterAdMetadata {
    private static final String ADN_EXTRA_INFO = "adn_extra_info";
    private static final String ADN_PRICE = "adn_price";
    private static final String ADN_TRACK_ID = "adn_track_id";

    private AdapterAdMetadata() {
    }

    /**
     * A null input gives an immutable empty map. Otherwise a key is copied only when it is
     * present, so an empty input yields a map holding only the extra-info JSON.
     */
    public static Map<String, Object> fromProvider(Map<String, Object> custom) {
        if (custom == null) {
            return Collections.emptyMap();
        }
        HashMap<String, Object> metadata = new HashMap<>();
        if (custom.containsKey("request_id")) {
            metadata.put(ADN_TRACK_ID, custom.get("request_id"));
        }
        if (custom.containsKey("price")) {
            metadata.put(ADN_PRICE, custom.get("price"));
        }
        metadata.put(ADN_EXTRA_INFO, new JSONObject(custom).toString());
        return metadata;
    }
}
