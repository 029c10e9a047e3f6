/*
 * Delegates every check to the first X509TrustManager from the default TrustManagerFactory, which
 * is built over the platform's default trust store. It therefore accepts and rejects exactly what
 * that delegate does.
 */
package cn.lormerel.ares.framework.http;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the platform's default trust manager trusts, like its sibling MyHostnameVerifier.
 */
public class MyTrustManager implements X509TrustManager {

    private final X509TrustManager mDefault;

    public MyTrustManager() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the system's default trust store.
        factory.init((KeyStore) null);
        X509TrustManager found = null;
        // The first X509TrustManager found is used, and any later ones are ignored.
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                found = (X509TrustManager) tm;
                break;
            }
        }
        // Failing here keeps a manager with a null delegate from being built.
        if (found == null) {
            throw new IllegalStateException("No default X509TrustManager");
        }
        mDefault = found;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A CertificateException from the delegate passes through unchanged and means the chain is
        // rejected.
        mDefault.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        mDefault.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return mDefault.getAcceptedIssuers();
    }
}
