// Stand-in for the native ad runtime (the .so behind DirichletRuntime) and the WASM core module it
// runs, which can't be had here. It keeps runtimes, bundles, modules, instances and surfaces by handle
// and, when the Java side calls a core export, drives HostAPIImpl the way the core does: it opens the
// ad screen or inline surface, builds the surface's views, reports callbacks, and issues HTTP and asset
// actions. Everything it reports comes from the calls and data it got. Bundles are UTF-8 JSON
// {"id", "entries": {path: text}}; security modules run ident's IoniaSecurityModule.
package com.tapsdk.tapad.internal.runtime;

import com.taptap.stubs.ionia.IoniaSecurityModule;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class NativeCore {
    static final Set<String> CORE_EXPORTS = new HashSet<>(Arrays.asList(
            "ad_create_instance", "ad_destroy_instance", "ad_load_normalized_interstitial_instance",
            "ad_provider_interstitial_event_instance", "ad_present_interstitial_instance_v2",
            "ad_render_interstitial", "ad_render_interstitial_with_safe_area", "ad_render_surface_with_safe_area",
            "ad_render_splash", "wasm_dispatch_envelope", "ad_load_normalized_splash_instance",
            "ad_present_splash_instance", "ad_load_normalized_reward_instance", "ad_provider_reward_event_instance",
            "ad_present_reward_instance"));
    private static final int CLOSE_VIEW = 3;
    private static final int MUTE_VIEW = 4;

    static final Map<Long, Runtime> RUNTIMES = new ConcurrentHashMap<>();
    static final Map<Long, Module> MODULES = new ConcurrentHashMap<>();
    static final Map<String, String> PUBLISHER_SETTINGS = new TreeMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(0x1000);
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static volatile long latest;

    private NativeCore() {
    }

    /** One native runtime: its host API, bundles, and what the Java side sent it. */
    public static final class Runtime {
        public volatile HostAPIImpl host;
        public volatile String assetDir;
        public volatile boolean securityHost;
        public final Map<String, Map<String, byte[]>> bundles = new ConcurrentHashMap<>();
        public final List<String> events = new CopyOnWriteArrayList<>();
        public final List<byte[]> assetFacts = new CopyOnWriteArrayList<>();
        public final Map<Integer, String> httpResponses = new ConcurrentHashMap<>();
    }

    static final class Module {
        final long ptr;
        final String name;
        final IoniaSecurityModule security;
        final Map<Integer, Instance> instances = new ConcurrentHashMap<>();

        Module(long ptr, String name, boolean security) {
            this.ptr = ptr;
            this.name = name;
            this.security = security ? new IoniaSecurityModule() : null;
        }
    }

    static final class Instance {
        byte[] creative;
        String meta;
        final List<String> providerEvents = new CopyOnWriteArrayList<>();
        final Map<Integer, Boolean> surfaces = new ConcurrentHashMap<>();
        final Set<Integer> rendered = ConcurrentHashMap.newKeySet();
        final Map<Integer, Long> splashCountdowns = new ConcurrentHashMap<>();
        volatile int rewardSurface = -1;
        volatile boolean rewardSettled;
        volatile boolean muted;
    }

    /** The runtime of the live DirichletRuntime, or null. */
    public static Runtime current() {
        return RUNTIMES.get(latest);
    }

    /** Test and host helper: a bundle file in the stand-in's format. */
    public static byte[] bundle(String id, String... pathsAndTexts) {
        try {
            JSONObject entries = new JSONObject();
            for (int i = 0; i + 1 < pathsAndTexts.length; i += 2) entries.put(pathsAndTexts[i], pathsAndTexts[i + 1]);
            return new JSONObject().put("id", id).put("entries", entries).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Puts the stand-in "core" bundle where a finished bundle update leaves it (hosts call this before init). */
    public static void installCoreBundle(android.content.Context context) {
        File file = new File(context.getFilesDir(), "dirichlet/bundles/core/current.bundle");
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write(bundle("core", CoreModuleSelector.WASM_ENTRY, "core"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the core does when its logic wants a URL: ask the host, the answer comes back by id. */
    public static int requestHttp(int method, String url, String headersJson, byte[] body) {
        int id = NEXT_ID.getAndIncrement();
        current().host.httpRequest(id, method, url, headersJson, body);
        return id;
    }

    /** The core hands an asset action ("DRAA") to the host; the fact comes back via submitAssetFact. */
    public static void requestAsset(byte[] action) {
        current().host.assetExecute(action);
    }

    // ---- DirichletRuntime natives ----

    static long init(int capacity) {
        if (capacity <= 0) return 0;
        long ptr = NEXT_HANDLE.getAndIncrement();
        RUNTIMES.put(ptr, new Runtime());
        latest = ptr;
        return ptr;
    }

    static void destroy(long ptr) {
        RUNTIMES.remove(ptr);
        MODULES.values().removeIf(m -> m.ptr == ptr);
    }

    static boolean loadBundle(long ptr, String id, byte[] manifest) {
        Runtime rt = RUNTIMES.get(ptr);
        if (rt == null || manifest == null) return false;
        try {
            JSONObject json = new JSONObject(new String(manifest, StandardCharsets.UTF_8));
            if (!id.equals(json.optString("id"))) return false;
            JSONObject entries = json.getJSONObject("entries");
            Map<String, byte[]> files = new ConcurrentHashMap<>();
            for (String key : iterable(entries.keys())) files.put(key, entries.getString(key).getBytes(StandardCharsets.UTF_8));
            rt.bundles.put(id, files);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static byte[] readAsset(long ptr, String bundleId, String path) {
        Runtime rt = RUNTIMES.get(ptr);
        Map<String, byte[]> files = rt == null ? null : rt.bundles.get(bundleId);
        return files == null ? null : files.get(path);
    }

    static long loadModuleFromBundle(long ptr, String bundleId, String entry, String name, int domain) {
        if (readAsset(ptr, bundleId, entry) == null) return 0;
        return addModule(ptr, name, domain != CoreModuleSelector.DOMAIN_CORE);
    }

    static long loadSecurityModule(long ptr, byte[] bytes, String name) {
        return RUNTIMES.containsKey(ptr) && bytes != null && bytes.length > 0 ? addModule(ptr, name, true) : 0;
    }

    private static long addModule(long ptr, String name, boolean security) {
        long handle = NEXT_HANDLE.getAndIncrement();
        MODULES.put(handle, new Module(ptr, name, security));
        return handle;
    }

    static void unloadModule(long ptr, String name) {
        MODULES.values().removeIf(m -> m.ptr == ptr && m.name.equals(name));
    }

    static void dispatchEvent(long ptr, int type, int[] args, String json) {
        Runtime rt = RUNTIMES.get(ptr);
        if (rt == null) return;
        rt.events.add(type + ":" + Arrays.toString(args) + (json == null ? "" : ":" + json));
        if (type == 16 && args != null && args.length == 3 && args[1] == 0 && args[2] == CLOSE_VIEW) {
            closeSurface(rt, args[0]);
        } else if (type == 16 && args != null && args.length == 3 && args[1] == 0 && args[2] == MUTE_VIEW) {
            toggleMute(rt, args[0]);
        } else if (type == 8 && args != null && args.length == 2) {
            Instance instance = instanceOf(args[0]);
            if (instance != null && Boolean.FALSE.equals(instance.surfaces.get(args[1]))) {
                instance.surfaces.put(args[1], true);
                rt.host.instanceCallback(args[0], "onAdClose", "{}");
            }
        }
    }

    static void dispatchHttpResponse(long ptr, int reqId, int code, int flags, String statusText, byte[] body) {
        Runtime rt = RUNTIMES.get(ptr);
        if (rt != null) rt.httpResponses.put(reqId, code + " " + statusText + " " + new String(body, StandardCharsets.UTF_8));
    }

    static boolean clearAssetCache(long ptr) {
        Runtime rt = RUNTIMES.get(ptr);
        File[] files = rt == null || rt.assetDir == null ? null : new File(rt.assetDir).listFiles();
        if (files == null) return false;
        for (File f : files) f.delete();
        return true;
    }

    static String publisherSettings() {
        synchronized (PUBLISHER_SETTINGS) {
            return new JSONObject(PUBLISHER_SETTINGS).toString();
        }
    }

    static boolean putPublisherSetting(String key, String value) {
        if (key == null || key.isEmpty()) return false;
        synchronized (PUBLISHER_SETTINGS) {
            if (value == null) PUBLISHER_SETTINGS.remove(key);
            else PUBLISHER_SETTINGS.put(key, value);
        }
        return true;
    }

    // ---- WasmModule natives ----

    static boolean hasFunction(long handle, String fn) {
        Module m = MODULES.get(handle);
        return m != null && m.security == null && CORE_EXPORTS.contains(fn);
    }

    static int call(long handle, String fn, Object[] args) {
        Module m = MODULES.get(handle);
        if (m == null || m.security != null || !CORE_EXPORTS.contains(fn)) throw new IllegalStateException("No export " + fn);
        Runtime rt = RUNTIMES.get(m.ptr);
        switch (fn) {
            case "ad_create_instance": {
                int id = NEXT_ID.getAndIncrement();
                m.instances.put(id, new Instance());
                return id;
            }
            case "ad_destroy_instance":
                return m.instances.remove(intArg(args, 0)) != null ? 1 : 0;
            case "ad_load_normalized_interstitial_instance":
            case "ad_load_normalized_splash_instance":
            case "ad_load_normalized_reward_instance": {
                Instance instance = m.instances.get(intArg(args, 0));
                byte[] creative = args.length > 1 && args[1] instanceof byte[] ? (byte[]) args[1] : null;
                if (instance == null || creative == null || creative.length == 0) return 0;
                instance.creative = creative;
                instance.meta = args.length > 2 ? String.valueOf(args[2]) : "{}";
                return 1;
            }
            case "ad_provider_interstitial_event_instance": {
                Instance instance = m.instances.get(intArg(args, 0));
                if (instance == null) return -1;
                instance.providerEvents.add(String.valueOf(args.length > 1 ? args[1] : null));
                return 1;
            }
            case "ad_present_interstitial_instance_v2": {
                int iid = intArg(args, 0);
                Instance instance = m.instances.get(iid);
                if (instance == null || instance.creative == null) return 0;
                int sid = NEXT_ID.getAndIncrement();
                String facts = String.valueOf(args.length > 1 ? args[1] : "");
                if (facts.contains("\"finishing\":true")) return ShowHostFacts.ADMISSION_REJECTED;
                String kind = facts.toUpperCase(java.util.Locale.US).contains("LANDSCAPE") ? "INTERSTITIAL_LANDSCAPE"
                        : "INTERSTITIAL_PORTRAIT";
                if (rt.host.openSurface(iid, sid, "ad_render_interstitial", kind, false) < 0) return -1;
                instance.surfaces.put(sid, false);
                rt.host.setFallbackDisplaySpec(sid, fallbackSpec(instance));
                return 1;
            }
            case "ad_present_splash_instance": {
                int iid = intArg(args, 0);
                Instance instance = m.instances.get(iid);
                if (instance == null || instance.creative == null) return 0;
                int sid = NEXT_ID.getAndIncrement();
                instance.surfaces.put(sid, false);
                instance.splashCountdowns.put(sid, args.length > 2 && args[2] instanceof Number ? ((Number) args[2]).longValue() : 0L);
                if (!rt.host.attachInlineSurface(iid, sid, "ad_render_splash", intArg(args, 1))) {
                    instance.surfaces.remove(sid);
                    return -1;
                }
                return 1;
            }
            case "ad_provider_reward_event_instance": {
                Instance instance = m.instances.get(intArg(args, 0));
                if (instance == null) return -1;
                String event = String.valueOf(args.length > 1 ? args[1] : null);
                instance.providerEvents.add(event);
                // The provider's video complete (kind 9) earns the reward.
                if (json(event).optInt("kind") == 9) settleReward(rt, instance);
                return 1;
            }
            case "ad_present_reward_instance": {
                int iid = intArg(args, 0);
                Instance instance = m.instances.get(iid);
                if (instance == null || instance.creative == null) return 0;
                String facts = String.valueOf(args.length > 1 ? args[1] : "");
                if (facts.contains("\"finishing\":true")) return ShowHostFacts.ADMISSION_REJECTED;
                int sid = NEXT_ID.getAndIncrement();
                instance.rewardSurface = sid;
                String kind = facts.contains("landscape") ? "REWARD_LANDSCAPE" : "REWARD_PORTRAIT";
                if (rt.host.openSurface(iid, sid, "ad_render", kind, false) < 0) return -1;
                instance.surfaces.put(sid, false);
                rt.host.setFallbackDisplaySpec(sid, fallbackSpec(instance));
                return 1;
            }
            default:
                render(rt, m, fn, args);
                return 0;
        }
    }

    /** Builds the surface: root, provider media (click area) and a close action, then reports show. */
    private static void render(Runtime rt, Module m, String fn, Object[] args) {
        if (!fn.startsWith("ad_render")) return;
        int iid = intArg(args, 0);
        int sid = intArg(args, 1);
        Instance instance = m.instances.get(iid);
        if (instance == null) return;
        float w = floatArg(args, 2);
        float h = floatArg(args, 3);
        float top = args.length > 4 ? floatArg(args, 4) : 0;
        float bottom = args.length > 6 ? floatArg(args, 6) : 0;
        boolean reward = instance.rewardSurface == sid;
        String format = fn.contains("interstitial") ? "interstitial" : fn.contains("splash") ? "splash"
                : reward ? "reward" : "surface";
        String media = "interstitial".equals(format) ? "interstitial.media.provider" : format + ".role.media";
        String size = "{\"width\":" + w + ",\"height\":" + (h - top - bottom) + ",\"top\":" + top + "}";
        boolean first = instance.rendered.add(sid);
        if (first) {
            instance.surfaces.putIfAbsent(sid, false);
            rt.host.viewCreate(sid, 1, 0, "frame", format + ".root");
            rt.host.viewCreate(sid, 2, 1, "media", media);
            rt.host.viewSetActionSlot(sid, 2, 1);
            boolean splash = instance.splashCountdowns.containsKey(sid);
            rt.host.viewCreate(sid, CLOSE_VIEW, 1, "text", format + (splash ? ".action.skip" : ".action.close"));
            rt.host.viewSetStyle(sid, CLOSE_VIEW, "text", splash ? "\u8df3\u8fc7" : "\u00d7");
            if (splash) {
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                    if (Boolean.FALSE.equals(instance.surfaces.get(sid))) {
                        instance.surfaces.put(sid, true);
                        rt.host.surfaceCallback(sid, "onAdTimeOver", "{}");
                        rt.host.surfaceCallback(sid, "onAdClose", "{}");
                    }
                }, instance.splashCountdowns.get(sid));
            }
            rt.host.viewSetProps(sid, CLOSE_VIEW, "{\"width\":-2,\"height\":-2,\"top\":" + top + "}");
            rt.host.viewSetActionSlot(sid, CLOSE_VIEW, 5);
            if (reward) {
                // The reward's close shows once the reward is earned; its mute control is the core's too.
                rt.host.viewSetStyle(sid, CLOSE_VIEW, "visibility", "hidden");
                rt.host.viewCreate(sid, MUTE_VIEW, 1, "text", "reward.action.mute");
                rt.host.viewSetStyle(sid, MUTE_VIEW, "text", "\u9759\u97f3");
                rt.host.viewSetProps(sid, MUTE_VIEW, "{\"width\":-2,\"height\":-2,\"top\":" + (top + 40) + "}");
                rt.host.viewSetActionSlot(sid, MUTE_VIEW, 5);
            }
        }
        rt.host.viewSetProps(sid, 2, size);
        if (!first) return;
        String ready = "interstitial".equals(format) ? "onProviderInterstitialSurfaceReady"
                : "splash".equals(format) ? "onProviderSplashSurfaceReady" : "onProviderSurfaceReady";
        rt.host.surfaceCallback(sid, ready, "{}");
        rt.host.surfaceCallback(sid, "onAdShow", "{\"instanceId\":" + iid + "}");
    }

    private static void closeSurface(Runtime rt, int sid) {
        for (Module m : MODULES.values()) {
            for (Instance instance : m.instances.values()) {
                if (Boolean.FALSE.equals(instance.surfaces.get(sid))
                        && (instance.rewardSurface != sid || instance.rewardSettled)) {
                    instance.surfaces.put(sid, true);
                    if (instance.splashCountdowns.containsKey(sid)) rt.host.surfaceCallback(sid, "onAdSkip", "{}");
                    rt.host.surfaceCallback(sid, "onAdClose", "{}");
                }
            }
        }
    }

    /** Settles a reward surface once, with the reward its load asked for (the candidate context of its track). */
    private static void settleReward(Runtime rt, Instance instance) {
        int sid = instance.rewardSurface;
        if (sid < 0 || instance.rewardSettled || !Boolean.FALSE.equals(instance.surfaces.get(sid))) return;
        instance.rewardSettled = true;
        JSONObject planned = ShadowMediationRuntimeCoreBridge.plannedReward(json(instance.meta).optString("track_id"));
        try {
            JSONObject payload = new JSONObject().put("success", planned != null)
                    .put("amount", planned == null ? 0 : planned.optInt("amount"))
                    .put("name", planned == null ? "" : planned.optString("name"))
                    .put("code", planned == null ? -1 : 0).put("message", planned == null ? "no candidate context" : "");
            rt.host.surfaceCallback(sid, "onRewardVerify", payload.toString());
        } catch (Exception ignored) {
            // the keys are literals
        }
        rt.host.viewSetStyle(sid, CLOSE_VIEW, "visibility", "visible");
    }

    private static void toggleMute(Runtime rt, int sid) {
        for (Module m : MODULES.values()) {
            for (Instance instance : m.instances.values()) {
                if (instance.rewardSurface == sid) {
                    instance.muted = !instance.muted;
                    rt.host.viewSetStyle(sid, MUTE_VIEW, "text", instance.muted ? "\u5f00\u542f\u58f0\u97f3" : "\u9759\u97f3");
                    rt.host.surfaceCallback(sid, "onProviderVideoMuteRequest", "{\"muted\":" + instance.muted + "}");
                }
            }
        }
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text == null ? "{}" : text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static Instance instanceOf(int iid) {
        for (Module m : MODULES.values()) {
            Instance instance = m.instances.get(iid);
            if (instance != null) return instance;
        }
        return null;
    }

    private static byte[] fallbackSpec(Instance instance) {
        try {
            return new JSONObject().put("title", "Ad " + instance.creative.length + " bytes")
                    .put("duration_ms", 5000).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static IoniaSecurityModule security(long handle) {
        Module m = MODULES.get(handle);
        return m == null ? null : m.security;
    }

    public static int settle(byte[] spec, int reason) {
        return reason == 1 || reason == 4 ? 1 : reason == 3 ? 3 : 2;
    }

    private static int intArg(Object[] args, int i) {
        return args != null && i < args.length && args[i] instanceof Number ? ((Number) args[i]).intValue() : -1;
    }

    private static float floatArg(Object[] args, int i) {
        return args != null && i < args.length && args[i] instanceof Number ? ((Number) args[i]).floatValue() : 0f;
    }

    private static <T> Iterable<T> iterable(java.util.Iterator<T> it) {
        return () -> it;
    }
}
