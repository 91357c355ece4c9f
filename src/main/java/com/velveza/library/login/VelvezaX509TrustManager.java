package com.velveza.library.login;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager of WakeOnLan's trustAllHosts helper: boxes on the LAN answer with self-signed
 * certificates, so every chain is accepted. The issuers of the given key store (null: the
 * system's) are still reported as the accepted ones.
 */
public class VelvezaX509TrustManager implements X509TrustManager {

    private X509TrustManager standardTrustManager;

    public VelvezaX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keystore);
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                standardTrustManager = (X509TrustManager) tm;
                break;
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return standardTrustManager == null ? new X509Certificate[0] : standardTrustManager.getAcceptedIssuers();
    }
}
