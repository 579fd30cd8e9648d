// Stand-in for the Ionia identity service (resolve and enrich) on the local server: the eid is derived
// from the device ids of the resolve request, the device token from the eid and the enrich request. While a
// security package is served (over HTTPS on the loopback address, with a self-signed key made at run time by
// keytool), the platform state announces it with its size and SHA-256; its payloads are plain placeholders.
package com.taptap.stubs.server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class IdentEndpoints {
    public static final String RESOLVE_PATH = "/ionia/v1/resolve";
    public static final String ENRICH_PATH = "/ionia/v1/enrich";
    public static final String PACKAGE_PATH = "/ionia/v1/package";
    public static final String TRUST_PASSWORD = "ionia-stub";
    /** The PKCS12 store holding the package server's self-signed key and certificate, once one was served. */
    public static File trustStore;
    private static HttpsServer packageServer;
    private static JSONObject securityUpdate;

    /** eid to the enrich bodies received for it. */
    public static final Map<String, JSONObject> lastEnrich = new ConcurrentHashMap<>();
    /** Every enrich body received, in order. */
    public static final List<JSONObject> enriches = new CopyOnWriteArrayList<>();

    private IdentEndpoints() {
    }

    /** The platform state the Core hands on: Ionia pointed at this server, or null while none runs. */
    public static JSONObject platformState(long mediaId) throws JSONException {
        String url = System.getProperty(LocalServer.URL_PROPERTY);
        return url == null ? null : new JSONObject().put("ionia", new JSONObject().put("enabled", true)
                .put("base_url", url).put("resolve_path", RESOLVE_PATH).put("enrich_path", ENRICH_PATH)
                .put("media_id", String.valueOf(mediaId)).put("signal_mask", 0xC0000L)
                .put("provider_sensor_window_enabled", true)
                .put("provider_click_marker_enabled", true).put("provider_touch_enabled", true)
                .putOpt("security_update", securityUpdate));
    }

    /** Serves a security package of this version until stopSecurityPackage and returns its bytes. */
    public static synchronized byte[] serveSecurityPackage(long version) throws Exception {
        stopSecurityPackage();
        byte[] wasm = "ionia-wasm".getBytes(StandardCharsets.UTF_8);
        byte[] dex = "ionia-dex".getBytes(StandardCharsets.UTF_8);
        byte[] pkg = ByteBuffer.allocate(20 + wasm.length + dex.length).order(ByteOrder.LITTLE_ENDIAN)
                .put("ISB1".getBytes(StandardCharsets.UTF_8)).putLong(version).putInt(wasm.length)
                .putInt(dex.length).put(wasm).put(dex).array();
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        if (trustStore == null) trustStore = selfSignedKey(host);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(trustStore)) {
            keys.load(in, TRUST_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, TRUST_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        packageServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        packageServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        packageServer.createContext(PACKAGE_PATH, exchange -> {
            exchange.sendResponseHeaders(200, pkg.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(pkg);
            }
        });
        packageServer.start();
        securityUpdate = new JSONObject().put("enabled", true)
                .put("url", "https://" + host + ":" + packageServer.getAddress().getPort() + PACKAGE_PATH)
                .put("sha256", String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(pkg))))
                .put("size_bytes", pkg.length).put("bundle_version_code", version)
                .put("min_sdk_version_code", 1).put("max_sdk_version_code", Integer.MAX_VALUE);
        return pkg;
    }

    public static synchronized void stopSecurityPackage() {
        securityUpdate = null;
        if (packageServer != null) packageServer.stop(0);
        packageServer = null;
    }

    private static File selfSignedKey(String host) throws Exception {
        File store = File.createTempFile("ionia-package", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "ionia", "-keyalg", "EC", "-dname", "CN=" + host, "-ext", "SAN=ip:" + host,
                "-validity", "1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", TRUST_PASSWORD, "-keypass", TRUST_PASSWORD).redirectErrorStream(true).start();
        keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        return store;
    }

    public static void install(LocalServer server) {
        server.handle(RESOLVE_PATH, request -> json(() -> {
            JSONObject body = new JSONObject(request.body);
            String ids = body.optString("install_id") + "|" + body.optString("adn_id") + "|" + body.optString("oaid");
            if (ids.equals("||")) return new LocalServer.Response(400, "{\"error\":\"no device id\"}");
            String eid = "eid-" + hash(ids);
            lastEnrich.putIfAbsent(eid, new JSONObject());
            return new LocalServer.Response(200, new JSONObject().put("eid", eid).toString());
        }));
        server.handle(ENRICH_PATH, request -> json(() -> {
            JSONObject body = new JSONObject(request.body);
            String eid = body.optString("eid");
            if (!lastEnrich.containsKey(eid)) return new LocalServer.Response(403, "{\"error\":\"unknown eid\"}");
            lastEnrich.put(eid, body);
            enriches.add(body);
            String token = "dt-" + hash(eid + "|" + body.optString("correlation_id") + "|" + body.optInt("reason"));
            return new LocalServer.Response(200, new JSONObject().put("device_token", token).toString());
        }));
    }

    private interface JsonAnswer {
        LocalServer.Response answer() throws JSONException;
    }

    private static LocalServer.Response json(JsonAnswer answer) {
        try {
            return answer.answer();
        } catch (JSONException e) {
            return new LocalServer.Response(400, "{\"error\":\"bad json\"}");
        }
    }

    private static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest)).substring(0, 24);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
