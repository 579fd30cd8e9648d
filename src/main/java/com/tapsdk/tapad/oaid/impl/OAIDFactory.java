/*
 * Keeps three device ids in static fields backed by a private SharedPreferences file, and picks a
 * vendor id service by manufacturer. Constructing the factory copies the stored ids into the
 * statics. Each setter writes both the static and the file, so other code can read the fields
 * directly.
 */
package com.tapsdk.tapad.oaid.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.database.Cursor;

import com.tapsdk.tapad.internal.oaid.OaidRequestCallback;
import com.tapsdk.tapad.oaid.IOAID;

/**
 * Process-wide id cache. Creating the cache-only factory loads the stored ids into the static
 * fields; the setters update and store them.
 */
public final class OAIDFactory {

    public interface ErrorReporter {
        void onOAIDException(Exception e);
    }

    private static final String PREFS = "tapad_oaid_cache";

    public static volatile String gaid;
    public static volatile String oaid;
    public static volatile String msaOaid;

    private final SharedPreferences prefs;
    private final ErrorReporter reporter;

    private OAIDFactory(Context context, ErrorReporter reporter) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.reporter = reporter;
        // A key absent from the file keeps the static's current value, so loading does not clear a
        // value set earlier in the process.
        gaid = prefs.getString("gaid", gaid);
        oaid = prefs.getString("oaid", oaid);
        msaOaid = prefs.getString("msa_oaid", msaOaid);
    }

    public static OAIDFactory createCacheOnly(Context context, ErrorReporter reporter) {
        return new OAIDFactory(context, reporter);
    }

    /** The vendor id service of this device, or null where none is known. */
    public static IOAID createManufacturerImpl(Context context) {
        // Matching is on the lowercase manufacturer name containing vivo; every other maker gets
        // null.
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        if (maker.contains("vivo")) return new ProviderImpl(context, "content://com.vivo.vms.IdProvider/IdentifierId/OAID");
        return null;
    }

    public void setGaid(String value) {
        gaid = value;
        // apply writes in the background while the static changes at once. A null value removes
        // the key, and the next load then keeps whatever the static holds.
        prefs.edit().putString("gaid", value).apply();
    }

    public void setOAID(String value) {
        oaid = value;
        prefs.edit().putString("oaid", value).apply();
    }

    public void setMsaOaid(String value) {
        msaOaid = value;
        prefs.edit().putString("msa_oaid", value).apply();
    }

    public void reportOAIDException(Exception e) {
        // Without a reporter the exception is dropped.
        if (reporter != null) reporter.onOAIDException(e);
    }

    /** A vendor id service that publishes the OAID through a content provider (column "value"). */
    private static final class ProviderImpl implements IOAID {
        private final Context context;
        private final Uri uri;

        ProviderImpl(Context context, String uri) {
            this.context = context;
            this.uri = Uri.parse(uri);
        }

        @Override
        public boolean supported() {
            // Supported only when some installed package publishes a provider for the URI's
            // authority.
            return context.getPackageManager().resolveContentProvider(uri.getAuthority(), 0) != null;
        }

        @Override
        public void doGet(OaidRequestCallback callback) {
            // Reads just the first row. A null cursor needs no closing, since try-with-resources
            // skips null resources.
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex("value");
                    // A missing value column gives an empty id, not an error.
                    callback.onOAIDGetComplete(column < 0 ? "" : cursor.getString(column));
                } else {
                    callback.onOAIDGetError(new IllegalStateException("Vendor OAID unavailable"));
                }
            } catch (Exception e) {
                callback.onOAIDGetError(e);
            }
        }
    }
}
