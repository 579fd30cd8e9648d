/*
 * Drives the runtime's host side from the test the way the core would: HTTP requests through
 * NativeCore.requestHttp, asset actions encoded as little-endian binary records, scoped
 * private-file queries, and the two telemetry bridges. Each test starts the runtime through
 * RuntimeTestSupport. The shared teardown destroys the singleton, so no test sees another's
 * runtime state. Answers that arrive asynchronously are read from collections on
 * NativeCore.current() and polled with RuntimeTestSupport.await until the expected count is
 * reached.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.taptap.stubs.server.LocalServer;
import com.taptap.stubs.server.RuntimeEndpoints;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HostTransportTest {
    /**
     * Each test sets this from RuntimeTestSupport.start(). The teardown destroys the singleton
     * directly, so it also works for a test that never assigns this field.
     */
    private DirichletRuntime runtime;

    @After
    public void tearDown() {
        DirichletRuntime.getInstance().destroy();
    }

    @Test
    public void coreHttpRequestsReachTheServerAndAnswersComeBackByIdWithoutFollowingRedirects() throws Exception {
        LocalServer server = LocalServer.start();
        RuntimeEndpoints.install(server);
        runtime = RuntimeTestSupport.start();
        // Each call returns a request id at once, and the answer lands later in httpResponses
        // under that id. The echo endpoint reports method code 1 as POST and the 5-byte body
        // "hello" as length 5.
        int echo = NativeCore.requestHttp(1, server.baseUrl() + "/runtime/echo",
                "{\"content-type\":\"text/plain\"}", "hello".getBytes(StandardCharsets.UTF_8));
        int redirect = NativeCore.requestHttp(0, server.baseUrl() + "/runtime/redirect?to=/next", "{}", null);
        int badUrl = NativeCore.requestHttp(0, "no url", null, null);
        int badMethod = NativeCore.requestHttp(7, server.baseUrl() + "/runtime/echo", null, null);
        // An answer is its status, location and body joined by single spaces, so an empty part
        // leaves two spaces, as in "200  {...}" or "-6  ".
        Map<Integer, String> answers = NativeCore.current().httpResponses;
        // Waiting for all four ids shows that the bad URL and method code 7 still get an answer
        // instead of being dropped.
        RuntimeTestSupport.await(() -> answers.size() == 4);
        assertEquals("200  {\"method\":\"POST\",\"length\":5,\"type\":\"text/plain\"}", answers.get(echo));
        // The 302 with location /next and an empty body shows that the redirect was reported, not
        // followed.
        assertEquals("302 /next ", answers.get(redirect));
        assertEquals("-6  ", answers.get(badUrl));
        assertEquals("-6  ", answers.get(badMethod));
    }

    @Test
    public void assetProbeReportsLottieSizeAndRejectsPlainHttpDownloads() throws Exception {
        runtime = RuntimeTestSupport.start();
        Context ctx = RuntimeEnvironment.getApplication();
        File lottie = new File(ctx.getCacheDir(), "a.json");
        // The probe reads width and height from this Lottie JSON, and the fact must echo back 320
        // and 240.
        Files.write(lottie.toPath(), "{\"w\":320,\"h\":240,\"layers\":[]}".getBytes(StandardCharsets.UTF_8));
        // Op 2, kind 4, token 11 probes the local file. The empty staging path is encoded as a
        // zero-length field.
        NativeCore.requestAsset(action(2, 4, 11, lottie.getAbsolutePath(), ""));
        // Token 12 asks to download a plain http URL into the cache, and the test expects this
        // request to be refused.
        NativeCore.requestAsset(action(1, 1, 12, "http://cdn.example/a.png", new File(ctx.getCacheDir(), "b").getPath()));
        RuntimeTestSupport.await(() -> NativeCore.current().assetFacts.size() == 2);
        for (byte[] fact : NativeCore.current().assetFacts) {
            // Facts are little-endian like the actions: magic at offset 0, a result byte at 6, the
            // echoed token at 8, and, for the probe, width and height as ints at 20 and 24.
            ByteBuffer in = ByteBuffer.wrap(fact).order(ByteOrder.LITTLE_ENDIAN);
            long token = in.getLong(8);
            assertEquals("DRAF", new String(fact, 0, 4, StandardCharsets.US_ASCII));
            // The probe must report result 1 and the http download result 3. Because the order of
            // the two facts is not fixed, the token tells them apart.
            assertEquals(token == 11 ? 1 : 3, fact[6]);
            if (token == 11) {
                assertEquals(320, in.getInt(20));
                assertEquals(240, in.getInt(24));
            }
        }
        assertTrue(runtime.clearAssetCache());
    }

    /**
     * Encodes one asset action as a 48-byte little-endian header followed by the UTF-8 source and
     * staging strings. The header holds the magic "DRAA", version short 1, an op byte and a kind
     * byte, the token, three longs fixed at 1, 1<<20 = 1048576 and 10000, and the two string
     * lengths. A 10-byte source with empty staging gives a 58-byte array.
     */
    private static byte[] action(int op, int kind, long token, String src, String staging) {
        byte[] s = src.getBytes(StandardCharsets.UTF_8);
        byte[] t = staging.getBytes(StandardCharsets.UTF_8);
        ByteBuffer out = ByteBuffer.allocate(48 + s.length + t.length).order(ByteOrder.LITTLE_ENDIAN);
        out.put("DRAA".getBytes(StandardCharsets.US_ASCII)).putShort((short) 1).put((byte) op).put((byte) kind)
                .putLong(token).putLong(1).putLong(1 << 20).putLong(10_000).putInt(s.length).putInt(t.length)
                .put(s).put(t);
        return out.array();
    }

    @Test
    public void privateFileQueriesStayInsideTheirScope() throws Exception {
        runtime = RuntimeTestSupport.start();
        Context ctx = RuntimeEnvironment.getApplication();
        File file = new File(ctx.getFilesDir(), "v/a.bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[7]);
        HostAPIImpl host = NativeCore.current().host;
        // Op 3 on the 7-byte file returns its size, 7, and op 2 on the directory v returns 1.
        assertEquals(7, host.privateFile(3, "{\"scope\":\"files\",\"path\":\"v/a.bin\"}"));
        assertEquals(1, host.privateFile(2, "{\"scope\":\"files\",\"path\":\"v\"}"));
        // A path that climbs out of the files scope with ".." is refused with -1, and an unknown
        // scope yields 0.
        assertEquals(-1, host.privateFile(3, "{\"scope\":\"files\",\"path\":\"../shared_prefs/x\"}"));
        assertEquals(0, host.privateFile(0, "{\"scope\":\"nowhere\",\"path\":\"v\"}"));
    }

    @Test
    public void coreTelemetryGoesToTheInstalledSinks() throws Exception {
        // A JSON array of events is accepted, and text that does not parse is refused with false.
        assertTrue(CoreAdnTelemetryBridge.reportEvents("[{\"event\":\"load\"}]"));
        assertFalse(CoreAdnTelemetryBridge.reportEvents("not json"));

        StringBuilder seen = new StringBuilder();
        // An earlier ad init may have installed the telemetry's sinks.
        CoreMediationTelemetryBridge.install(null);
        CoreMediationTelemetryBridge.installEnvelopeSink(null);
        // With both sinks cleared, a report has nowhere to go and returns false.
        assertFalse(CoreMediationTelemetryBridge.report("h1", Map.of()));
        CoreMediationTelemetryBridge.install((hash, fields) -> seen.append(hash).append(fields));
        // The JSONObject form goes to the hash-and-fields sink, which appends "h2" and then the
        // map as "{a=1}".
        assertTrue(CoreMediationTelemetryBridge.report(new JSONObject("{\"event_hash\":\"h2\",\"fields\":{\"a\":1}}")));
        // StringBuilder.append returns the builder, so the null comparison is always true and the
        // sink reports acceptance.
        CoreMediationTelemetryBridge.installEnvelopeSink(envelope -> seen.append("|").append(envelope.optString("event_hash")) != null);
        // The byte form reaches only the envelope sink, so the final text is "h2{a=1}|h3" with no
        // second entry from the hash sink.
        assertTrue(CoreMediationTelemetryBridge.report("{\"event_hash\":\"h3\"}".getBytes(StandardCharsets.UTF_8)));
        assertEquals("h2{a=1}|h3", seen.toString());
    }
}
