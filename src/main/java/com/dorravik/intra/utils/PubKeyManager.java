/*
 * Trust manager that accepts a server only if every platform default trust manager accepts its
 * chain and the first certificate's public key, in hex, equals the key given at construction.
 * While checking, it appends the chain length and each certificate's public-key hex to a string
 * readable through getData. That string is never reset, so it grows across calls.
 */
package com.dorravik.intra.utils;

import android.content.Context;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class PubKeyManager implements X509TrustManager {
    private String publicKey;
    private String data;
    private Context context;

    public PubKeyManager(Context ctx, String pubKey) {
        publicKey = pubKey;
        context = ctx;
        // Prefix of the diagnostic text that checkServerTrusted extends.
        data = "data:~ ";
    }

    public String getData() {
        return data;
    }

    public void checkClientTrusted(
            X509Certificate[] chain, String authType) {
    }

    public void checkServerTrusted(X509Certificate[] chain,
                                   String authType) throws CertificateException {
        // Reject a null or empty certificate array.
        //noinspection ConstantConditions
        if (chain == null) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
        }

        if (!(chain.length > 0)) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
        }
        data += (chain.length + " ~ ");
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            // A null KeyStore loads the system default trusted CAs; any failure, including a cast
            // error, is rethrown as CertificateException.
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            for (TrustManager trustManager : trustManagers) {
                X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
                x509TrustManager.checkServerTrusted(chain, authType);
            }
        } catch (Exception e) {
            throw new CertificateException(e.toString());
        }
        for (X509Certificate certificate : chain) {
            PublicKey pubkey = certificate.getPublicKey();
            // Signum 1 reads the encoded key as a positive number, so the hex drops leading zero
            // nibbles; e.g. bytes 0x0A 0xFF give "aff".
            String encoded2Str = new BigInteger(1 /* positive */, pubkey.getEncoded()).toString(16);
            data += encoded2Str + " ~~~~~~~~~ ";
        }
        PublicKey pubkey = chain[0].getPublicKey();
        String encoded = new BigInteger(1 /* positive */, pubkey.getEncoded()).toString(16);
        // Only the first certificate, the server's own, is pinned; the configured key must use
        // this same hex form without leading zeros, compared ignoring case.
        if (!publicKey.equalsIgnoreCase(encoded)) {
            throw new CertificateException("Not trusted");
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
