/*
 * Configures the HTTPS connector with a fixed host and port and an SSL context, for the base
 * class's protocol, whose single trust manager is a WhitelistTrustManager built with null.
 */
package com.nokia.odnp.slp.transport;

import com.nokia.odnp.cert.WhitelistTrustManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public final class TestConnectionStrategy extends BaseHttpsConnector {

    @Override
    protected URL endpoint() throws MalformedURLException {
        // Locale.US keeps the port in ASCII digits whatever the device locale.
        return new URL(String.format(Locale.US, "https://%s:%d", "gateway.example", 44300));
    }

    @Override
    protected SSLContext createSslContext() throws KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException {
        final SSLContext sslContext = SSLContext.getInstance(protocol());
        sslContext.init(null, new TrustManager[]{new WhitelistTrustManager(null)}, new SecureRandom());
        return sslContext;
    }
}
