/*
 * Supplies the concrete HTTPS endpoint and a client-authenticated SSL context for
 * BaseHttpsConnector. createSslContext() loads a PKCS12 key store and a BKS trust store, each from
 * a stream and secret provided by the KeyStoreProvider. It turns them into X509 key managers and
 * trust managers and initialises a context of protocol() with a new SecureRandom. The base class
 * calls this on every open, so every connection reads both stores again from the provider.
 */
package com.nokia.odnp.slp.transport;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Locale;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import com.nokia.odnp.security.KeyStoreProvider;

public final class SecureConnector extends BaseHttpsConnector {

	/**
	 * Host and port are static and are combined into an https URL on every endpoint() call.
	 */
	private static String endpointHost = "positioning.example";
	private static int endpointPort = 443;
	private final KeyStoreProvider credentials;

	public SecureConnector(KeyStoreProvider credentialsProvider) {
		credentials = credentialsProvider;
	}

	@Override
	protected URL endpoint() throws MalformedURLException {
		return new URL(String.format(Locale.US, "https://%s:%d", endpointHost, endpointPort));
	}

	@Override
	protected SSLContext createSslContext() throws IOException, KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		SSLContext retval = SSLContext.getInstance(protocol());
		retval.init(loadKeyManagers(), loadTrustManagers(), new SecureRandom());
		return retval;
	}

	private KeyManager[] loadKeyManagers() throws IOException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, CertificateException {
		// The same secret both opens the PKCS12 store and recovers its private keys for the key
		// manager factory.
		KeyStore keyStore = KeyStore.getInstance("pkcs12");
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");

		// Provide password to decrypt key store
		InputStream inputStream = credentials.getKeyStoreStream();
		try {
			keyStore.load(inputStream, credentials.getKeyStoreSecret());
		} finally {
			// Closed in finally so the stream is released even when load throws.
			inputStream.close();
		}

		keyManagerFactory.init(keyStore, credentials.getKeyStoreSecret());
		return keyManagerFactory.getKeyManagers();
	}

	private TrustManager[] loadTrustManagers() throws IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException {
		// Trust managers are built from certificates only, so the trust store secret is used when
		// loading but the factory needs no password.
		KeyStore trustStore = KeyStore.getInstance("BKS");
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");

		InputStream inputStream = credentials.getTrustStoreStream();
		try {
			trustStore.load(inputStream, credentials.getTrustStoreSecret());
		} finally {
			inputStream.close();
		}

		trustManagerFactory.init(trustStore);
		return trustManagerFactory.getTrustManagers();
	}

}
