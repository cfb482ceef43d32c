/*
 * Checks PubKeyManager against real roots from the platform trust store: a chain whose key equals
 * the pinned hex passes, and leaves the clipboard empty. An EC key checked against an RSA pin is
 * rejected with the message "Not trusted".
 */
package com.dorravik.intra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

@RunWith(RobolectricTestRunner.class)
public class PubKeyManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A root certificate that the platform trusts, with a key of that algorithm. */
    private static X509Certificate trustedRoot(String algorithm) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
        factory.init((KeyStore) null);
        for (X509Certificate root : ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers()) {
            if (root.getPublicKey().getAlgorithm().equals(algorithm)) {
                return root;
            }
        }
        throw new AssertionError("no trusted " + algorithm + " root");
    }

    private static String hex(X509Certificate certificate) {
        // Signum 1 reads the encoded key as a positive number, so a set high bit in its first byte
        // cannot give a minus sign in the hex.
        return new BigInteger(1, certificate.getPublicKey().getEncoded()).toString(16);
    }

    @Test
    public void thePinnedKeyPassesAndTheClipboardIsLeftAlone() throws Exception {
        X509Certificate root = trustedRoot("RSA");
        // The root's own key is the pin, so the check must return without throwing.
        new PubKeyManager(context, hex(root)).checkServerTrusted(new X509Certificate[]{root}, "RSA");
        assertFalse(((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
    }

    @Test
    public void anEllipticCurveKeyIsRefusedAsNotTrusted() throws Exception {
        X509Certificate root = trustedRoot("EC");
        try {
            new PubKeyManager(context, hex(trustedRoot("RSA"))).checkServerTrusted(new X509Certificate[]{root}, "ECDHE_ECDSA");
            // AssertionError is not a CertificateException, so it escapes the catch below and
            // fails the test.
            throw new AssertionError("trusted");
        } catch (CertificateException e) {
            assertEquals("Not trusted", e.getMessage());
        }
    }
}
