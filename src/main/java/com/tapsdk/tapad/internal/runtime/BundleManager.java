/*
 * Picks which file of a bundle the native loader receives: a downloaded candidate first, then the
 * current file under the app's files directory, then the copy packaged in assets, stopping at the
 * first that loads. Each attempt reads the whole file into memory and passes it with a CRC32 of
 * its path and the fixed security version.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * The embedded (assets), current and downloaded candidate files of one bundle, each handed to the
 * native loader. A candidate that loads becomes the current file; one that fails is dropped.
 */
final class BundleManager {
    private static final int SECURITY_VERSION = 1;

    interface Loader {
        boolean load(byte[] manifest, long pathCrc, int secVersion);
    }

    private final Context mContext;
    private final String mBundleId;
    private final File mDir;

    BundleManager(Context context, String bundleId) {
        mContext = context;
        mBundleId = bundleId;
        // Both downloaded files live in a per-bundle folder, so two bundle ids never share a
        // candidate or current file.
        mDir = new File(context.getFilesDir(), "dirichlet/bundles/" + bundleId);
    }

    File cacheFile() {
        return new File(mDir, "candidate.bundle");
    }

    File currentFile() {
        return new File(mDir, "current.bundle");
    }

    boolean activateCandidate(Loader loader) {
        File candidate = cacheFile();
        if (!load(loader, candidate)) {
            candidate.delete();
            return false;
        }
        // The old current file is removed before the rename; the result is also true when the
        // rename fails but a current file is still present.
        File current = currentFile();
        current.delete();
        return candidate.renameTo(current) || current.isFile();
    }

    boolean activateCurrent(Loader loader) {
        return load(loader, currentFile());
    }

    /**
     * With forceEmbedded both downloaded files are skipped. With recoveryBaseline a current file
     * that fails to load is deleted, so later installs go straight to the asset. Returns false
     * when the asset is missing or unreadable.
     */
    boolean install(Loader loader, boolean forceEmbedded, boolean recoveryBaseline) {
        if (!forceEmbedded) {
            if (cacheFile().isFile() && activateCandidate(loader)) return true;
            if (currentFile().isFile()) {
                if (activateCurrent(loader)) return true;
                if (recoveryBaseline) currentFile().delete();
            }
        }
        String asset = "dirichlet/bundles/" + mBundleId + ".bundle";
        try (InputStream in = mContext.getAssets().open(asset)) {
            return loader.load(read(in), crc(asset), SECURITY_VERSION);
        } catch (IOException e) {
            return false;
        }
    }

    private boolean load(Loader loader, File file) {
        if (!file.isFile()) return false;
        try (InputStream in = new FileInputStream(file)) {
            return loader.load(read(in), crc(file.getAbsolutePath()), SECURITY_VERSION);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The checksum covers the path text, not the content: the same bytes read from the asset and
     * from a file give different values.
     */
    private static long crc(String path) {
        CRC32 crc = new CRC32();
        crc.update(path.getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    /**
     * Reads to end of stream in 16 KiB chunks, so the whole bundle sits in one array.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
