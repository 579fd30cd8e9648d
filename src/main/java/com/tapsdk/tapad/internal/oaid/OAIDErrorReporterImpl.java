/*
 * Logs OAID source failures at warning level under the "OAID" tag, using the exception's string
 * form without a stack trace.
 */
package com.tapsdk.tapad.internal.oaid;

import android.util.Log;

import com.tapsdk.tapad.oaid.impl.OAIDFactory;

public final class OAIDErrorReporterImpl implements OAIDFactory.ErrorReporter {
    @Override
    public void onOAIDException(Exception e) {
        Log.w("OAID", "OAID source failed: " + e);
    }
}
