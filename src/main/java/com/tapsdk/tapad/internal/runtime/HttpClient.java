/*
 * Sends GET and POST requests through OkHttp and delivers each result on the Android main thread,
 * recording per-request timing along the way. Requests with a positive id are tracked in mCalls
 * and run on the controlled client mClient, which neither retries nor follows redirects. All other
 * requests, including the raw byte post, run on mFireAndForgetClient and are never tracked.
 * Cancelling or superseding a tracked call swaps mClient for a copy with a fresh connection pool
 * and evicts the old pool, so cancelled transports are not reused. Exactly one party delivers a
 * tracked result, because cancel, supersede and the OkHttp callback each claim it by removing the
 * exact ActiveCall from mCalls.
 */
package com.tapsdk.tapad.internal.runtime;

import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.FallbackReasonFormatter;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * getInstance returns one shared instance, but the constructor is public, so other instances with
 * their own clients and call maps can also exist.
 */
public class HttpClient {

    private static final String TAG = "HttpClient";
    /**
     * Media type for the body of post(url, body, callback), which always sends raw bytes.
     */
    private static final MediaType BINARY = MediaType.parse("application/octet-stream");

    /**
     * Held whenever mCalls is changed together with a rotation of mClient, so that a tracked
     * call's entry and the client it was created on stay consistent.
     */
    private final Object mControlledClientLock = new Object();
    /**
     * Maps a positive request id to its one in-flight call. A new request with the same id
     * supersedes and cancels the old one.
     */
    private final ConcurrentHashMap<Integer, ActiveCall> mCalls = new ConcurrentHashMap<>();
    /**
     * Handler that runs every callback on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile because it is replaced under mControlledClientLock but read without the lock in
     * cancelAll, shutdown and evictRetiredClientIfIdle.
     */
    private volatile OkHttpClient mClient;
    /**
     * Built with newBuilder from the controlled client, so it shares the listener factory and the
     * connect, read and write timeouts. It has its own pool, so evicting one client's pool never
     * touches the other.
     */
    private final OkHttpClient mFireAndForgetClient;
    /**
     * Read once into a local before use, so one dispatch always calls a single callback instance.
     */
    private ResponseCallback mCallback;

    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built instance.
     */
    private static volatile HttpClient sInstance;

    public HttpClient() {
        // A pool of up to 5 idle connections, each kept 5 minutes. Redirects are not followed, so
        // a 3xx reaches the callback with its status and Location header.
        mClient = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
                .eventListenerFactory(new EventListener.Factory() {
                    @Override
                    public EventListener create(Call call) {
                        // Only requests whose tag() result is a RequestTiming get timing. All other
                        // requests get a listener that records nothing.
                        Object tag = call.request().tag();
                        // The tag is the RequestTiming that request() and post(url, body,
                        // callback) attach with builder.tag.
                        if (tag instanceof RequestTiming) {
                            return new TimingEventListener((RequestTiming) tag);
                        }
                        return new EventListener() { };
                    }
                })
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .writeTimeout(25, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();

        // Retries, redirects and a 35 s limit on the whole call suit requests whose result nobody
        // tracks.
        mFireAndForgetClient = mClient.newBuilder()
                .connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
                .callTimeout(35, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
    }

    /**
     * Double-checked locking: only the first caller pays for the synchronized block.
     */
    public static HttpClient getInstance() {
        if (sInstance == null) {
            synchronized (HttpClient.class) {
                if (sInstance == null) {
                    sInstance = new HttpClient();
                }
            }
        }
        return sInstance;
    }

    /**
     * Set callback for responses.
     */
    public void setCallback(ResponseCallback callback) {
        // Read at dispatch time, so setting null stops later results. A result already posted to
        // the handler still reaches the callback it captured.
        mCallback = callback;
    }

    /**
     * Values are added with addHeader, which appends rather than replaces. For example,
     * {"X-A":"1"} adds the header X-A: 1. OkHttp also throws IllegalArgumentException for illegal
     * header names or values, and that exception is wrapped like a JSON error.
     */
    private void addHeaders(Request.Builder builder, String headersJson) {
        // If the JSON fails to parse, or fails partway through, an IllegalArgumentException is
        // thrown so the caller can report it.
        if (headersJson == null || headersJson.isEmpty()) return;

        try {
            JSONObject headers = new JSONObject(headersJson);
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = headers.getString(key);
                builder.addHeader(key, value);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Returns the first key in iteration order that matches headerName ignoring case. Invalid JSON
     * returns null here, but addHeaders later throws for the same JSON, so that error is still
     * reported as kind 6.
     */
    private static String getHeaderValue(String headersJson, String headerName) {
        if (headersJson == null || headersJson.isEmpty()) return null;

        try {
            JSONObject headers = new JSONObject(headersJson);

            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equalsIgnoreCase(headerName)) {
                    return headers.optString(key, null);
                }
            }
        } catch (Exception ignored) {
            // invalid json
        }
        return null;
    }

    public void get(int id, String url, String headersJson) {
        // GET is method 0 and carries no body.
        request(id, 0, url, headersJson, null);
    }

    public void post(int id, String url, String headersJson, String body) {
        // A null body is sent as an empty UTF-8 body rather than no body.
        request(id, 1, url, headersJson,
                body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0]);
    }

    /**
     * Method 0 is GET, method 1 is POST; any other method is reported as an error.
     */
    public void request(int id, int method, String url, String headersJson, byte[] body) {
        // Created first so that even an early error has a timing to log.
        RequestTiming timing = new RequestTiming(id, url);
        Request.Builder builder;
        try {
            // OkHttp throws IllegalArgumentException for a URL it cannot parse. That case is
            // reported as error kind 6.
            builder = new Request.Builder().url(url);
        } catch (IllegalArgumentException e) {
            postComplete(id, 6, 0, "", new byte[0], timing, e.getMessage());
            return;
        }
        builder.tag(timing);
        if (method == 0) {
            builder.get();
        } else if (method == 1) {
            String contentType = getHeaderValue(headersJson, "Content-Type");
            // When no Content-Type is given, application/octet-stream is used. A value that
            // MediaType.parse cannot read gives null, and the body is created without a media
            // type.
            builder.post(RequestBody.create(MediaType.parse(contentType == null || contentType.isEmpty()
                    ? "application/octet-stream" : contentType), body == null ? new byte[0] : body));
        } else {
            ResponseCallback cb = mCallback;
            // Only positive ids with a callback set are reported. postComplete applies the same
            // check.
            if (shouldDispatchResponse(id) && cb != null) {
                postComplete(id, 6, 0, "", new byte[0], timing,
                        FallbackReasonFormatter.format("Unsupported HTTP method: ", method));
            }
            return;
        }
        try {
            // Headers are added after the method is chosen, so a bad header JSON is reported as
            // kind 6 for any valid method.
            addHeaders(builder, headersJson);
        } catch (IllegalArgumentException e) {
            postComplete(id, 6, 0, "", new byte[0], timing, e.getMessage());
            return;
        }
        executeRequest(id, builder.build(), timing);
    }

    /**
     * Cancel a native-owned in-flight request.
     *
     * <p>This is a hard transport cancel: cancel the Call only. For controlled
     * clients, also rotate the client instance and evict the retired client's
     * pooled connections.
     */
    public int cancel(int id) {
        // Returns 1 when a tracked call was removed and cancelled. It returns 0 for an unknown id,
        // an id already completed, or an id of 0 or less, since those are never tracked.
        ActiveCall call;
        OkHttpClient retiredClient = null;
        synchronized (mControlledClientLock) {
            call = mCalls.remove(id);
            if (call == null) {
                return 0;
            }
            // Rotation happens under the lock, so any request registered after this point gets the
            // fresh client.
            retiredClient = rotateControlledClientLocked(call.client);
        }
        // The cancelled Call fails inside OkHttp, but its entry is already gone, so
        // completePhysicalCall returns false and no completion is dispatched for it.
        cancelActiveCall(call, "core_cancel");
        evictRetiredClientIfIdle(retiredClient);
        return 1;
    }

    /**
     * Cancel all in-flight calls.
     */
    public void cancelAll() {
        // Unlike cancel, this does not rotate the client. Entries are copied and cleared under the
        // lock so that no later completion can claim them.
        ArrayList<ActiveCall> calls;
        synchronized (mControlledClientLock) {
            calls = new ArrayList<>(mCalls.values());
            mCalls.clear();
        }
        for (ActiveCall call : calls) {
            cancelActiveCall(call, "client_shutdown");
        }
        // The dispatchers also cancel untracked calls, including those from post(url, body,
        // callback), whose callbacks then get onError(-1, ...).
        mClient.dispatcher().cancelAll();
        mFireAndForgetClient.dispatcher().cancelAll();
    }

    private void executeRequest(int id, Request request, RequestTiming timing) {
        // Marked before taking the lock, so queueMs also covers lock wait and call creation.
        timing.markEnqueued();
        Call call;
        ActiveCall activeCall = null;
        OkHttpClient retiredClient = null;

        if (shouldDispatchResponse(id)) {
            ActiveCall replaced = null;
            OkHttpClient client;
            synchronized (mControlledClientLock) {
                // An existing call for this id is superseded. Its client is rotated away if it is
                // still the current one.
                replaced = mCalls.remove(id);
                if (replaced != null) {
                    retiredClient = rotateControlledClientLocked(replaced.client);
                }
                // mClient is read after any rotation, so the new call lands on the fresh client.
                client = mClient;
                call = client.newCall(request);
                activeCall = new ActiveCall(call, client, timing);
                mCalls.put(id, activeCall);
            }
            // Cancelling and evicting happen outside the lock, because they can do network and
            // connection work.
            if (replaced != null) {
                cancelActiveCall(replaced, "superseded_callback_token");
            }
            if (retiredClient != null) {
                evictRetiredClientIfIdle(retiredClient);
            }
        } else {
            // Requests without a positive id are not tracked and get no response dispatch.
            call = mFireAndForgetClient.newCall(request);
        }
        // Effectively final copy, so the anonymous callback can capture it. It stays null for
        // untracked requests.
        ActiveCall finalActiveCall = activeCall;
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                try {
                    Objects.toString(request.url());
                    // Returns false if a cancel, supersede or cancelAll already took the entry.
                    // That path has logged the cancellation, so this failure is dropped.
                    if (!completePhysicalCall(id, finalActiveCall)) {
                        return;
                    }
                    postComplete(id, classifyTransportError(e, call.isCanceled()), 0,
                            "", new byte[0], timing, e.getMessage());
                } finally {
                    // If this call's client was retired while the call ran, its now-idle pooled
                    // connections are evicted here. This is a no-op when the client is still
                    // current or the request is untracked.
                    evictRetiredClientIfIdle(finalActiveCall != null
                            ? finalActiveCall.client : null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    final int code = response.code();
                    // Untracked ids skip reading the body. The finally block still closes the
                    // response.
                    if (!shouldDispatchResponse(id)) {
                        return;
                    }
                    final long bodyReadStartNs = System.nanoTime();
                    // The body is read on the OkHttp callback thread. Failures here, including a
                    // cancel during the read, land in the IOException branch.
                    final byte[] body = response.body() != null ? response.body().bytes() : new byte[0];
                    timing.bodyReadMs = elapsedMs(bodyReadStartNs, System.nanoTime());

                    // The entry is claimed only after the body is read, so a cancel that arrives
                    // during the read still wins.
                    if (!completePhysicalCall(id, finalActiveCall)) {
                        return;
                    }
                    // Any HTTP status, 4xx and 5xx included, counts as error kind 0. Location is
                    // empty when absent, which matters because this client does not follow
                    // redirects.
                    postComplete(id, 0, code, response.header("Location", ""),
                            body, timing, null);
                } catch (IOException e) {
                    if (!completePhysicalCall(id, finalActiveCall)) {
                        return;
                    }
                    postComplete(id, classifyTransportError(e, call.isCanceled()), 0,
                            "", new byte[0], timing, e.getMessage());
                } finally {
                    response.close(); // Always release the connection
                    evictRetiredClientIfIdle(finalActiveCall != null
                            ? finalActiveCall.client : null);
                }
            }
        });
    }

    /**
     * Error kinds, as used in this code, are: 0 a response, 1 another transport error, 2 a
     * timeout, 3 an unknown host, 4 an SSL error, 5 a cancel, 6 an invalid request.
     */
    private void postComplete(int id,
                              int errorKind,
                              int statusCode,
                              String redirectLocation,
                              byte[] body,
                              RequestTiming timing,
                              String errorMessage) {
        ResponseCallback cb = mCallback;
        if (!shouldDispatchResponse(id) || cb == null) {
            return;
        }

        final byte[] safeBody = body != null ? body : new byte[0];
        final long queuedNs = System.nanoTime();
        // Runs the callback, then the timing log, on the main thread. mainDelayMs is the time
        // spent waiting in the handler queue.
        mMainHandler.post(() -> {
            final long startedNs = System.nanoTime();
            timing.mainDelayMs = elapsedMs(queuedNs, startedNs);
            cb.onComplete(id, errorKind, statusCode,
                    redirectLocation != null ? redirectLocation : "", safeBody);
            final long finishedNs = System.nanoTime();
            timing.callbackDispatchMs = elapsedMs(startedNs, finishedNs);
            timing.log(errorKind == 0 ? "response" : "error",
                    statusCode, safeBody.length, errorMessage);
        });
    }

    private static boolean shouldDispatchResponse(int id) {
        // Ids of 0 or less are fire-and-forget: they are never tracked and get no completion.
        return id > 0;
    }

    private boolean completePhysicalCall(int id, ActiveCall activeCall) {
        // Uses the atomic remove(key, value). For example, if request A for id 7 is superseded by
        // B, A's completion finds 7 mapped to B, so remove(7, A) fails and A is dropped.
        return !shouldDispatchResponse(id)
                || (activeCall != null && mCalls.remove(id, activeCall));
    }

    /**
     * Must be called holding mControlledClientLock. It rotates only when the given client is still
     * mClient and returns the retired client, or null. Calls already on a retired client therefore
     * cause no second rotation.
     */
    private OkHttpClient rotateControlledClientLocked(OkHttpClient previousClient) {
        if (previousClient == null || previousClient != mClient) {
            return null;
        }
        OkHttpClient retiredClient = mClient;
        mClient = retiredClient.newBuilder()
                .connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
                .build();
        return retiredClient;
    }

    private void evictRetiredClientIfIdle(OkHttpClient retiredClient) {
        // Never evicts the live client's pool. evictAll closes only idle connections, so this is
        // called again as each call on a retired client completes.
        if (retiredClient == null || retiredClient == mClient) {
            return;
        }
        retiredClient.connectionPool().evictAll();
    }

    private void cancelActiveCall(ActiveCall activeCall, String reason) {
        if (activeCall == null) {
            return;
        }
        // Logged before cancelling, so "cancelled" takes the timing's one-time log flag ahead of
        // any later failure log.
        activeCall.timing.logCancelled(reason);
        activeCall.call.cancel();
        evictRetiredClientIfIdle(activeCall.client);
    }

    public static int classifyTransportError(IOException error, boolean cancelled) {
        // A cancel wins over any cause. Otherwise the cause chain is walked, and the first level
        // that matches decides the kind.
        if (cancelled) {
            return 5;
        }
        for (Throwable current = error; current != null; current = current.getCause()) {
            // For example, an IOException whose cause is a SocketTimeoutException gives 2. So does
            // an InterruptedIOException whose message contains "timeout".
            if (current instanceof SocketTimeoutException
                    || (current instanceof InterruptedIOException
                    && containsTimeout(current.getMessage()))) {
                return 2;
            }
            if (current instanceof UnknownHostException) {
                return 3;
            }
            if (current instanceof SSLException) {
                return 4;
            }
        }
        return 1;
    }

    private static boolean containsTimeout(String message) {
        // Locale.US keeps lowercasing independent of the device locale, for example the Turkish
        // dotless i.
        return message != null && message.toLowerCase(Locale.US).contains("timeout");
    }

    /**
     * <p>The callback fires on the Android main thread.
     * <p>Callback can be null (fire-and-forget).
     */
    public void post(String url, byte[] body, Callback callback) {
        // Always uses the fire-and-forget client, so it retries and follows redirects. onError
        // codes: -1 for a transport failure, -2 for a failed body read, otherwise the HTTP code of
        // a response that is not 2xx.
        RequestBody requestBody = RequestBody.create(BINARY, body != null ? body : new byte[0]);
        RequestTiming timing = new RequestTiming(0, url);
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("Content-Type", "application/octet-stream")
                .addHeader("Content-Encoding", "tap_cryptor")
                .tag(timing)
                .build();
        timing.markEnqueued();

        mFireAndForgetClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    mMainHandler.post(() -> {
                        callback.onError(-1, e.getMessage());
                        timing.log("error", -1, 0, e.getMessage());
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A 2xx response whose body is null is reported through onError with its
                    // status code.
                    if (response.isSuccessful() && response.body() != null) {
                        final long bodyReadStartNs = System.nanoTime();
                        byte[] respBody = response.body().bytes();
                        timing.bodyReadMs = elapsedMs(bodyReadStartNs, System.nanoTime());
                        if (callback != null) {
                            mMainHandler.post(() -> {
                                callback.onSuccess(respBody);
                                timing.log("success", response.code(), respBody.length, null);
                            });
                        }
                    } else {
                        if (callback != null) {
                            mMainHandler.post(() -> {
                                callback.onError(response.code(), response.message());
                                timing.log("error", response.code(), 0, response.message());
                            });
                        }
                    }
                } catch (IOException e) {
                    if (callback != null) {
                        mMainHandler.post(() -> {
                            callback.onError(-2, e.getMessage());
                            timing.log("error", -2, 0, e.getMessage());
                        });
                    }
                } finally {
                    // Closed on every path, including after the body has been read, to release the
                    // connection.
                    response.close();
                }
            }
        });
    }

    /**
     * Cancel all in-flight requests and release OkHttp resources.
     */
    public void shutdown() {
        // Calls are cancelled first, so the evictions below find more connections idle.
        cancelAll();
        mClient.connectionPool().evictAll();
        mFireAndForgetClient.connectionPool().evictAll();
    }

    // ─────────────────────────────────────────────────────────────────
    //  Data callback (返回原始字节)
    // ─────────────────────────────────────────────────────────────────

    public interface Callback {
        /** 请求成功，body 为响应体字节数组。 */
        void onSuccess(byte[] body);

        /** 请求失败。code 为 HTTP 状态码（网络错误时为负数）。 */
        void onError(int code, String message);
    }

    /**
     * error is one of the kinds listed at postComplete, and location is empty when the response
     * has no Location header.
     */
    public interface ResponseCallback {
        void onComplete(int id, int error, int statusCode, String location, byte[] body);
    }

    /**
     * Records the client that created the call, so that cancel and completion can rotate or evict
     * that exact client instance.
     */
    public static final class ActiveCall {
        final Call call;
        final OkHttpClient client;
        final RequestTiming timing;

        public ActiveCall(Call call,
                          OkHttpClient client,
                          RequestTiming timing) {
            this.call = call;
            this.client = client;
            this.timing = timing;
        }
    }

    private static long elapsedMs(long startNs, long endNs) {
        // Returns -1 when either timestamp is unset (0) or the interval runs backwards. The result
        // is truncated, so from 1,000,000 ns to 3,500,000 ns gives 2 ms.
        if (startNs <= 0L || endNs <= 0L || endNs < startNs) return -1L;
        return TimeUnit.NANOSECONDS.toMillis(endNs - startNs);
    }

    /**
     * One listener per timed call. It writes the shared RequestTiming from OkHttp threads, which
     * is why those fields are volatile.
     */
    public static final class TimingEventListener extends EventListener {
        private final RequestTiming timing;

        public TimingEventListener(RequestTiming timing) {
            this.timing = timing;
        }

        @Override
        public void callStart(Call call) {
            timing.callStartNs = System.nanoTime();
            // queueMs is the time from markEnqueued until OkHttp's dispatcher starts the call.
            timing.queueMs = elapsedMs(timing.enqueuedNs, timing.callStartNs);
        }

        @Override
        public void dnsStart(Call call, String domainName) {
            timing.dnsStartNs = System.nanoTime();
        }

        @Override
        public void dnsEnd(Call call,
                           String domainName,
                           List<InetAddress> inetAddressList) {
            timing.dnsMs = elapsedMs(timing.dnsStartNs, System.nanoTime());
        }

        @Override
        public void connectStart(Call call,
                                 InetSocketAddress inetSocketAddress,
                                 Proxy proxy) {
            timing.connectStartNs = System.nanoTime();
        }

        @Override
        public void secureConnectStart(Call call) {
            timing.secureConnectStartNs = System.nanoTime();
        }

        @Override
        public void secureConnectEnd(Call call, Handshake handshake) {
            timing.tlsMs = elapsedMs(timing.secureConnectStartNs, System.nanoTime());
        }

        @Override
        public void connectEnd(Call call,
                               InetSocketAddress inetSocketAddress,
                               Proxy proxy,
                               Protocol protocol) {
            timing.connectMs = elapsedMs(timing.connectStartNs, System.nanoTime());
        }

        @Override
        public void connectFailed(Call call,
                                  InetSocketAddress inetSocketAddress,
                                  Proxy proxy,
                                  Protocol protocol,
                                  IOException ioe) {
            // A failed route attempt also closes the connect interval, so connectMs holds the last
            // attempt's duration.
            timing.connectMs = elapsedMs(timing.connectStartNs, System.nanoTime());
        }

        @Override
        public void connectionAcquired(Call call,
                                       Connection connection) {
            timing.connectionAcquired = true;
            // The identity hash in hex labels the connection, so reuse across requests can be seen
            // in the timing.
            timing.connectionId = Integer.toHexString(System.identityHashCode(connection));
            timing.protocol = connection.protocol().toString();
        }

        @Override
        public void requestHeadersStart(Call call) {
            timing.requestHeadersStartNs = System.nanoTime();
        }

        @Override
        public void requestHeadersEnd(Call call, Request request) {
            final long now = System.nanoTime();
            timing.requestHeadersEndNs = now;
            timing.requestHeadersMs = elapsedMs(timing.requestHeadersStartNs, now);
        }

        @Override
        public void requestBodyStart(Call call) {
            timing.requestBodyStartNs = System.nanoTime();
        }

        @Override
        public void requestBodyEnd(Call call, long byteCount) {
            final long now = System.nanoTime();
            timing.requestBodyEndNs = now;
            timing.requestBodyMs = elapsedMs(timing.requestBodyStartNs, now);
        }

        @Override
        public void responseHeadersStart(Call call) {
            timing.responseHeadersStartNs = System.nanoTime();
        }

        @Override
        public void responseHeadersEnd(Call call, Response response) {
            final long now = System.nanoTime();
            // Server wait is counted from the end of the request body when one was sent, otherwise
            // from the end of the headers. For example, a GET with headers ending at 10 ms and
            // response headers at 90 ms gives 80 ms.
            final long beforeResponseNs = timing.requestBodyEndNs > 0L
                    ? timing.requestBodyEndNs : timing.requestHeadersEndNs;
            timing.serverWaitMs = elapsedMs(beforeResponseNs, now);
            timing.responseHeadersMs = elapsedMs(timing.responseHeadersStartNs, now);
        }

        @Override
        public void responseBodyStart(Call call) {
            timing.responseBodyStartNs = System.nanoTime();
        }

        @Override
        public void responseBodyEnd(Call call, long byteCount) {
            timing.responseBodyMs = elapsedMs(timing.responseBodyStartNs, System.nanoTime());
        }

        @Override
        public void callEnd(Call call) {
            timing.totalCallMs = elapsedMs(timing.callStartNs, System.nanoTime());
        }

        @Override
        public void callFailed(Call call, IOException ioe) {
            // A failed call also sets totalCallMs, so it is filled in on both outcomes.
            timing.totalCallMs = elapsedMs(timing.callStartNs, System.nanoTime());
        }
    }

    /**
     * A timestamp of 0 means the stage was never reached, and a duration of -1 means it was not
     * measured.
     */
    public static final class RequestTiming {
        final int requestId;
        final String url;
        /**
         * Makes log run its body at most once per request, whichever of cancel, response or error
         * comes first.
         */
        final AtomicBoolean logEmitted = new AtomicBoolean(false);
        volatile long enqueuedNs;
        volatile long callStartNs;
        volatile long dnsStartNs;
        volatile long connectStartNs;
        volatile long secureConnectStartNs;
        volatile long requestHeadersStartNs;
        volatile long requestHeadersEndNs;
        volatile long requestBodyStartNs;
        volatile long requestBodyEndNs;
        volatile long responseHeadersStartNs;
        volatile long responseBodyStartNs;
        volatile long queueMs = -1L;
        volatile long dnsMs = -1L;
        volatile long connectMs = -1L;
        volatile long tlsMs = -1L;
        volatile long requestHeadersMs = -1L;
        volatile long requestBodyMs = -1L;
        volatile long serverWaitMs = -1L;
        volatile long responseHeadersMs = -1L;
        volatile long responseBodyMs = -1L;
        volatile long bodyReadMs = -1L;
        volatile long mainDelayMs = -1L;
        volatile long callbackDispatchMs = -1L;
        volatile long totalCallMs = -1L;
        volatile boolean connectionAcquired;
        volatile String connectionId = "na";
        volatile String protocol = "na";

        public RequestTiming(int requestId, String url) {
            this.requestId = requestId;
            this.url = url;
        }

        public void markEnqueued() {
            enqueuedNs = System.nanoTime();
        }

        public void logCancelled(String reason) {
            log("cancelled", 0, 0, reason);
        }

        public void log(String result, int statusCode, int bodyLength, String error) {
            // compareAndSet lets only the first caller proceed, even when threads race.
            if (!logEmitted.compareAndSet(false, true)) return;

            // Fills in the duration of the stage still open when logging happens, such as a call
            // cancelled mid-connect.
            finishInFlightTiming(System.nanoTime());
            ms(totalCallMs);
            ms(queueMs);
            ms(dnsMs);
            ms(connectMs);
            ms(tlsMs);
            ms(requestHeadersMs);
            ms(requestBodyMs);
            ms(serverWaitMs);
            ms(responseHeadersMs);
            ms(responseBodyMs);
            ms(bodyReadMs);
            ms(mainDelayMs);
            ms(callbackDispatchMs);
            stage();
            if (error != null) {
                " error=".concat(error);
            }
        }

        /**
         * Fills totalCallMs if it is missing, then closes only the latest unfinished stage,
         * checked from latest back. For example, a cancel during TLS with no request headers yet
         * sets tlsMs to now minus secureConnectStartNs.
         */
        private void finishInFlightTiming(long nowNs) {
            if (totalCallMs < 0L) {
                totalCallMs = elapsedMs(callStartNs, nowNs);
            }
            if (responseHeadersStartNs > 0L && responseHeadersMs < 0L) {
                responseHeadersMs = elapsedMs(responseHeadersStartNs, nowNs);
                final long beforeResponseNs = requestBodyEndNs > 0L
                        ? requestBodyEndNs : requestHeadersEndNs;
                serverWaitMs = elapsedMs(beforeResponseNs, nowNs);
            } else if (requestBodyStartNs > 0L && requestBodyMs < 0L) {
                requestBodyMs = elapsedMs(requestBodyStartNs, nowNs);
            } else if (requestHeadersStartNs > 0L && requestHeadersMs < 0L) {
                requestHeadersMs = elapsedMs(requestHeadersStartNs, nowNs);
            } else if (secureConnectStartNs > 0L && tlsMs < 0L) {
                tlsMs = elapsedMs(secureConnectStartNs, nowNs);
            } else if (connectStartNs > 0L && connectMs < 0L) {
                connectMs = elapsedMs(connectStartNs, nowNs);
            } else if (dnsStartNs > 0L && dnsMs < 0L) {
                dnsMs = elapsedMs(dnsStartNs, nowNs);
            }
        }

        /**
         * Names the furthest stage reached by checking stage start timestamps from latest to
         * earliest.
         */
        private String stage() {
            if (responseBodyStartNs > 0L) return "response_body";
            if (responseHeadersStartNs > 0L) return "response_headers";
            if (requestBodyStartNs > 0L) return "request_body";
            if (requestHeadersStartNs > 0L) return "request_headers";
            if (secureConnectStartNs > 0L) return "tls";
            if (connectStartNs > 0L) return "connect";
            if (dnsStartNs > 0L) return "dns";
            if (callStartNs > 0L) return "call";
            return "enqueued";
        }

        private static String ms(long valueMs) {
            // Renders the -1 sentinel as "na".
            return valueMs >= 0L ? Long.toString(valueMs) : "na";
        }
    }
}
