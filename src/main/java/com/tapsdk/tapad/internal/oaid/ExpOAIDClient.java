/*
 * Talks to the host app's own content provider in two steps. init only checks that the provider
 * resolves, and fetchOAID queries it and reports the first row's first column through the
 * callback. Every path ends by calling its callback, with an empty id on any failure.
 */
package com.tapsdk.tapad.internal.oaid;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads the OAID that the host app publishes through its content provider
 * {@code <package>.expoaid} (column "oaid"). Without the provider both steps answer
 * {@link OAIDResult#UNAVAILABLE}.
 */
public final class ExpOAIDClient {

    public interface InitCallback {
        void onInit(OAIDResult result);
    }

    public interface FetchCallback {
        void onFetch(OAIDResult result, String oaid);
    }

    public void init(InitCallback callback, Context context) {
        boolean present;
        try {
            // Any runtime failure while resolving is treated as an absent provider.
            present = context.getPackageManager().resolveContentProvider(authority(context), 0) != null;
        } catch (RuntimeException e) {
            present = false;
        }
        callback.onInit(new OAIDResult(present ? OAIDResult.OK : OAIDResult.UNAVAILABLE));
    }

    public void fetchOAID(FetchCallback callback, Context context) {
        Uri uri = Uri.parse("content://" + authority(context));
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"oaid"}, null, null, null)) {
            // A null cursor or an empty result is UNAVAILABLE, while a thrown query error is
            // reported as ERROR.
            if (cursor == null || !cursor.moveToFirst()) {
                callback.onFetch(new OAIDResult(OAIDResult.UNAVAILABLE), "");
                return;
            }
            String oaid = cursor.getString(0);
            // A null column value still reports OK, with an empty id.
            callback.onFetch(new OAIDResult(OAIDResult.OK), oaid == null ? "" : oaid);
        } catch (RuntimeException e) {
            callback.onFetch(new OAIDResult(OAIDResult.ERROR), "");
        }
    }

    private static String authority(Context context) {
        return context.getPackageName() + ".expoaid";
    }
}
