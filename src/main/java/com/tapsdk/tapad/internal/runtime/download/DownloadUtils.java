/*
 * Gives the folder downloaded APKs go in, the cache folders that may also hold them, a file name
 * derived from a download URL, and an MD5 check of a finished file. Every location ends in the
 * same tapad_downloads subfolder.
 */
package com.tapsdk.tapad.internal.runtime.download;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Where downloaded APKs are kept, and how they are named and checked.
 */
public final class DownloadUtils {
    private static final String DIR = "tapad_downloads";

    private DownloadUtils() {
    }

    public static File getDefaultDownloadDir(Context context) {
        File external = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Prefers the app's external Downloads folder, and falls back to internal files storage
        // when that call returns null.
        return new File(external != null ? external : context.getFilesDir(), DIR);
    }

    /**
     * Earlier locations: the cache dirs. Never null.
     */
    public static File[] getLegacyDownloadDirs(Context context) {
        List<File> dirs = new ArrayList<>();
        dirs.add(new File(context.getCacheDir(), DIR));
        File externalCache = context.getExternalCacheDir();
        // The external cache is added only when present, so the array has one or two entries, with
        // the internal cache first.
        if (externalCache != null) dirs.add(new File(externalCache, DIR));
        return dirs.toArray(new File[0]);
    }

    /**
     * Last path segment of the URL, without query; "" when there is none.
     */
    public static String extractFileName(String url) {
        if (url == null || url.isEmpty()) return "";
        // Uri parsing drops the query and fragment: a path ending in /files/app.apk followed by
        // ?v=2 yields app.apk, and a URL with no path yields "".
        String segment = Uri.parse(url).getLastPathSegment();
        return segment == null ? "" : segment;
    }

    public static boolean verifyMd5(File file, String md5) {
        if (file == null || !file.isFile() || md5 == null || md5.isEmpty()) return false;
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[32 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) digest.update(buf, 0, n);
            StringBuilder hex = new StringBuilder();
            // Builds lowercase two-digit hex for each digest byte, and the comparison ignores
            // case, so an uppercase expected value still matches; a missing file, an empty
            // expected value or a read error gives false.
            for (byte b : digest.digest()) hex.append(String.format(Locale.US, "%02x", b));
            return hex.toString().equalsIgnoreCase(md5);
        } catch (Exception e) {
            return false;
        }
    }
}
