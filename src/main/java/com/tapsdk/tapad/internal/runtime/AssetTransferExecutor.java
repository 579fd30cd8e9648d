/*
 * Runs asset transfer actions decoded from a little-endian binary "DRAA" record and reports each
 * result as an encoded "DRAF" fact through a FactSink. execute decodes the record and handles
 * cancel and image-drop operations inline. For other operations it registers a TaskState under the
 * transfer token and hands the action to a four-thread pool. There run downloads to a staging
 * file, probes a local file in place, or sends a one-byte range preflight. Probing checks content
 * by kind: bitmap bounds, video metadata, Lottie JSON dimensions, HTML loaded in a WebView on the
 * main thread, or a zip accepted as is. Each TaskState holds the call, WebView, retriever, latch
 * and thread in use so cancel or release can stop whichever step is running, and its terminal flag
 * lets at most one fact per task reach the sink.
 */
package com.tapsdk.tapad.internal.runtime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tapsdk.tapad.internal.runtime.image.MechanicalImageLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Holds one worker pool and one token-keyed task map per instance; execute and release are
 * synchronized on the instance, so no action is queued after release has shut the pool down.
 */
final class AssetTransferExecutor {

    private static final String TAG = "AssetTransferExecutor";
    /**
     * Fixed size of an Action header: 4 magic + 2 version + 1 operation + 1 kind + four 8-byte
     * fields + two 4-byte lengths = 48.
     */
    private static final int ACTION_HEADER_BYTES = 48;
    /**
     * Fixed size of a Fact header: 4 magic + 2 version + 1 outcome + 1 zero byte + 8 token + 4
     * status + 4 width + 4 height + 8 observed bytes + 8 duration + two 4-byte lengths = 52.
     */
    private static final int FACT_HEADER_BYTES = 52;
    /**
     * Upper bound on each string's byte length in an Action record, checked before the bytes are
     * decoded.
     */
    private static final int MAX_URI_BYTES = 8192;
    private static final int MAX_MIME_BYTES = 128;
    private static final int MAX_LOCATION_BYTES = 4096;
    private static final int BUFFER_BYTES = 32 * 1024;
    /**
     * Ceiling of 300000 ms applied to every deadline through boundedTimeout, so a huge
     * remainingDeadlineMs still yields a finite timeout.
     */
    private static final long MAX_PLATFORM_TIMEOUT_MS = 5L * 60L * 1000L;

    private final Context context;
    /**
     * WebView work must run on the main looper; probeHtml posts there while the worker thread
     * waits on a latch.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService workers;
    private final OkHttpClient baseClient;
    /**
     * Active tasks by transfer token. putIfAbsent in execute rejects a second action for a token
     * that is still running, and run removes the entry only if it still maps to its own TaskState.
     */
    private final ConcurrentHashMap<Long, TaskState> tasks = new ConcurrentHashMap<>();
    private final FactSink factSink;
    /**
     * Read and written only inside the synchronized execute and release.
     */
    private boolean released;

    public AssetTransferExecutor(Context context, FactSink factSink) {
        // Keeps the application context, which is what probeHtml hands to each new WebView.
        this.context = context.getApplicationContext();
        this.factSink = factSink;
        final AtomicInteger id = new AtomicInteger(1);
        // Daemon threads do not keep the JVM from exiting; the counter only numbers the thread
        // names.
        workers = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "DirichletAsset-" + id.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        });
        // The base client never retries and never follows redirects, so a 3xx reaches
        // fetchAndProbe or probeStream and is returned as a redirect fact rather than chased here.
        // Per-call clients derive from it with newBuilder.
        baseClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
    }

    /**
     * Removes the token first, so a later action with the same token can register, then stops
     * whatever the task is doing; an unknown token is ignored.
     */
    private void cancel(long token) {
        TaskState task = tasks.remove(token);
        if (task != null) task.cancel();
    }

    /**
     * Returns the redirect target unchanged, or empty when it is null, empty, over 4096 UTF-8
     * bytes or holds a control character; callers treat empty as a failed redirect.
     */
    private static String canonicalLocation(String value) {
        if (value == null || value.isEmpty()
                || value.getBytes(StandardCharsets.UTF_8).length > MAX_LOCATION_BYTES
                || hasControl(value)) return "";
        return value;
    }

    /**
     * Keeps only the media type before any parameters, trimmed and lowercased: "Text/HTML;
     * charset=utf-8" becomes "text/html". Null, blank, over 128 bytes or control characters give
     * empty.
     */
    private static String canonicalMime(String value) {
        if (value == null) return "";
        String mime = value.split(";", 2)[0].trim().toLowerCase(Locale.US);
        if (mime.isEmpty() || hasControl(mime)
                || mime.getBytes(StandardCharsets.UTF_8).length > MAX_MIME_BYTES) return "";
        return mime;
    }

    /**
     * Strict decoding: malformed or unmappable bytes throw CharacterCodingException instead of
     * becoming replacement characters, so probeHtml and probeLottie fail on files that are not
     * valid UTF-8.
     */
    private static String decodeUtf8(byte[] bytes) throws CharacterCodingException {
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        return decoder.decode(ByteBuffer.wrap(bytes)).toString();
    }

    // Names at most four links of the cause chain.
    private static String exceptionTypes(Throwable throwable) {
        StringBuilder out = new StringBuilder();
        int depth = 0;
        // Example: an IOException wrapping a SocketTimeoutException yields
        // "IOException->SocketTimeoutException".
        for (Throwable current = throwable; current != null && depth < 4; current = current.getCause(), depth++) {
            if (out.length() > 0) out.append("->");
            String name = current.getClass().getSimpleName();
            // Anonymous classes have an empty simple name, so the full class name is used for
            // them.
            out.append(name.isEmpty() ? current.getClass().getName() : name);
            // Stops if a getCause override returns the same object, which would otherwise repeat
            // the same name.
            if (current.getCause() == current) break;
        }
        return out.toString();
    }

    /**
     * Handles operation 1: downloads the HTTPS source into the staging file, probes it by kind and
     * builds a ready, redirect or failed fact. TooLargeException and I/O errors propagate to run,
     * which maps them to outcomes 7, 6 or 3.
     */
    private Fact fetchAndProbe(Action action, TaskState task) throws IOException, TooLargeException, InterruptedException {
        // A non-HTTPS source fails with outcome 3 before any network work.
        if (!isHttpsUri(action.sourceUri)) return Fact.failed(action.transferToken, 3, 0);
        long timeout = boundedTimeout(action.remainingDeadlineMs);
        OkHttpClient base = baseClient;
        // Example: a 90000 ms deadline gives callTimeout 90000, connectTimeout 20000 and
        // readTimeout 60000; a 5000 ms deadline caps all three at 5000.
        OkHttpClient client = base.newBuilder()
                .callTimeout(timeout, TimeUnit.MILLISECONDS)
                .connectTimeout(Math.min(timeout, 20_000L), TimeUnit.MILLISECONDS)
                .readTimeout(Math.min(timeout, 60_000L), TimeUnit.MILLISECONDS)
                .build();

        Request.Builder request = new Request.Builder().url(action.sourceUri);
        Call call = client.newCall(request.get().build());
        // Registering the call lets TaskState.cancel abort it. If cancellation already happened,
        // the call is cancelled here and outcome 5 is returned without executing it.
        if (!task.installCall(call)) {
            call.cancel();
            return Fact.failed(action.transferToken, 5, 0);
        }
        try (Response response = call.execute()) {
            int status = response.code();
            // Only the five codes in isRedirect become redirect facts, carrying the status and the
            // checked Location.
            if (isRedirect(status)) {
                String location = canonicalLocation(response.header("Location", ""));
                return location.isEmpty()
                        ? Fact.failed(action.transferToken, 8, status)
                        : Fact.redirect(action.transferToken, status, location);
            }
            // Any other status outside 200..299, including 304, becomes outcome 8 with that
            // status.
            if (status < 200 || status > 299) return Fact.failed(action.transferToken, 8, status);
            ResponseBody body = response.body();
            if (body == null) return Fact.failed(action.transferToken, 3, status);
            // A declared length over the cap fails before any bytes are written. An unknown length
            // is reported as -1 and passes, which leaves streamToFile to enforce the cap while
            // copying.
            if (body.contentLength() > action.maximumBytes) throw new TooLargeException();
            File output = fileFromUri(action.stagingUri);
            long bytes = streamToFile(body.byteStream(), output, action.maximumBytes, task);
            Probe probe = probeFile(action.kind, output, action.sourceUri, action.remainingDeadlineMs, task);
            if (!probe.ready) return Fact.failed(action.transferToken, 4, status);
            // The server's Content-Type wins. The probe's MIME is only the fallback when the
            // header is absent, and an invalid header yields empty.
            String mime = canonicalMime(response.header("Content-Type", probe.mime));
            return Fact.ready(action.transferToken, status, probe.width, probe.height, bytes, probe.durationMs, mime);
        } finally {
            // Clears the registration only if it still holds this call.
            task.clearCall(call);
        }
    }

    /**
     * Treats U+0000..U+001F and U+007F as control characters, so tab, CR and LF are all rejected.
     */
    private static boolean hasControl(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c <= 0x1F || c == 0x7F) return true;
        }
        return false;
    }

    /**
     * Returns the lowercased host, or a placeholder for relative or unparsable input, and never
     * lets a RuntimeException from parsing escape.
     */
    private static String hostForLog(String value) {
        try {
            String host = Uri.parse(value).getHost();
            return host == null || host.isEmpty() ? "<relative-or-invalid>" : host.toLowerCase(Locale.US);
        } catch (RuntimeException ignored) {
            return "<invalid>";
        }
    }

    /**
     * Walks the whole cause chain looking for "ENOSPC" in any message, or "no space left" in any
     * case; run reports a match as outcome 6.
     */
    private static boolean isDiskFull(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            String message = current.getMessage();
            if (message != null && (message.contains("ENOSPC")
                    || message.toLowerCase(Locale.US).contains("no space left"))) {
                return true;
            }
        }
        return false;
    }

    private static void logFact(Action action, Fact fact) {
        if (fact.outcome == 1) return;
        if (fact.outcome == 2) {
            hostForLog(action.sourceUri);
            hostForLog(fact.location);
            return;
        }
        hostForLog(action.sourceUri);
    }

    /**
     * Checks that a file holds usable content of the given kind and returns dimensions, duration
     * and MIME. Kind 3 and unknown kinds are never ready here, since kind 3 is served by
     * probeStream.
     */
    private Probe probeFile(
            int kind,
            File file,
            String uri,
            long timeoutMs,
            TaskState task) throws IOException, InterruptedException {
        switch (kind) {
            case 1: {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode reads the image header without allocating pixels. On
                // failure outWidth and outHeight stay at -1, which the clamps turn into 0 and a
                // not-ready probe.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                return new Probe(
                        options.outWidth > 0 && options.outHeight > 0,
                        Math.max(0, options.outWidth),
                        Math.max(0, options.outHeight),
                        0L,
                        canonicalMime(options.outMimeType));
            }
            case 2:
                // The argument is always a local absolute path here, so probeVideo takes its
                // non-HTTPS branch.
                return probeVideo(file.getAbsolutePath(), task);
            case 4:
                return probeLottie(file);
            case 5:
                return probeHtml(file, uri, timeoutMs, task);
            case 6:
                // Zip archives are accepted without inspecting their contents.
                return new Probe(true, 0, 0, 0L, "application/zip");
            default:
                return new Probe(false, 0, 0, 0L, "");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private Probe probeHtml(
            File file,
            String sourceUri,
            long timeoutMs,
            TaskState task) throws IOException, InterruptedException {
        // Empty files, files over 32 MiB and invalid UTF-8 throw IOException before any WebView is
        // created.
        String html = decodeUtf8(readBounded(file, 32 * 1024 * 1024));
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean ready = new AtomicBoolean(false);
        mainHandler.post(() -> {
            // If cancel won the race before this posted block ran, the worker is released at once
            // with ready still false.
            if (task.cancelled.get()) {
                latch.countDown();
                return;
            }
            WebView webView = new WebView(context);
            // installWebView refuses after a cancel, so the freshly created WebView is destroyed
            // here rather than left alive.
            if (!task.installWebView(webView)) {
                webView.destroy();
                latch.countDown();
                return;
            }
            webView.getSettings().setJavaScriptEnabled(true);
            // File access is switched off so the loaded page cannot read local files through file
            // URLs.
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.setWebViewClient(new WebViewClient() {
                private void finish(boolean success) {
                    // The first callback decides the result; later ones, such as onPageFinished
                    // after an error, return because the latch is already zero. ready is set
                    // before countDown, so the worker sees it once await returns.
                    if (latch.getCount() == 0L) return;
                    ready.set(success);
                    latch.countDown();
                    // Teardown runs on a later main-thread turn, outside the client callback.
                    // clearWebView returns false if cancel or the timeout path already claimed the
                    // view, so it is destroyed once.
                    mainHandler.post(() -> {
                        if (!task.clearWebView(webView)) return;
                        webView.stopLoading();
                        webView.destroy();
                    });
                }

                @Override
                public void onReceivedError(WebView view, int code, String description, String url) {
                    finish(false);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Subresource errors are ignored; only a main-frame failure, or a callback
                    // without a request, ends the probe.
                    if (request == null || request.isForMainFrame()) finish(false);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    finish(true);
                }
            });
            // Using the source URI as base URL lets relative links and scripts in the page resolve
            // against where it was downloaded from.
            webView.loadDataWithBaseURL(sourceUri, html, "text/html", "UTF-8", null);
        });
        long wait = boundedTimeout(timeoutMs);
        // Example: a 120000 ms deadline waits at most 15000 ms, and a 0 deadline becomes 1 ms
        // through boundedTimeout.
        wait = Math.min(wait, 15_000L);
        boolean loaded = false;
        // Registering the latch lets cancel count it down so the worker wakes at once. If the task
        // is already cancelled no wait happens and loaded stays false, and an interrupt from
        // cancel surfaces as InterruptedException.
        if (task.installWaitLatch(latch)) {
            try {
                loaded = latch.await(wait, TimeUnit.MILLISECONDS);
            } finally {
                task.clearWaitLatch(latch);
            }
        }
        task.clearWaitLatch(latch);
        WebView pending = task.webView;
        // On timeout the WebView may still be loading; its teardown is posted, again guarded by
        // clearWebView against a concurrent finish or cancel.
        if (!loaded && pending != null) {
            mainHandler.post(() -> {
                if (!task.clearWebView(pending)) return;
                pending.stopLoading();
                pending.destroy();
            });
        }
        // Width, height and duration are not measured for HTML.
        return new Probe(loaded && ready.get(), 0, 0, 0L, "text/html");
    }

    /**
     * Handles operation 2: probes an existing local file in place after checking it is a non-empty
     * regular file within maximumBytes. Status and observed bytes are reported as 0.
     */
    private Fact probeLocal(Action action, TaskState task) throws IOException, InterruptedException {
        File file = fileFromUri(action.sourceUri);
        if (!file.isFile() || file.length() <= 0L || file.length() > action.maximumBytes) {
            return Fact.failed(action.transferToken, 4, 0);
        }
        Probe probe = probeFile(action.kind, file, action.sourceUri, action.remainingDeadlineMs, task);
        if (!probe.ready) return Fact.failed(action.transferToken, 4, 0);
        return Fact.ready(action.transferToken, 0, probe.width, probe.height, 0L, probe.durationMs, probe.mime);
    }

    /**
     * Ready only when the file is at most 4 MiB of valid UTF-8 JSON whose top-level "w" and "h"
     * are positive. Any read or parse error gives a not-ready probe rather than an exception.
     */
    private Probe probeLottie(File file) {
        try {
            byte[] bytes = readBounded(file, 4 * 1024 * 1024);
            JSONObject json = new JSONObject(decodeUtf8(bytes));
            int width = json.optInt("w", 0);
            int height = json.optInt("h", 0);
            return new Probe(width > 0 && height > 0, width, height, 0L, "application/json");
        } catch (Exception ignored) {
            return new Probe(false, 0, 0, 0L, "");
        }
    }

    /**
     * Handles operation 3 (kind 3): checks that the HTTPS source answers a one-byte range request
     * and reports its status and Content-Type without saving anything. Width, height, bytes and
     * duration stay 0.
     */
    private Fact probeStream(Action action, TaskState task) throws IOException {
        // A non-HTTPS source here fails with outcome 4, unlike the outcome 3 used by
        // fetchAndProbe.
        if (!isHttpsUri(action.sourceUri)) return Fact.failed(action.transferToken, 4, 0);
        long timeout = boundedTimeout(action.remainingDeadlineMs);
        OkHttpClient client = baseClient.newBuilder()
                .callTimeout(timeout, TimeUnit.MILLISECONDS)
                .connectTimeout(Math.min(timeout, 20_000L), TimeUnit.MILLISECONDS)
                .readTimeout(Math.min(timeout, 60_000L), TimeUnit.MILLISECONDS)
                .build();
        Call call = client.newCall(streamPreflightRequest(action.sourceUri));
        if (!task.installCall(call)) {
            call.cancel();
            return Fact.failed(action.transferToken, 5, 0);
        }
        try (Response response = call.execute()) {
            int status = response.code();
            if (isRedirect(status)) {
                String location = canonicalLocation(response.header("Location", ""));
                return location.isEmpty()
                        ? Fact.failed(action.transferToken, 8, status)
                        : Fact.redirect(action.transferToken, status, location);
            }
            if (status < 200 || status > 299) return Fact.failed(action.transferToken, 8, status);
            String mime = canonicalMime(response.header("Content-Type", ""));
            // A cancel that lands after the response arrived still turns the result into outcome
            // 5; run checks cancelled again and submits nothing in that case.
            return task.cancelled.get()
                    ? Fact.failed(action.transferToken, 5, status)
                    : Fact.ready(action.transferToken, status, 0, 0, 0L, 0L, mime);
        } finally {
            task.clearCall(call);
        }
    }

    private Probe probeVideo(String uriText, TaskState task) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Registering lets cancel release the retriever mid-probe. After a cancel it is released
        // here and the probe is not ready.
        if (!task.installRetriever(retriever)) {
            try { retriever.release(); } catch (Exception ignored) {}
            return new Probe(false, 0, 0, 0L, "");
        }
        try {
            // An HTTPS address is passed with an empty header map; anything else is handed over as
            // a path.
            if (uriText.startsWith("https://")) retriever.setDataSource(uriText, new HashMap<>());
            else retriever.setDataSource(uriText);
            int width = parsePositiveInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = parsePositiveInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            long duration = parsePositiveLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            return new Probe(width > 0 && height > 0 && duration > 0L, width, height, duration, "video/*");
        } catch (RuntimeException ignored) {
            return new Probe(false, 0, 0, 0L, "");
        } finally {
            // Clears the registration before releasing, so cancel cannot pick this retriever up
            // afterwards; a release failure is ignored.
            task.clearRetriever(retriever);
            try { retriever.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Reads the whole file into one array sized from file.length(). Missing, empty or over-max
     * files are rejected up front, and the read throws if the file ends before that many bytes.
     */
    private static byte[] readBounded(File file, int max) throws IOException {
        if (!file.isFile() || file.length() <= 0L || file.length() > max) {
            throw new IOException("invalid local asset");
        }
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int offset = 0;
            while (offset < data.length) {
                int n = in.read(data, offset, data.length - offset);
                if (n < 0) throw new IOException("truncated local asset");
                offset += n;
            }
        }
        return data;
    }

    /**
     * Worker entry: dispatches by operation, submits the resulting fact and maps thrown errors to
     * outcomes. Once the worker is installed, the finally block clears it, deletes a cancelled
     * task's staging file and drops the task from the map.
     */
    private void run(Action action, TaskState task) {
        // Fails only when the task was cancelled before the thread started; cancel has already
        // removed it from the map, so nothing is submitted.
        if (!task.installWorker(Thread.currentThread())) return;
        try {
            Fact fact;
            switch (action.operation) {
                case 1: fact = fetchAndProbe(action, task); break;
                case 2: fact = probeLocal(action, task); break;
                case 3: fact = probeStream(action, task); break;
                default: fact = Fact.failed(action.transferToken, 4, 0); break;
            }
            // Submits only if the task is not cancelled and no fact was sent yet; the
            // compareAndSet makes this and submitFailure mutually exclusive.
            if (!task.cancelled.get() && task.terminal.compareAndSet(false, true)) {
                logFact(action, fact);
                factSink.submit(fact.encode());
            }
        } catch (TooLargeException error) {
            hostForLog(action.sourceUri);
            // A size overrun, whether from the declared length or from copying, is reported as
            // outcome 7.
            submitFailure(task, action.transferToken, 7, 0);
        } catch (Throwable error) {
            // Any other throwable, including interruption from cancel, maps to 6 when the cause
            // chain mentions a full disk and to 3 otherwise. A cancelled task submits nothing
            // either way.
            int outcome = isDiskFull(error) ? 6 : 3;
            hostForLog(action.sourceUri);
            exceptionTypes(error);
            submitFailure(task, action.transferToken, outcome, 0);
        } finally {
            task.clearWorker(Thread.currentThread());
            // A cancelled fetch may leave a partial staging file, which is deleted here; on a run
            // that was not cancelled the file is left in place.
            if (task.cancelled.get() && !action.stagingUri.isEmpty()) {
                try { fileFromUri(action.stagingUri).delete(); } catch (IOException ignored) {}
            }
            // The two-argument remove leaves the map alone if cancel already removed this task and
            // a newer task registered the same token.
            tasks.remove(action.transferToken, task);
        }
    }

    /**
     * The Range header bytes=0-0 asks for just the first byte, so the preflight confirms the
     * response status and type without downloading the stream.
     */
    private static Request streamPreflightRequest(String uri) {
        return new Request.Builder()
                .url(uri)
                .header("Range", "bytes=0-0")
                .get()
                .build();
    }

    /**
     * Copies source into output in 32 KiB reads, checking the cap before each write so the file
     * never exceeds max. With max 100 and two 64-byte reads, the second read makes total 128 and
     * throws before it is written.
     */
    private static long streamToFile(InputStream source, File output, long max, TaskState task)
            throws TooLargeException, IOException {
        File parent = output.getParentFile();
        // The staging directory must already exist; it is not created here.
        if (parent == null || !parent.isDirectory()) throw new IOException("missing staging root");
        long total = 0L;
        try (InputStream in = new BufferedInputStream(source);
             FileOutputStream out = new FileOutputStream(output, false)) {
            byte[] buffer = new byte[BUFFER_BYTES];
            boolean complete = false;
            // Cancellation is checked between reads; a cancel ends the loop with complete false,
            // which becomes an IOException.
            while (!task.cancelled.get()) {
                int n = in.read(buffer);
                if (n < 0) {
                    complete = true;
                    break;
                }
                total += n;
                if (total > max) throw new TooLargeException();
                out.write(buffer, 0, n);
            }
            if (!complete) throw new IOException("cancelled");
            out.flush();
            // Syncs to the storage device before returning, so the probe and later readers see the
            // full file.
            out.getFD().sync();
        } catch (IOException | TooLargeException error) {
            // Any failure deletes the partial output before rethrowing.
            output.delete();
            throw error;
        }
        // A body with zero bytes is removed and treated as an I/O error, which run reports as
        // outcome 3.
        if (total <= 0L) {
            output.delete();
            throw new IOException("empty asset");
        }
        return total;
    }

    private static boolean isHttpsUri(String uri) {
        // The scheme match ignores case; a relative URI has a null scheme and yields false.
        return "https".equalsIgnoreCase(Uri.parse(uri).getScheme());
    }

    private static boolean isRedirect(int status) {
        return status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
    }

    /**
     * Null or non-numeric text gives 0 through the caught NumberFormatException, and negative
     * values clamp to 0.
     */
    private static long parsePositiveLong(String text) {
        try { return Math.max(0L, Long.parseLong(text)); } catch (Exception ignored) { return 0L; }
    }

    private static int parsePositiveInt(String text) {
        try { return Math.max(0, Integer.parseInt(text)); } catch (Exception ignored) { return 0; }
    }

    private static long boundedTimeout(long value) {
        // Clamps to 1..300000 ms: 0 becomes 1 and 600000 becomes 300000.
        return Math.max(1L, Math.min(value, MAX_PLATFORM_TIMEOUT_MS));
    }

    /**
     * Uses the same guard as run, so a failure never follows a submitted fact or a cancel.
     */
    private void submitFailure(TaskState task, long token, int outcome, int status) {
        if (!task.cancelled.get() && task.terminal.compareAndSet(false, true)) {
            factSink.submit(Fact.failed(token, outcome, status).encode());
        }
    }

    private static File fileFromUri(String value) throws IOException {
        return RustResolvedAsset.requireLocalFile(value);
    }

    /**
     * Entry point for encoded actions. It silently drops them after release or when decoding
     * fails, handles operations 4 and 5 on the calling thread and otherwise queues one task per
     * token.
     */
    public synchronized void execute(byte[] bytes) {
        if (released) return;
        Action action;
        try {
            action = Action.decode(bytes);
        } catch (RuntimeException invalid) {
            return;
        }
        // Operation 4 cancels the task registered under the token.
        if (action.operation == 4) {
            cancel(action.transferToken);
            return;
        }
        // Operation 5 passes the source URI to MechanicalImageLoader.dropDecoded and starts no
        // task.
        if (action.operation == 5) {
            MechanicalImageLoader.dropDecoded(action.sourceUri);
            return;
        }
        TaskState task = new TaskState(action.transferToken);
        // An action whose token is already active is dropped, so two workers never share one
        // TaskState token.
        if (tasks.putIfAbsent(action.transferToken, task) != null) {
            return;
        }
        workers.execute(() -> run(action, task));
    }

    /**
     * Reports whether the bytes pass every decoding check, without running anything.
     */
    public static boolean isCanonicalActionForTesting(byte[] bytes) {
        try {
            Action.decode(bytes);
            return true;
        } catch (RuntimeException error) {
            return false;
        }
    }

    public static Request streamPreflightRequestForTesting(String uri) {
        return streamPreflightRequest(uri);
    }

    /**
     * Idempotent shutdown: cancels every task, empties the map and interrupts the pool's threads;
     * later execute calls are ignored.
     */
    public synchronized void release() {
        if (released) return;
        released = true;
        for (TaskState task : tasks.values()) task.cancel();
        tasks.clear();
        workers.shutdownNow();
    }

    /**
     * Called from pool threads with each encoded fact.
     */
    public interface FactSink {
        void submit(byte[] bytes);
    }

    /**
     * Decoded and validated form of one action record.
     */
    public static final class Action {
        final int operation;
        final int kind;
        final long transferToken;
        /**
         * Zero for operations 3, 4 and 5, and positive for operations 1 and 2.
         */
        final long maximumBytes;
        final long remainingDeadlineMs;
        final String sourceUri;
        final String stagingUri;

        public Action(int operation, int kind, long transferToken, long maximumBytes,
                      long remainingDeadlineMs, String sourceUri, String stagingUri) {
            this.operation = operation;
            this.kind = kind;
            this.transferToken = transferToken;
            this.maximumBytes = maximumBytes;
            this.remainingDeadlineMs = remainingDeadlineMs;
            this.sourceUri = sourceUri;
            this.stagingUri = stagingUri;
        }

        // Layout: "DRAA" magic, u16 version, u8 operation, u8 kind, four i64 fields,
        // two u32 string lengths, then the source and staging UTF-8 strings.
        public static Action decode(byte[] bytes) {
            if (bytes == null || bytes.length < ACTION_HEADER_BYTES
                    || bytes[0] != 'D' || bytes[1] != 'R' || bytes[2] != 'A' || bytes[3] != 'A') {
                throw new IllegalArgumentException("bad DRAA");
            }
            ByteBuffer input = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) input).position(4);
            // Only version 1 is accepted.
            int version = Short.toUnsignedInt(input.getShort());
            if (version != 1) throw new IllegalArgumentException("bad DRAA version");
            int operation = Byte.toUnsignedInt(input.get());
            int kind = Byte.toUnsignedInt(input.get());
            long token = input.getLong();
            // Must be nonzero for every operation except 5, but is otherwise not kept.
            long sizeHint = input.getLong();
            long maximumBytes = input.getLong();
            long deadline = input.getLong();
            long sourceLength = Integer.toUnsignedLong(input.getInt());
            long stagingLength = Integer.toUnsignedLong(input.getInt());
            boolean probe = operation == 5;
            // Example: sourceLength 20 and stagingLength 30 require a record of exactly 48 + 20 +
            // 30 = 98 bytes; trailing or missing bytes are rejected.
            if (operation < 1 || operation > 5
                    || kind < 1 || kind > 6
                    || sourceLength > MAX_URI_BYTES || stagingLength > MAX_URI_BYTES
                    || ACTION_HEADER_BYTES + sourceLength + stagingLength != bytes.length
                    || (!probe && (token == 0L || sizeHint == 0L))
                    || (probe && token != 0L)
                    || maximumBytes < 0L || deadline < 0L) {
                throw new IllegalArgumentException("invalid DRAA shape");
            }
            int sourceStart = ACTION_HEADER_BYTES;
            // Both lengths were already checked to be at most 8192, so the cast fits in an int.
            int stagingStart = sourceStart + (int) sourceLength;
            String source = decode(bytes, sourceStart, stagingStart);
            String staging = decode(bytes, stagingStart, bytes.length);
            // Control characters in either string reject the whole record.
            if (hasControl(source) || hasControl(staging)) {
                throw new IllegalArgumentException("invalid DRAA operation shape");
            }
            if (!validOperationShape(operation, kind, token, maximumBytes, deadline, source, staging)) {
                throw new IllegalArgumentException("invalid DRAA operation shape");
            }
            return new Action(operation, kind, token, maximumBytes, deadline, source, staging);
        }

        /**
         * Per-operation rules: 1 needs both URIs, 2 only a source, 3 only a source with kind 3 and
         * no size cap, 4 only a nonzero token, and 5 only a source with a zero token.
         */
        private static boolean validOperationShape(
                int operation,
                int kind,
                long token,
                long maximumBytes,
                long deadline,
                String source,
                String staging) {
            switch (operation) {
                case 1:
                    return token != 0L && maximumBytes > 0L && deadline > 0L
                            && !source.isEmpty() && !staging.isEmpty() && kind != 3;
                case 2:
                    return token != 0L && maximumBytes > 0L && deadline > 0L
                            && !source.isEmpty() && staging.isEmpty() && kind != 3;
                case 3:
                    return token != 0L && maximumBytes == 0L && deadline > 0L
                            && !source.isEmpty() && staging.isEmpty() && kind == 3;
                case 4:
                    return token != 0L && maximumBytes == 0L && deadline == 0L
                            && source.isEmpty() && staging.isEmpty();
                case 5:
                    return token == 0L && maximumBytes == 0L && deadline == 0L
                            && !source.isEmpty() && staging.isEmpty();
                default:
                    return false;
            }
        }

        /**
         * Strict UTF-8 decode whose failure is rethrown as IllegalArgumentException, so callers
         * catching RuntimeException treat it like any other invalid record.
         */
        private static String decode(byte[] source, int start, int end) {
            try {
                return StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(source, start, end - start))
                        .toString();
            } catch (CharacterCodingException failure) {
                throw new IllegalArgumentException("invalid DRAA UTF-8", failure);
            }
        }
    }

    /**
     * Result record for one task: outcome 1 comes from ready and 2 from redirect, while failed
     * carries the numeric outcome chosen by the caller.
     */
    public static final class Fact {
        final int outcome;
        final long token;
        final int httpStatus;
        final int width;
        final int height;
        final long observedBytes;
        final long durationMs;
        final String location;
        final String mime;

        public Fact(int outcome, long token, int httpStatus, int width, int height,
                    long observedBytes, long durationMs, String location, String mime) {
            this.outcome = outcome;
            this.token = token;
            // A negative status is stored as 0.
            this.httpStatus = Math.max(0, httpStatus);
            this.width = width;
            this.height = height;
            this.observedBytes = observedBytes;
            this.durationMs = durationMs;
            this.location = location;
            this.mime = mime;
        }

        public static Fact failed(long token, int outcome, int status) {
            return new Fact(outcome, token, status, 0, 0, 0L, 0L, "", "");
        }

        public static Fact ready(
                long token,
                int status,
                int width,
                int height,
                long bytes,
                long duration,
                String mime) {
            // The MIME is canonicalized again, so an already invalid value becomes empty.
            return new Fact(1, token, status, width, height, bytes, duration, "",
                    canonicalMime(mime));
        }

        public static Fact redirect(long token, int status, String location) {
            return new Fact(2, token, status, 0, 0, 0L, 0L, location, "");
        }

        /**
         * Writes the 52-byte little-endian header, then the location and MIME bytes. A ready fact
         * has an empty location, and a failed one has both strings empty.
         */
        public byte[] encode() {
            byte[] locationBytes = location.getBytes(StandardCharsets.UTF_8);
            byte[] mimeBytes = mime.getBytes(StandardCharsets.UTF_8);
            ByteBuffer out = ByteBuffer.allocate(FACT_HEADER_BYTES
                    + locationBytes.length + mimeBytes.length).order(ByteOrder.LITTLE_ENDIAN);
            out.put((byte) 'D').put((byte) 'R').put((byte) 'A').put((byte) 'F');
            out.putShort((short) 1);
            // The byte after the outcome is always written as zero.
            out.put((byte) outcome).put((byte) 0);
            out.putLong(token);
            out.putInt(httpStatus);
            out.putInt(width);
            out.putInt(height);
            out.putLong(observedBytes);
            out.putLong(durationMs);
            out.putInt(locationBytes.length).putInt(mimeBytes.length);
            out.put(locationBytes).put(mimeBytes);
            return out.array();
        }
    }

    /**
     * Result of one probe: ready says whether the content passed its kind's check, and the other
     * fields are 0 or empty when not measured.
     */
    public static final class Probe {
        final boolean ready;
        final int width;
        final int height;
        final long durationMs;
        final String mime;

        public Probe(boolean ready, int width, int height, long durationMs, String mime) {
            this.ready = ready;
            this.width = width;
            this.height = height;
            this.durationMs = durationMs;
            this.mime = mime;
        }
    }

    /**
     * Per-task cancellation state. Each install method and cancel run under the same monitor, so
     * either an install sees cancelled and refuses, or cancel sees the installed object and stops
     * it.
     */
    public static final class TaskState {
        final long token;
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        /**
         * Set once a fact has been submitted, so run and submitFailure send at most one.
         */
        final AtomicBoolean terminal = new AtomicBoolean(false);
        volatile Call call;
        volatile WebView webView;
        volatile MediaMetadataRetriever retriever;
        volatile CountDownLatch waitLatch;
        volatile Thread worker;

        public TaskState(long token) {
            this.token = token;
        }

        public synchronized boolean installCall(Call value) {
            if (cancelled.get()) return false;
            call = value;
            return true;
        }

        public synchronized void clearCall(Call value) {
            if (call == value) call = null;
        }

        public synchronized boolean installWebView(WebView value) {
            if (cancelled.get()) return false;
            webView = value;
            return true;
        }

        public synchronized boolean clearWebView(WebView value) {
            if (webView != value) return false;
            webView = null;
            return true;
        }

        public synchronized boolean installRetriever(MediaMetadataRetriever value) {
            if (cancelled.get()) return false;
            retriever = value;
            return true;
        }

        public synchronized void clearRetriever(MediaMetadataRetriever value) {
            if (retriever == value) retriever = null;
        }

        public synchronized boolean installWaitLatch(CountDownLatch value) {
            if (cancelled.get()) return false;
            waitLatch = value;
            return true;
        }

        public synchronized void clearWaitLatch(CountDownLatch value) {
            if (waitLatch == value) waitLatch = null;
        }

        public synchronized boolean installWorker(Thread value) {
            if (cancelled.get()) return false;
            worker = value;
            return true;
        }

        public synchronized void clearWorker(Thread value) {
            if (worker == value) worker = null;
        }

        /**
         * Swaps every registered resource out under the lock, then acts outside it: cancels the
         * HTTP call, interrupts the worker, wakes the latch, releases the retriever and posts
         * WebView teardown to the main thread, where WebView must be used.
         */
        public void cancel() {
            Call pendingCall;
            Thread pendingWorker;
            CountDownLatch latch;
            MediaMetadataRetriever pendingRetriever;
            WebView pendingWebView;
            synchronized (this) {
                cancelled.set(true);
                pendingCall = call;
                call = null;
                pendingWorker = worker;
                worker = null;
                latch = waitLatch;
                waitLatch = null;
                pendingRetriever = retriever;
                retriever = null;
                pendingWebView = webView;
                webView = null;
            }
            if (pendingCall != null) pendingCall.cancel();
            if (pendingWorker != null) pendingWorker.interrupt();
            if (latch != null) latch.countDown();
            if (pendingRetriever != null) {
                try { pendingRetriever.release(); } catch (Exception ignored) {}
            }
            if (pendingWebView != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    pendingWebView.stopLoading();
                    pendingWebView.destroy();
                });
            }
        }

    }

    public static final class TooLargeException extends Exception {
        /**
         * The private constructor means only this class throws it, from fetchAndProbe and
         * streamToFile.
         */
        private TooLargeException() { super(); }
    }
}
