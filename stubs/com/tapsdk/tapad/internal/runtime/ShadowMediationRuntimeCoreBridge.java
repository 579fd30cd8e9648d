// Stand-in for the shared native mediation Core behind MediationRuntimeCoreBridge (and, through it,
// MediationControlBridge, PublisherSettingsBridge and the AdapterRegistryNativeBridge sessions): a
// Robolectric shadow of its one native entry that keeps the Core's state in memory and answers each
// operation from what it was handed. Its telemetry goes back through the Core telemetry bridges: each
// candidate fact as an envelope, and an ADN event for each planned candidate and each admitted show.
package com.tapsdk.tapad.internal.runtime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * All Core state lives in static fields, guarded by the class lock that nativeCall holds.
 * Robolectric's reset() clears that state between tests. The public observations, candidateFacts
 * and calls lists record what the Core was handed, so tests can inspect it. Each operation name
 * maps to one branch of handle. A status of 0 means success; a negative status comes with a
 * message in the output.
 */
@Implements(MediationRuntimeCoreBridge.class)
public class ShadowMediationRuntimeCoreBridge {
    /** Third-party networks (CSJ, GDT, Baidu) the Core starts on the first load of an origin. */
    private static final int[] DEFERRED_NETWORKS = {2, 3, 4};
    private static final String[] NETWORK_NAMES = {"", "tap", "csj", "gdt", "bd"};

    public static final List<JSONObject> observations = new CopyOnWriteArrayList<>();
    public static final List<JSONObject> candidateFacts = new CopyOnWriteArrayList<>();
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    private static JSONObject origin;
    private static String baseData = "";
    private static final Map<String, String> settings = new LinkedHashMap<>();
    private static boolean personalized = true;
    private static final Set<Long> claimedEpochs = new HashSet<>();
    private static final Map<Long, Registry> registries = new HashMap<>();
    private static final Set<String> billed = new HashSet<>();
    private static final Set<String> shownTracks = new HashSet<>();
    private static final Map<Long, String> leases = new HashMap<>();
    private static final Map<String, JSONObject> plannedRewards = new HashMap<>();
    private static long nextHandle = 1;

    private static final class Registry {
        final Map<Integer, Integer> tokenToNetwork = new LinkedHashMap<>();
        final Set<Integer> initialized = new HashSet<>();
        int count;
        int ready;
        int failed;
        int unavailable;
    }

    @Resetter
    public static synchronized void reset() {
        observations.clear();
        candidateFacts.clear();
        calls.clear();
        origin = null;
        baseData = "";
        settings.clear();
        personalized = true;
        claimedEpochs.clear();
        registries.clear();
        billed.clear();
        shownTracks.clear();
        leases.clear();
        plannedRewards.clear();
    }

    @Implementation
    protected static synchronized String nativeCall(String op, String inputJson) {
        calls.add(op);
        try {
            JSONObject in = new JSONObject(inputJson);
            JSONObject out = new JSONObject();
            int status = handle(op, in, out);
            return new JSONObject().put("status", status).put("output", out).toString();
        } catch (JSONException e) {
            return "{\"status\":-9661,\"output\":{\"message\":\"invalid_input\"}}";
        }
    }

    private static int handle(String op, JSONObject in, JSONObject out) throws JSONException {
        switch (op) {
            case "initialize_origin":
                if (in.optLong("media_id") <= 0) {
                    out.put("message", "invalid media id");
                    return -9601;
                }
                origin = in;
                settings.clear();
                out.put("deferred_adapter_start_version", 1).put("initialize_direct", true)
                        .put("adapter_commands", new JSONArray()).put("show_adn_version_mismatch_toast", true)
                        .put("platform_state", com.taptap.stubs.server.IdentEndpoints.platformState(in.optLong("media_id")));
                return 0;
            case "bind_platform_effects":
            case "update_deferred_adapter_facts":
            case "reward_verification":
                return 0;
            case "project_publisher_settings":
                baseData = in.optString("data", "");
                projection(out);
                return 0;
            case "project_current_publisher_settings":
                projection(out);
                return 0;
            case "put_publisher_setting":
                return putSetting(in.optString("key"), in.optString("value"));
            case "adapter_registry_begin":
                return begin(in.getJSONArray("facts"), out);
            case "adapter_registry_apply":
                return apply(in.getLong("session"), in.getInt("lifecycle_token"), in.getBoolean("success"), out);
            case "adapter_registry_close": {
                Registry registry = registries.remove(in.getLong("session"));
                JSONArray commands = new JSONArray();
                if (registry != null) {
                    for (int network : registry.initialized) {
                        commands.put(command(network, 5, 0, 0, false));
                    }
                    counts(registry, out);
                }
                out.put("commands", commands);
                return 0;
            }
            case "adapter_registry_abort":
                registries.remove(in.getLong("session"));
                return 0;
            case "adapter_registry_observation":
                observations.add(in);
                return 0;
            case "resolve_adapter_registry_terminal": {
                boolean ok = in.getInt("ready") > 0;
                out.put("succeeded", ok).put("code", ok ? 0 : -9503)
                        .put("message", ok ? "" : "no ad network initialized");
                return 0;
            }
            case "claim_deferred_adapters":
                return claimDeferred(in.getLong("epoch"), out);
            case "prepare_load":
                return prepareLoad(in, out);
            case "candidate_fact": {
                candidateFacts.add(in);
                int fact = in.optInt("fact_id");
                JSONObject envelope = new JSONObject().put("env", "prod").put("fact_id", fact)
                        .put("event_hash", Integer.toHexString(("fact_" + fact).hashCode()))
                        .put("fields", in.optJSONObject("fields"));
                CoreMediationTelemetryBridge.report(envelope.toString().getBytes(StandardCharsets.UTF_8));
                return 0;
            }
            case "claim_provider_billing":
                out.put("claimed", billed.add(in.optString("track_id")));
                return 0;
            case "show_admission_ready":
                out.put("ready", !shownTracks.contains(in.optString("track_id")));
                return 0;
            case "show_admission_claim": {
                String track = in.optString("track_id");
                if (!shownTracks.add(track)) {
                    out.put("message", "already shown");
                    return -9670;
                }
                long token = nextHandle++;
                leases.put(token, track);
                CoreAdnTelemetryBridge.reportEvents(new JSONArray().put(new JSONObject().put("event", "adn_show")
                        .put("track_id", track)).toString());
                out.put("token", token).put("screen_count", 1);
                return 0;
            }
            case "show_admission_release":
                leases.remove(in.optLong("token"));
                return 0;
            case "normalize_provider_creative":
                out.put("creative", in);
                return 0;
            case "resolve_reward_callback":
                out.put("commands", rewardCommands(in));
                return 0;
            default:
                out.put("message", "unknown operation " + op);
                return -9661;
        }
    }

    private static void projection(JSONObject out) throws JSONException {
        String effective = baseData;
        if (!settings.isEmpty()) {
            JSONObject merged;
            try {
                merged = new JSONObject(baseData);
            } catch (JSONException notJson) {
                merged = new JSONObject();
                if (!baseData.isEmpty()) {
                    merged.put("data", baseData);
                }
            }
            for (Map.Entry<String, String> entry : settings.entrySet()) {
                merged.put(entry.getKey(), entry.getValue());
            }
            effective = merged.toString();
        }
        out.put("schema_version", 1).put("owner", "shared_rust").put("kind", "publisher_settings")
                .put("effective_data", effective).put("is_personalized_ad_enabled", personalized);
    }

    private static int putSetting(String key, String value) {
        if (key.isEmpty() || !key.matches("[A-Za-z0-9_.-]+") || value.length() > 4096) {
            return -9661;
        }
        if (key.equals("personalized_ad")) {
            if (!value.equals("0") && !value.equals("1")) {
                return -9661;
            }
            personalized = value.equals("1");
        }
        settings.put(key, value);
        return 0;
    }

    private static JSONObject command(int network, int command, int reason, int token, boolean advisory)
            throws JSONException {
        return new JSONObject().put("network_id", network).put("command", command).put("reason", reason)
                .put("lifecycle_token", token).put("partner_version_advisory", advisory);
    }

    private static void counts(Registry registry, JSONObject out) throws JSONException {
        out.put("ready", registry.ready).put("failed", registry.failed).put("unavailable", registry.unavailable)
                .put("terminal", registry.ready + registry.failed + registry.unavailable == registry.count);
    }

    private static int begin(JSONArray facts, JSONObject out) throws JSONException {
        Registry registry = new Registry();
        long handle = nextHandle++;
        registry.count = facts.length();
        JSONArray commands = new JSONArray();
        for (int i = 0; i < facts.length(); i++) {
            JSONObject fact = facts.getJSONObject(i);
            int network = fact.getInt("network_id");
            if (!fact.optBoolean("available") || !fact.optBoolean("platform_supported")) {
                registry.unavailable++;
                commands.put(command(network, 4, fact.optBoolean("available") ? 2 : 1, 0, false));
                continue;
            }
            int token = (int) nextHandle++;
            registry.tokenToNetwork.put(token, network);
            registry.initialized.add(network);
            boolean mismatch = !fact.optString("pinned_partner_version")
                    .equals(fact.optString("actual_partner_version"));
            commands.put(command(network, 1, 0, token, mismatch));
        }
        registries.put(handle, registry);
        out.put("session", handle).put("commands", commands);
        counts(registry, out);
        return 0;
    }

    private static int apply(long session, int token, boolean success, JSONObject out) throws JSONException {
        Registry registry = registries.get(session);
        Integer network = registry == null ? null : registry.tokenToNetwork.remove(token);
        if (network == null) {
            return -9504;
        }
        if (success) {
            registry.ready++;
        } else {
            registry.failed++;
            registry.initialized.remove(network);
        }
        out.put("commands", new JSONArray().put(command(network, success ? 2 : 3, success ? 0 : 10, token, false)));
        counts(registry, out);
        return 0;
    }

    private static int claimDeferred(long epoch, JSONObject out) throws JSONException {
        if (origin == null || origin.optLong("epoch") != epoch) {
            out.put("claimed", false);
            return 0;
        }
        if (!claimedEpochs.add(epoch)) {
            out.put("claimed", false);
            return 0;
        }
        JSONArray commands = new JSONArray();
        for (int network : DEFERRED_NETWORKS) {
            commands.put(new JSONObject().put("network_type", network)
                    .put("network_media_id", NETWORK_NAMES[network] + origin.optLong("media_id"))
                    .put("channel", 0).put("is_can_user_record_audio", false).put("is_allow_show_notify", true)
                    .put("is_can_use_phone_mac_address", false).put("is_personal_sever_ad", true)
                    .put("is_adx_server_ad", false).put("is_can_listening_install", false).put("theme", 0)
                    .put("direct_download_net_type", 4).put("is_support_multi_process", false)
                    .put("is_soate", true).put("sdk_version_no_limited", false));
        }
        out.put("claimed", true).put("initialize_direct", false).put("adapter_commands", commands)
                .put("show_adn_version_mismatch_toast", true);
        return 0;
    }

    private static int prepareLoad(JSONObject in, JSONObject out) throws JSONException {
        JSONArray ready = in.optJSONArray("ready_network_ids");
        if (origin == null || ready == null || ready.length() == 0) {
            out.put("message", "sdk_not_initialized");
            return -1;
        }
        JSONArray candidates = new JSONArray();
        for (int i = 0; i < ready.length(); i++) {
            int network = ready.getInt(i);
            String trackId = UUID.randomUUID().toString();
            plannedRewards.put(trackId, new JSONObject().put("amount", in.optInt("reward_amount"))
                    .put("name", in.optString("reward_name", "")));
            // GDT's fullscreen ads are self-rendered; CSJ offers both, and spaces with odd ids are set
            // up self-rendered there.
            candidates.put(new JSONObject().put("network_id", network)
                    .put("placement_id", NETWORK_NAMES[network] + in.optLong("space_id"))
                    .put("track_id", trackId)
                    .put("self_rendered", network == 3 || network == 2 && in.optLong("space_id") % 2 == 1));
        }
        out.put("request_id", UUID.randomUUID().toString()).put("ad_type", in.optString("ad_type"))
                .put("candidates", candidates);
        JSONArray adnEvents = new JSONArray();
        for (int i = 0; i < candidates.length(); i++) {
            adnEvents.put(new JSONObject(candidates.getJSONObject(i).toString()).put("event", "adn_request")
                    .put("ad_type", in.optString("ad_type")));
        }
        CoreAdnTelemetryBridge.reportEvents(adnEvents.toString());
        return 0;
    }

    /** The reward the load of a track asked for: the candidate context the ad core settles a reward with. */
    static synchronized JSONObject plannedReward(String trackId) {
        return plannedRewards.get(trackId);
    }

    private static JSONObject named(String name, JSONObject payload) throws JSONException {
        return new JSONObject().put("name", name).put("payload", payload == null ? new JSONObject() : payload);
    }

    private static JSONArray rewardCommands(JSONObject fact) throws JSONException {
        JSONArray commands = new JSONArray();
        switch (fact.optString("event")) {
            case "show":
                commands.put(named("onAdShow", null));
                break;
            case "click":
                commands.put(named("onAdClick", null));
                break;
            case "reward": {
                JSONObject payload = new JSONObject();
                for (Iterator<String> keys = fact.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    payload.put(key, fact.get(key));
                }
                commands.put(named("onRewardVerify", payload).put("submit_reward_verification",
                        fact.optBoolean("success")));
                break;
            }
            case "provider_close":
                commands.put(named("evaluateProviderClose", null));
                break;
            case "close":
                commands.put(named("onAdClose", null));
                commands.put(named("disposeRewardSession", null));
                break;
            case "destroy":
                // Callbacks already on their way (a close being delivered) go out before teardown.
                commands.put(named("disposeRewardResources", new JSONObject().put("preserve_callbacks", true)
                        .put("retention_ms", 300).put("token", nextHandle++)));
                break;
            case "destroy_timeout":
                commands.put(named("disposeRewardSession", null));
                break;
            default:
                break;
        }
        return commands;
    }
}
