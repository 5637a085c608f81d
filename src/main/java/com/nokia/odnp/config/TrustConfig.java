/*
 * Holds a static trust setting for the server connection; the private constructor keeps the class
 * from being instantiated.
 */
package com.nokia.odnp.config;

/**
 * Trust settings of the server connection.
 */
public final class TrustConfig {

    /**
     * SHA-1 fingerprints of the whitelisted self-signed CA certificates. None are whitelisted, so
     * every chain that contains a self-signed certificate is refused.
     */
    public static final byte[][] caWhitelist = new byte[0][];

    private TrustConfig() {
    }
}
