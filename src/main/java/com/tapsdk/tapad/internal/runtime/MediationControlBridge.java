/*
 * Turns mediation steps into named calls on the runtime core bridge, each with a JSON input built
 * from the host's config or request. The two methods taking a Callback answer on the calling
 * thread from the call's result: success passes the output object, failure the status and the
 * output's message with no throwable. The other submissions ignore the result, and the two collect
 * methods only build JSON strings from detected capabilities without calling the core.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.AdType;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.config.AdNetworkCapabilityDetector;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/** Control plane of the shared native mediation Core: origin, load planning and facts. */
public final class MediationControlBridge {
    public interface Callback {
        void onReady(JSONObject projection);

        void onError(int status, String message, Throwable error);
    }

    private MediationControlBridge() {
    }

    /**
     * A failure whose output has no message field reports an empty message.
     */
    private static void answer(MediationRuntimeCoreBridge.Result result, Callback callback) {
        if (result.isSuccess()) {
            callback.onReady(result.output);
        } else {
            callback.onError(result.status, result.output.optString("message", ""), null);
        }
    }

    public static void initializeOrigin(Context context, long epoch, DirichletAdConfig config, Callback callback) {
        // The context supplies only the package name; the epoch and all config fields pass through
        // as given.
        answer(MediationRuntimeCoreBridge.call("initialize_origin", MediationRuntimeCoreBridge.json(
                "epoch", epoch,
                "package_name", context.getPackageName(),
                "media_id", config.mMediaId,
                "media_key", config.mMediaKey,
                "media_name", config.mMediaName,
                "tap_client_id", config.mTapClientId,
                "debug", config.mIsDebug,
                "data", config.data)), callback);
    }

    public static void prepareLoad(Context context, DirichletAdRequest request, AdType adType,
            long registryEpoch, List<Integer> readyNetworkIds, Callback callback) {
        // The ad type goes by its enum constant name, and the ready networks become a JSON array
        // such as [1, 4].
        answer(MediationRuntimeCoreBridge.call("prepare_load", MediationRuntimeCoreBridge.json(
                "registry_epoch", registryEpoch,
                "ad_type", adType.name(),
                "space_id", request.spaceId,
                "extra1", request.extra1,
                "reward_name", request.rewardName,
                "reward_amount", request.rewardAmount,
                "user_id", request.userId,
                "ready_network_ids", new JSONArray(readyNetworkIds))), callback);
    }

    public static void submitAdapterRegistryObservation(JSONObject observation) {
        MediationRuntimeCoreBridge.call("adapter_registry_observation", observation);
    }

    /** One entry per detected network: its registry fact, as the Core reads them. */
    public static String collectAdapterCapabilityFacts(
            Map<AdNetworkType, AdNetworkCapabilityDetector.Capability> capabilities) {
        JSONArray facts = new JSONArray();
        for (Map.Entry<AdNetworkType, AdNetworkCapabilityDetector.Capability> entry : capabilities.entrySet()) {
            // Networks with a null capability are skipped, so the array can be shorter than the
            // map.
            if (entry.getValue() != null) {
                facts.put(entry.getValue().toJson());
            }
        }
        return facts.toString();
    }

    /** The SDK versions found for the deferred networks, keyed by network id. */
    public static String collectDeferredSdkInfo(
            Map<AdNetworkType, AdNetworkCapabilityDetector.Capability> capabilities) {
        JSONObject info = new JSONObject();
        for (Map.Entry<AdNetworkType, AdNetworkCapabilityDetector.Capability> entry : capabilities.entrySet()) {
            try {
                // Keys are the network's value as text; a network with no capability maps to an
                // empty string, e.g. {"3":""}.
                info.put(String.valueOf(entry.getKey().getValue()),
                        entry.getValue() == null ? "" : entry.getValue().actualPartnerVersion);
            } catch (Exception ignored) {
                // keys are never null
            }
        }
        return info.toString();
    }

    public static void submitCandidateFact(int factId, Map<String, Object> fields) {
        JSONObject input = MediationRuntimeCoreBridge.json("fact_id", factId);
        try {
            // The field map is wrapped in a JSON object under "fields", next to the fact id.
            input.put("fields", new JSONObject(fields));
        } catch (Exception ignored) {
            // the key is a literal
        }
        MediationRuntimeCoreBridge.call("candidate_fact", input);
    }

    /**
     * Only the track id is sent; the result of the call is not checked.
     */
    public static void submitRewardVerification(String trackId) {
        MediationRuntimeCoreBridge.call("reward_verification", MediationRuntimeCoreBridge.json("track_id", trackId));
    }
}
