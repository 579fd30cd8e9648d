/*
 * Opens URL connections and, for HTTPS ones, installs a hostname verifier that defers to the
 * platform default; other connection types come back unchanged.
 */
package com.tapsdk.tapad.internal.network.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Applies explicit hostname verification for SDK-owned HTTPS connections.
 */
public final class SecureConnectionUtil {

    public static HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        enforceHostnameVerification(connection);
        return connection;
    }

    public static void enforceHostnameVerification(HttpURLConnection connection) {
        // Plain HTTP connections pass through without any verifier change.
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection)
                    .setHostnameVerifier(StrictHostnameVerifier.INSTANCE);
        }
    }

    private SecureConnectionUtil() {
    }

    public static final class StrictHostnameVerifier implements HostnameVerifier {
        /**
         * The single shared instance; the private constructor prevents others.
         */
        static final StrictHostnameVerifier INSTANCE = new StrictHostnameVerifier();

        private StrictHostnameVerifier() {
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Looks up the default verifier on each call, so a default replaced later through
            // setDefaultHostnameVerifier is the one used.
            return HttpsURLConnection.getDefaultHostnameVerifier()
                    .verify(hostname, session);
        }
    }
}
