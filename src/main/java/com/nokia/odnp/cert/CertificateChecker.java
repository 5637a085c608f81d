package com.nokia.odnp.cert;

import com.nokia.odnp.config.TrustConfig;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Certificate chain checker that checks for whitelisted certificates.
 */
public class CertificateChecker
{
  /**
   * Create a SHA-1 fingerprint of a X509 certificate.<br>
   * This algorithm is used also in pinning the CA certificates in the white list.
   * 
   * @param certificate Certificate to calculate SHA-1 hash from.
   * @return SHA-1 digest of the certificate.
   * @throws NoSuchAlgorithmException SHA-1 is not available.
   * @throws CertificateEncodingException The certificate can not be encoded.
   */
  public static byte[] sha1Fingerprint(X509Certificate certificate) throws NoSuchAlgorithmException, CertificateEncodingException
  {
      // A new digest instance is taken on every call, so concurrent callers share no state.
      MessageDigest md_sha1 = MessageDigest.getInstance("SHA-1");
      // The hash covers the whole DER encoding, so any change to any field of the certificate
      // gives a different fingerprint.
      md_sha1.update(certificate.getEncoded());
      return md_sha1.digest();
  }
  
  /**
   * Check that every self-signed certificate in the certificate array
   * is whitelisted.
   * 
   * @param chain Certificate chain.
   * @throws NoSuchAlgorithmException Can not find SHA-1 algorithm.
   * @throws CertificateException A self-signed certificate of the chain is not in the whitelist.
   */
  public static void verifySelfSignedChain(X509Certificate[] chain) throws NoSuchAlgorithmException, CertificateException
  {  
      for(int i=0; i < chain.length; i++)
      {
          X509Certificate cert = chain[i];
           
          // Issuer equal to subject is taken as self-signed, and the signature is not checked
          // here. Every such certificate in the chain must be whitelisted, not just the last one.
          if(cert.getIssuerDN().equals(cert.getSubjectDN()))
          {
              /*
               * If we get in this then we found the root CA.
               */
              checkCaWhitelist(cert);
          }
      }
  }
 
  /**
   * Throws unless the SHA-1 fingerprint equals an entry of TrustConfig.caWhitelist byte for byte.
   * An empty whitelist rejects every certificate.
   */
  private static void checkCaWhitelist(X509Certificate cert) throws NoSuchAlgorithmException, CertificateException
  {
      boolean found = false;
      byte[] sha1 = sha1Fingerprint(cert);
      
      for(int i=0; i < TrustConfig.caWhitelist.length && !found; i++)
      {
    	  found = Arrays.equals(TrustConfig.caWhitelist[i], sha1);
      }
      
      if(!found)
      {
    	  throw new CertificateException("CA whitelisting failed");
      }
  }
}
