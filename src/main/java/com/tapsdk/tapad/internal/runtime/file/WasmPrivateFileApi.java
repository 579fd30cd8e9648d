package com.tapsdk.tapad.internal.runtime.file;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.runtime.download.DownloadUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WasmPrivateFileApi {

    private static final String TAG = "WasmPrivateFileApi";

    private static final int CMD_EXISTS = 0;
    private static final int CMD_IS_FILE = 1;
    private static final int CMD_IS_DIR = 2;
    private static final int CMD_LENGTH = 3;

    private WasmPrivateFileApi() {
    }

    public static int call(Context context, int command, String requestJson, int resultBuffer) {
        File file = resolve(context, requestJson);
        if (file == null) {
            return command == CMD_LENGTH ? -1 : 0;
        }
        switch (command) {
            case CMD_EXISTS:
                return file.exists() ? 1 : 0;
            case CMD_IS_FILE:
                return file.isFile() ? 1 : 0;
            case CMD_IS_DIR:
                return file.isDirectory() ? 1 : 0;
            case CMD_LENGTH:
                if (!file.isFile()) {
                    return -1;
                }
                long length = file.length();
                return length > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) length;
            default:
                return -1;
        }
    }

    public static File resolvePrivateFile(Context context, String scope, String relativePath) {
        try {
            if ("download_cache".equals(scope)) {
                return resolveDownloadCacheFile(context, relativePath);
            }
            return resolveRelative(rootForScope(context, scope), relativePath);
        } catch (Exception e) {
            return null;
        }
    }

    public static File resolveCachedApk(Context context, JSONObject query) {
        if (context == null || query == null) {
            return null;
        }
        try {
            List<File> roots = downloadCacheRoots(context);
            Set<String> candidateNames = cacheCandidateNames(query);
            for (File root : roots) {
                for (String candidateName : candidateNames) {
                    File candidate = resolveRelative(root, candidateName);
                    if (isValidCachedApk(context, candidate, query)) {
                        return candidate;
                    }
                }
            }

            String packageName = query.optString("packageName", "");
            if (TextUtils.isEmpty(packageName)) {
                return null;
            }
            for (File root : roots) {
                File[] children = root == null ? null : root.listFiles(file -> file != null
                        && file.isFile()
                        && file.getName().toLowerCase(Locale.US).endsWith(".apk"));
                if (children == null || children.length == 0) {
                    continue;
                }
                // Newest files first
                Arrays.sort(children, new Comparator<File>() {
                    @Override
                    public int compare(File left, File right) {
                        return Long.compare(right.lastModified(), left.lastModified());
                    }
                });
                for (File child : children) {
                    if (isValidCachedApk(context, child, query)) {
                        return child;
                    }
                }
            }
        } catch (Throwable e) {
            // fall through and report no match
        }
        return null;
    }

    private static File resolveDownloadCacheFile(Context context, String relativePath) throws IOException {
        File primary = resolveRelative(DownloadUtils.getDefaultDownloadDir(context), relativePath);
        if (primary != null && primary.exists()) {
            return primary;
        }
        for (File legacyRoot : DownloadUtils.getLegacyDownloadDirs(context)) {
            File candidate = resolveRelative(legacyRoot, relativePath);
            if (candidate != null && candidate.exists()) {
                return candidate;
            }
        }
        return primary;
    }

    private static File resolve(Context context, String requestJson) {
        if (context == null) {
            return null;
        }
        try {
            JSONObject request = new JSONObject(requestJson == null ? "{}" : requestJson);
            String scope = request.optString("scope", "");
            String relativePath = request.optString("path", "");
            if ("download_cache".equals(scope) && request.optBoolean("cacheResolve", false)) {
                return resolveCachedApk(context, request);
            }
            return resolvePrivateFile(context, scope, relativePath);
        } catch (Exception e) {
            return null;
        }
    }

    private static List<File> downloadCacheRoots(Context context) throws IOException {
        List<File> roots = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        addDownloadCacheRoot(roots, seen, DownloadUtils.getDefaultDownloadDir(context));
        File[] legacyDirs = DownloadUtils.getLegacyDownloadDirs(context);
        for (File legacyDir : legacyDirs) {
            addDownloadCacheRoot(roots, seen, legacyDir);
        }
        return roots;
    }

    private static void addDownloadCacheRoot(List<File> roots, Set<String> seen, File root) throws IOException {
        if (root == null) {
            return;
        }
        File canonical = root.getCanonicalFile();
        if (seen.add(canonical.getPath())) {
            roots.add(canonical);
        }
    }

    private static Set<String> cacheCandidateNames(JSONObject query) {
        Set<String> names = new LinkedHashSet<>();
        addSafeCandidateName(names, query.optString("path", ""));
        addCandidateArray(names, query.optJSONArray("legacyFileNames"), false);
        addCandidateArray(names, query.optJSONArray("cacheUrls"), true);
        addCandidateArray(names, query.optJSONArray("urls"), true);
        addUrlCandidateName(names, query.optString("url", ""));
        return names;
    }

    private static void addCandidateArray(Set<String> target, JSONArray values, boolean treatAsUrl) {
        if (values == null) {
            return;
        }
        for (int i = 0; i < values.length(); i++) {
            String value = values.optString(i, "");
            if (treatAsUrl) {
                addUrlCandidateName(target, value);
            } else {
                addSafeCandidateName(target, value);
            }
        }
    }

    private static void addUrlCandidateName(Set<String> target, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        addSafeCandidateName(target, DownloadUtils.extractFileName(value));
    }

    private static void addSafeCandidateName(Set<String> target, String value) {
        if (TextUtils.isEmpty(value)
                || value.contains("/")
                || value.contains("\\")
                || value.contains("\u0000")
                || ".".equals(value)
                || "..".equals(value)) {
            return;
        }
        target.add(value);
    }

    private static boolean isValidCachedApk(Context context, File file, JSONObject query) {
        if (file == null || !file.isFile() || !file.getName().toLowerCase(Locale.US).endsWith(".apk")) {
            return false;
        }
        String packageName = query.optString("packageName", "");
        if (!TextUtils.isEmpty(packageName) && !cachedApkMatchesPackage(context, file, packageName)) {
            return false;
        }
        if (query.optInt("apkVerifyType", 0) == 1) {
            return true;
        }
        long expectedSize = query.optLong("expectedSize", -1L);
        if (expectedSize < 0 || absoluteDifference(file.length(), expectedSize) >= 10L) {
            return false;
        }
        String md5 = query.optString("md5", "");
        if (TextUtils.isEmpty(md5)) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.US);
        String expected = md5.toLowerCase(Locale.US);
        if (name.contains("_" + expected + "_") || name.endsWith("_" + expected + ".apk")) {
            return true;
        }
        return DownloadUtils.verifyMd5(file, md5);
    }

    private static boolean cachedApkMatchesPackage(Context context, File file, String packageName) {
        if (file.getName().startsWith(packageName + "_")) {
            return true;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
            return info != null && packageName.equals(info.packageName);
        } catch (Throwable e) {
            return false;
        }
    }

    private static long absoluteDifference(long left, long right) {
        return left >= right ? left - right : right - left;
    }

    private static File resolveRelative(File root, String relativePath) throws IOException {
        if (root == null || TextUtils.isEmpty(relativePath) || new File(relativePath).isAbsolute()) {
            return null;
        }
        File canonicalRoot = root.getCanonicalFile();
        File candidate = new File(canonicalRoot, relativePath).getCanonicalFile();
        String rootPath = canonicalRoot.getPath();
        String candidatePath = candidate.getPath();
        if (!candidatePath.equals(rootPath) && !candidatePath.startsWith(rootPath + File.separator)) {
            return null;
        }
        return candidate;
    }

    private static File rootForScope(Context context, String scope) {
        if ("cache".equals(scope)) {
            return context.getCacheDir();
        }
        if ("files".equals(scope)) {
            return context.getFilesDir();
        }
        if ("external_cache".equals(scope)) {
            return context.getExternalCacheDir();
        }
        if ("external_files".equals(scope)) {
            return context.getExternalFilesDir(null);
        }
        if ("download_cache".equals(scope)) {
            return DownloadUtils.getDefaultDownloadDir(context);
        }
        return null;
    }
}
