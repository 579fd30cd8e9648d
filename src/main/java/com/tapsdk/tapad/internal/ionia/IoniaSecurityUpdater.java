/*
 * Runs one package download at a time on the IO executor. maybeUpdate filters the update and
 * claims the running flag, and download asks IoniaSecurityStore whether the version may be staged.
 * It then streams the body to a cache file while counting and hashing, and passes the file to
 * stageCandidate only if the size and the lowercase hex SHA-256 match. Once the request has been
 * built, the temporary file is deleted on every exit.
 */
package com.tapsdk.tapad.internal.ionia;

import android.content.Context;

import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a security package named by the platform state, checks its size and SHA-256 and
 * stages it as the next load candidate. One download runs at a time.
 */
final class IoniaSecurityUpdater {

    private static volatile IoniaSecurityUpdater instance;

    private final Context context;
    private final AtomicBoolean running = new AtomicBoolean();

    private IoniaSecurityUpdater(Context context) {
        this.context = context;
    }

    static IoniaSecurityUpdater get(Context appContext) {
        Context app = appContext.getApplicationContext();
        IoniaSecurityUpdater current = instance;
        // The singleton is rebuilt when it is called with a different application context.
        if (current == null || current.context != app) {
            synchronized (IoniaSecurityUpdater.class) {
                if (instance == null || instance.context != app) instance = new IoniaSecurityUpdater(app);
                current = instance;
            }
        }
        return current;
    }

    void maybeUpdate(IoniaSecurityUpdate update) {
        if (update == null || update.skipReason() != null || !running.compareAndSet(false, true)) return;
        // The flag is claimed before scheduling; if the executor refuses the task it is released
        // below, otherwise the task's finally releases it.
        if (!AsyncExecutor.tryExecuteIO(() -> {
            try {
                download(update);
            } finally {
                running.set(false);
            }
        })) {
            running.set(false);
        }
    }

    boolean download(IoniaSecurityUpdate update) {
        IoniaSecurityStore store = new IoniaSecurityStore(context);
        if (!IoniaSecurityStore.canStage(update.bundleVersionCode, store.currentVersion(),
                store.stagedVersion(), store.rollbackFloor())) return false;
        File tmp = new File(context.getCacheDir(), "ionia-" + update.bundleVersionCode + ".download");
        Request request = new Request.Builder().url(update.url).build();
        try (Response response = IoniaIdentityManager.newHttpClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            // A declared length above the expected size fails early; an unknown length (-1) passes
            // here and is checked while streaming.
            if (!response.isSuccessful() || body == null || body.contentLength() > update.sizeBytes) return false;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[16 * 1024];
                for (int n; (n = in.read(buf)) != -1; ) {
                    total += n;
                    // Stops as soon as the running total exceeds the expected size, before those
                    // bytes are hashed or written.
                    if (total > update.sizeBytes) return false;
                    digest.update(buf, 0, n);
                    out.write(buf, 0, n);
                }
            }
            // A shorter body fails the exact size check, and the hex comparison is case sensitive
            // against the lowercase digest.
            return total == update.sizeBytes && update.sha256.equals(hex(digest.digest()))
                    && store.stageCandidate(tmp, update.bundleVersionCode);
        } catch (Exception e) {
            return false;
        } finally {
            tmp.delete();
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
