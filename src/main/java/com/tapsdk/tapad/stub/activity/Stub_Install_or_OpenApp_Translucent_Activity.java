/*
 * Launches the system installer for an APK through a FileProvider URI and waits for its result. It
 * passes that result to the runtime with the handle from its intent, then closes itself. Setup
 * failures are reported the same way, with their message.
 */
package com.tapsdk.tapad.stub.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import java.io.File;

/**
 * Translucent screen that hands an APK to the system installer and reports the outcome to the core
 * as install event 2 of the handle: 1 confirmed, 2 cancelled, 7 failed.
 */
public class Stub_Install_or_OpenApp_Translucent_Activity extends Activity {
    private static final String EXTRA_APK = "apk_path";
    private static final String EXTRA_HANDLE = "install_handle";
    private static final int REQUEST_INSTALL = 1;

    private int mHandle;

    public static Intent newIntent(Context context, File apk, int handle) {
        return new Intent(context, Stub_Install_or_OpenApp_Translucent_Activity.class)
                .putExtra(EXTRA_APK, apk.getAbsolutePath())
                .putExtra(EXTRA_HANDLE, handle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read on every create, including after recreation, so a result that arrives later still
        // carries its handle; the value is -1 when the extra is absent.
        mHandle = getIntent().getIntExtra(EXTRA_HANDLE, -1);
        // After recreation the installer is already running, so it is not started a second time.
        if (savedInstanceState != null) return;
        try {
            File apk = new File(getIntent().getStringExtra(EXTRA_APK));
            // The authority must match a provider declared for the app. If it does not, or the
            // path extra is missing, the thrown exception is reported as state 7.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".tapad.fileprovider", apk);
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(install, REQUEST_INSTALL);
        } catch (Throwable e) {
            report(7, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK maps to 1; any other result code, cancel included, maps to 2.
        if (requestCode == REQUEST_INSTALL) report(resultCode == RESULT_OK ? 1 : 2, null);
    }

    private void report(int state, String error) {
        DirichletRuntime.getInstance().triggerInstallEvent(2, mHandle, state, -1, -1, error);
        finish();
    }
}
