/*
 * Checks that openConnection gives an https URL an HttpsURLConnection whose verifier is
 * StrictHostnameVerifier and judges hosts like the platform default. The default in force at the
 * time is replaced with one that compares the host with the session's peer host. A proxy session
 * answers only getPeerHost. The matching host passes and another host fails, a plain http URL
 * gives a non-https connection, and the original default is restored afterwards.
 */
package com.tapsdk.tapad.internal.network.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class SecureConnectionUtilTest {

    @Test
    public void httpsConnectionVerifiesAgainstPlatformDefault() throws Exception {
        HostnameVerifier platform = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> host.equals(session.getPeerHost()));
        try {
            HttpsURLConnection https = (HttpsURLConnection) SecureConnectionUtil.openConnection(new URL("https://ads.example.com/x"));
            // The proxy returns "ads.example.com" for getPeerHost and null for every other method,
            // so a verifier that read other session data would see null.
            SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{SSLSession.class}, (p, m, a) -> "getPeerHost".equals(m.getName()) ? "ads.example.com" : null);
            assertTrue(https.getHostnameVerifier().verify("ads.example.com", session));
            assertFalse(https.getHostnameVerifier().verify("evil.example.com", session));
            HttpURLConnection plain = SecureConnectionUtil.openConnection(new URL("http://ads.example.com/x"));
            // Plain http yields an ordinary HttpURLConnection with no hostname verifier to check.
            assertFalse(plain instanceof HttpsURLConnection);
            assertSame(SecureConnectionUtil.StrictHostnameVerifier.class, https.getHostnameVerifier().getClass());
        } finally {
            HttpsURLConnection.setDefaultHostnameVerifier(platform);
        }
    }
}
