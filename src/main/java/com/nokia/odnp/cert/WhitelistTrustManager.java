package com.nokia.odnp.cert;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Keystore trust manager which checks for a whitelisted self signed certificate.<br/>
 * Every self-signed certificate in the chain has to have a SHA1 fingerprint that
 * matches one in the whitelist.
 */
public class WhitelistTrustManager implements X509TrustManager
{
    private X509TrustManager delegate = null;
 
    public WhitelistTrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException
    {
        /*
         * Get trust manager factory for X.509
         */
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");        
        // A null key store makes the factory use the platform's default trust store.
        tmf.init(keyStore);
 
        /*
         * Create internal delegate trust manager. Otherwise our own checks
         * would replace all the default checks.
         */
        for(TrustManager tm: tmf.getTrustManagers())
        {
            // Only the first X509TrustManager is used, and any others are ignored.
            if(tm instanceof X509TrustManager)
            {
                delegate = (X509TrustManager) tm;
                break;
            }
        }
 
        // Fail here so that later calls never reach a null delegate.
        if(delegate == null)
        {
            throw new NoSuchAlgorithmException("X509TrustManager trust manager not found");
        }
    }
 
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        // Client chains get only the standard checks, with no whitelist.
        delegate.checkClientTrusted(chain,  authType);
    }
 
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        // Standard validation runs first. The whitelist can only reject a chain, never accept one
        // the delegate refused.
        delegate.checkServerTrusted(chain, authType);
 
        try
        {
            CertificateChecker.verifySelfSignedChain(chain);
        }
        catch (Exception e)
        {
            // Any failure, including a missing SHA-1 provider, is rethrown as the one checked type
            // this method may declare.
            throw new CertificateException(e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return delegate.getAcceptedIssuers();
    }
}
