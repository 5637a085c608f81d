/*
 * Implements the key-store provider by decrypting encrypted key and trust stores and their
 * secrets, supplied by subclasses, with a cipher derived from the client. Each stream getter
 * builds a new decrypting cipher per call, while each secret is decrypted once and cached.
 */
package com.nokia.odnp.security;

import com.nokia.odnp.config.OdnpClient;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public abstract class AbstractSecurity implements KeyStoreProvider {

	private final OdnpClient client;
	private char[] cachedKeyStoreSecret;
	private char[] cachedTrustStoreSecret;

	protected AbstractSecurity(OdnpClient client) {
		this.client = client;
	}

	@Override
	public InputStream getKeyStoreStream() {
		// Any failure, including cipher setup, is swallowed and null is returned, so callers must
		// check for it.
		CipherInputStream stream = null;
		try {
			stream = new CipherInputStream(getEncryptedKeyStore(), CryptoUtil.createCipher(client, Cipher.DECRYPT_MODE));
		} catch (Exception e) {
		}
		return stream;
	}

	@Override
	public InputStream getTrustStoreStream() {
		CipherInputStream stream = null;
		try {
			// Like the key store path, this builds a new cipher for each stream because a cipher's
			// state belongs to the stream that reads through it, and it returns null on failure.
			stream = new CipherInputStream(getEncryptedTrustStore(), CryptoUtil.createCipher(client, Cipher.DECRYPT_MODE));
		} catch (Exception e) {
		}
		return stream;
	}

	@Override
	public char[] getKeyStoreSecret() {
		// Decryption runs only on the first call. A failure caches an empty array, so later calls
		// never retry, and every call returns the same array instance.
		if (cachedKeyStoreSecret == null) {
			try {
				cachedKeyStoreSecret = CryptoUtil.decryptString(client, getEncryptedKeyStoreSecret()).toCharArray();
			} catch (Exception e) {
				cachedKeyStoreSecret = "".toCharArray();
			}
		}
		return cachedKeyStoreSecret;
	}

	@Override
	public char[] getTrustStoreSecret() {
		if (cachedTrustStoreSecret == null) {
			try {
				cachedTrustStoreSecret = CryptoUtil.decryptString(client, getEncryptedTrustStoreSecret()).toCharArray();
			} catch (Exception e) {
				cachedTrustStoreSecret = "".toCharArray();
			}
		}
		return cachedTrustStoreSecret;
	}

	protected abstract InputStream getEncryptedTrustStore();

	protected abstract InputStream getEncryptedKeyStore();

	protected abstract byte[] getEncryptedTrustStoreSecret();

	protected abstract byte[] getEncryptedKeyStoreSecret();

}
