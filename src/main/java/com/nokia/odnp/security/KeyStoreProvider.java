/*
 * Supplies key-store and trust-store contents as streams, plus the secret character arrays needed
 * to open each one.
 */
package com.nokia.odnp.security;

import java.io.InputStream;

public interface KeyStoreProvider {

	public abstract InputStream getKeyStoreStream();

	public abstract InputStream getTrustStoreStream();

	public abstract char[] getKeyStoreSecret();

	public abstract char[] getTrustStoreSecret();

}
