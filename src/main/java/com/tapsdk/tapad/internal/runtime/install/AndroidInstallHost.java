/*
 * Carries out numbered install operations for the runtime and returns integer status codes. An
 * install request resolves an APK, either from a direct path or from a cached-APK query through
 * WasmPrivateFileApi. It then posts the launch of a translucent stub activity to the main handler.
 * Package watches register one broadcast receiver per caller handle and report added or replaced
 * packages back through DirichletRuntime. The handle-keyed receiver map is shared by watch,
 * unwatch and release, and release unregisters whatever receivers are still held.
 */
package com.tapsdk.tapad.internal.runtime.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tapsdk.tapad.internal.install.InstallPermissionCompat;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.file.WasmPrivateFileApi;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class AndroidInstallHost {

    private static final String TAG = "AndroidInstallHost";
    /**
     * Accepts dotted names of two or more segments, each starting with a letter: "com.example"
     * matches, but "example" and "com.1x" do not.
     */
    private static final Pattern PACKAGE_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
    /**
     * Requests longer than 65536 characters are rejected before any JSON parsing is attempted.
     */
    private static final int MAX_REQUEST_CHARS = 64 * 1024;

    private final Context context;
    private final Handler mainHandler;
    /**
     * Keyed by caller handle; each handle holds at most one receiver because watchPackage
     * unwatches the handle before registering.
     */
    private final SparseArray<BroadcastReceiver> packageWatches = new SparseArray<>();

    public AndroidInstallHost(Context context, Handler mainHandler) {
        // The application context is stored instead of the caller's context, and receiver
        // registration and startActivity both go through it.
        this.context = context.getApplicationContext();
        this.mainHandler = mainHandler;
    }

    // Operations: 1 request install, 2 watch package, 3 unwatch package, 4 is package installed
    public int execute(int operation, int handle, String requestJson, String permissionRequestJson) {
        switch (operation) {
            case 1:
                return requestInstall(handle, requestJson);
            case 2:
                // For this operation requestJson is taken as the raw package name, not parsed as
                // JSON.
                return watchPackage(handle, requestJson) ? 1 : 0;
            case 3:
                unwatchPackage(handle);
                return 1;
            case 4:
                return isPackageInstalled(requestJson) ? 1 : 0;
            default:
                return -1;
        }
    }

    /**
     * Any permission state other than NOT_REQUIRED or GRANTED means installs cannot be requested
     * yet.
     */
    public boolean canRequestPackageInstalls() {
        InstallPermissionCompat.State state = InstallPermissionCompat.getState(context);
        return state == InstallPermissionCompat.State.NOT_REQUIRED
                || state == InstallPermissionCompat.State.GRANTED;
    }

    public void release() {
        for (int i = packageWatches.size() - 1; i >= 0; i--) {
            unregister(packageWatches.valueAt(i));
        }
        packageWatches.clear();
    }

    private int requestInstall(int handle, String requestJson) {
        // Return codes: -1 for a bad handle, an empty or oversized request, or unparsable JSON; -2
        // when no APK file is found; -3 when posting fails; 1 once the launch is queued.
        if (handle <= 0 || TextUtils.isEmpty(requestJson) || requestJson.length() > MAX_REQUEST_CHARS) {
            return -1;
        }
        final File file;
        try {
            file = resolveFile(new JSONObject(requestJson));
        } catch (Throwable e) {
            return -1;
        }
        if (file == null || !file.isFile()) {
            return -2;
        }
        // The caller already has 1 by the time this runs, so a launch failure is reported as an
        // install event (type 2, code 7) carrying the exception message.
        boolean posted = mainHandler.post(() -> {
            try {
                invokeMediaHook();
                Intent intent = Stub_Install_or_OpenApp_Translucent_Activity.newIntent(
                        context,
                        file,
                        handle
                );
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Throwable e) {
                DirichletRuntime.getInstance().triggerInstallEvent(
                        2,
                        handle,
                        7,
                        -1,
                        -1,
                        safeMessage(e)
                );
            }
        });
        return posted ? 1 : -3;
    }

    private File resolveFile(JSONObject request) {
        // A direct filePath wins only when it names an existing file ending in .apk; otherwise the
        // cacheQuery lookup is tried.
        String filePath = request.optString("filePath", "");
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.isFile() && file.getName().toLowerCase(Locale.US).endsWith(".apk")) {
                return file;
            }
        }
        JSONObject query = request.optJSONObject("cacheQuery");
        if (query == null) {
            return null;
        }
        return WasmPrivateFileApi.resolveCachedApk(context, query);
    }

    private boolean watchPackage(int handle, String packageName) {
        if (handle <= 0 || !validPackageName(packageName)) {
            return false;
        }
        // Drops any receiver already registered for this handle, so watching the same handle again
        // does not leave the earlier receiver registered.
        unwatchPackage(handle);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Package broadcasts carry data of the form package:<name>, and the
                // scheme-specific part is that name, so broadcasts for other packages are ignored.
                if (intent == null || intent.getData() == null
                        || !packageName.equals(intent.getData().getSchemeSpecificPart())) {
                    return;
                }
                // 2 = replaced, 1 = added
                int eventType = Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())
                        ? 2
                        : 1;
                DirichletRuntime.getInstance().triggerInstallEvent(
                        3,
                        handle,
                        eventType,
                        -1,
                        -1,
                        null
                );
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 and above take an extra flags argument; on both paths onReceive is
                // delivered on mainHandler.
                context.registerReceiver(receiver, filter, null, mainHandler, 4);
            } else {
                context.registerReceiver(receiver, filter, null, mainHandler);
            }
            packageWatches.put(handle, receiver);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private void unwatchPackage(int handle) {
        BroadcastReceiver receiver = packageWatches.get(handle);
        packageWatches.remove(handle);
        unregister(receiver);
    }

    private void unregister(BroadcastReceiver receiver) {
        if (receiver == null) {
            return;
        }
        try {
            // unregisterReceiver throws for a receiver that is not registered; that exception is
            // swallowed, so repeated unwatch or release calls are harmless.
            context.unregisterReceiver(receiver);
        } catch (Throwable ignored) {
        }
    }

    private boolean isPackageInstalled(String packageName) {
        if (!validPackageName(packageName)) {
            return false;
        }
        try {
            // getPackageInfo throws when the package is missing, and that case is mapped to false.
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean validPackageName(String packageName) {
        return packageName != null
                && packageName.length() <= 255
                && PACKAGE_NAME.matcher(packageName).matches();
    }

    private static String safeMessage(Throwable throwable) {
        String message = throwable == null ? null : throwable.getMessage();
        // Substitutes a fixed text so the reported event always has a non-empty message.
        return TextUtils.isEmpty(message) ? "android install host failure" : message;
    }

    private void invokeMediaHook() {
        try {
            // Hook failures are swallowed so they cannot stop the install activity from launching.
            DirichletRuntime.getInstance().invokeMediaPreConversionHook("install", null);
        } catch (Throwable ignored) {
        }
    }
}
