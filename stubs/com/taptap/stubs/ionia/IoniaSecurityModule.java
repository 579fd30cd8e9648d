// Stand-in for the closed Ionia WASM security module: a plain Java version of its command protocol, one
// per security module the runtime stand-in (NativeCore) loads; ShadowWasmModule hands it the security
// calls. Requests are built unsealed (JSON over HTTP to the base URL the config names).
package com.taptap.stubs.ionia;

import android.view.MotionEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class IoniaSecurityModule {

    /** One behaviour window: the granted mask, its touches and click markers. */
    public static final class Window {
        public final String adId;
        public long mask;
        public int touches;
        public final List<Integer> clicks = new ArrayList<>();
        boolean delivered;

        Window(String adId, long mask) {
            this.adId = adId;
            this.mask = mask;
        }
    }

    private static final List<IoniaSecurityModule> LOADED = new CopyOnWriteArrayList<>();

    public IoniaSecurityModule() {
        LOADED.add(this);
    }

    /** Every module loaded in this process, oldest first. */
    public static List<IoniaSecurityModule> loaded() {
        return LOADED;
    }

    public String eid = "";
    public String deviceToken = "";
    public long signalMask;
    public boolean sessionStarted;
    public final Map<String, Window> open = new LinkedHashMap<>();
    public final Map<String, Window> closed = new LinkedHashMap<>();
    private int profileStatus = 0;

    public synchronized byte[] exec(int cmd, byte[] in) {
        ByteBuffer buf = ByteBuffer.wrap(in == null ? new byte[0] : in).order(ByteOrder.LITTLE_ENDIAN);
        switch (cmd) {
            case 1: sessionStarted = true; signalMask = buf.getLong(4); return ok();
            case 2: eid = utf8(in); return ok();
            case 3: deviceToken = utf8(in); return ok();
            case 18: return String.valueOf(closed.size()).getBytes(StandardCharsets.UTF_8);
            case 19: return deliveredIds(0x40000L);
            case 25: return deliveredIds(0x80000L);
            case 145: case 22: confirm(utf8(in)); return ok();
            case 21: {
                Window w = open.remove(utf8(in));
                if (w != null) closed.put(w.adId, w);
                return ok();
            }
            case 24: return applyProfile(in);
            case 26: return new byte[]{(byte) profileStatus};
            case 27: signalMask = buf.getLong(0); return ok();
            case 28: {
                String adId = str(buf);
                Window w = open.get(adId);
                if (w != null) w.clicks.add(buf.getInt());
                return ok();
            }
            case 29: return (signalMask & 0x200000L) == 0 ? new byte[0] : installedApps();
            case 30: case 31: {
                buf.getInt();
                long mask = buf.getLong();
                String adId = str(buf);
                if (cmd == 30) open.put(adId, new Window(adId, mask));
                else if (open.containsKey(adId)) open.get(adId).mask = mask;
                return ok();
            }
            default: return new byte[0];
        }
    }

    /** Resolve (16) sends the ids JSON as is; enrich (17) decodes its input and adds the closed windows. */
    public synchronized Request buildHttpRequest(int cmd, byte[] in, String baseUrl, String path, String mediaId) {
        if (!sessionStarted || baseUrl == null || baseUrl.isEmpty()) return null;
        try {
            JSONObject body;
            if (cmd == 16) {
                body = new JSONObject(utf8(in));
            } else if (cmd == 17) {
                if (eid.isEmpty()) return null;
                ByteBuffer buf = ByteBuffer.wrap(in).order(ByteOrder.LITTLE_ENDIAN);
                buf.getInt();
                body = new JSONObject().put("eid", eid).put("reason", buf.getInt()).put("attempt", buf.getInt());
                buf.getLong();
                buf.getLong();
                body.put("correlation_id", str(buf)).put("ad_id", str(buf)).put("oaid", str(buf));
                str(buf);
                body.put("install_id", str(buf)).put("adn_id", str(buf));
                body.put("extra_bytes", buf.getInt());
                JSONArray windows = new JSONArray();
                for (Window w : closed.values()) {
                    w.delivered = true;
                    windows.put(new JSONObject().put("ad_id", w.adId).put("mask", w.mask)
                            .put("touches", w.touches).put("clicks", new JSONArray(w.clicks)));
                }
                body.put("windows", windows).put("signal_mask", signalMask);
            } else {
                return null;
            }
            body.put("media_id", mediaId == null ? "" : mediaId);
            return new Request.Builder().url(baseUrl + path)
                    .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized boolean recordMotionEvent(String adId, MotionEvent event) {
        Window w = open.get(adId);
        if (w == null || (w.mask & 0x80000L) == 0) return false;
        w.touches++;
        return true;
    }

    private byte[] applyProfile(byte[] in) {
        try {
            new JSONObject(utf8(in));
            profileStatus = 0;
            return MessageDigest.getInstance("SHA-256").digest(in);
        } catch (Exception e) {
            profileStatus = 1;
            return new byte[0];
        }
    }

    private byte[] deliveredIds(long bit) {
        StringBuilder ids = new StringBuilder();
        for (Window w : closed.values()) {
            if (w.delivered && (w.mask & bit) != 0) ids.append(ids.length() == 0 ? "" : "\n").append(w.adId);
        }
        return ids.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void confirm(String ids) {
        for (String id : ids.split("\n")) closed.remove(id);
    }

    private static byte[] installedApps() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<String> names = new ArrayList<>();
        RuntimeEnvironment.getApplication().getPackageManager().getInstalledPackages(0)
                .forEach(info -> names.add(info.packageName));
        out.writeBytes(le32(names.size()));
        for (String name : names) {
            byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
            out.writeBytes(le32(bytes.length));
            out.writeBytes(bytes);
        }
        return out.toByteArray();
    }

    private static byte[] le32(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    private static String str(ByteBuffer buf) {
        byte[] bytes = new byte[buf.getInt()];
        buf.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String utf8(byte[] in) {
        return in == null ? "" : new String(in, StandardCharsets.UTF_8);
    }

    private static byte[] ok() {
        return new byte[]{1};
    }
}
