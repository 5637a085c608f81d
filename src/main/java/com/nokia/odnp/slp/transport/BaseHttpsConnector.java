/*
 * Opens HTTPS connections to an endpoint that a subclass supplies. Each connection gets fixed
 * request settings, an SSL context built by the subclass, and a set of default headers, and is
 * then handed back wrapped in a Connection. open() gets the URL from endpoint() and then runs
 * configure(), which calls createSslContext(). Any failure during configuration disconnects the
 * connection and is rethrown as an IOException. The returned Connection passes every call straight
 * to the underlying HttpsURLConnection, so callers add headers before opening output and read the
 * response through openInput().
 */
package com.nokia.odnp.slp.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

abstract class BaseHttpsConnector implements Connector {

	/**
	 * Read-only after class initialisation; the LinkedHashMap behind it keeps the headers in the
	 * order they were put.
	 */
	static final Map defaultHeaders;

	static {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("Connection", "close");
		headers.put("Cache-Control", "no-cache");
		headers.put("Pragma", "no-cache");
		headers.put("MIME-Version", "1.0");
		defaultHeaders = Collections.unmodifiableMap(headers);
	}

	BaseHttpsConnector() {
	}

	@Override
	public Connection open() throws IOException {
		// openConnection does not connect yet, so configure can still change request settings and
		// the socket factory.
		final HttpsURLConnection connection = (HttpsURLConnection) endpoint().openConnection();
		try {
			configure(connection);
		} catch (Exception e) {
			connection.disconnect();
			throw new IOException(e);
		}

		return new Connection() {

			@Override
			public String getContentType() {
				return connection.getContentType();
			}

			@Override
			public OutputStream openOutput() throws IOException {
				return connection.getOutputStream();
			}

			@Override
			public InputStream openInput() throws IOException {
				return connection.getInputStream();
			}

			@Override
			public void addHeader(String name, String value) {
				connection.addRequestProperty(name, value);
			}

			@Override
			public void disconnect() {
				connection.disconnect();
			}

		};
	}

	/**
	 * Subclasses may override this to use another SSLContext protocol name; SecureConnector passes
	 * it to SSLContext.getInstance.
	 */
	protected String protocol() {
		return "TLS";
	}

	private void configure(HttpsURLConnection connection) throws IOException, KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		// A chunk length of 0 lets the platform choose its default chunk size, so the body is
		// streamed without a known length.
		connection.setChunkedStreamingMode(0);
		// 1000 * 60 gives 60000 ms, used for both the connect timeout and the read timeout.
		connection.setConnectTimeout(1000 * 60);
		connection.setReadTimeout(1000 * 60);

		// A new SSL context is built on every open call, so the key and trust material is reloaded
		// each time.
		connection.setSSLSocketFactory(createSslContext().getSocketFactory());

		// addRequestProperty adds each default value instead of replacing one already set under
		// that name.
		for (Iterator it = defaultHeaders.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			connection.addRequestProperty((String) entry.getKey(), (String) entry.getValue());
		}
	}

	protected abstract URL endpoint() throws MalformedURLException;

	protected abstract SSLContext createSslContext() throws IOException, KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException;
}
