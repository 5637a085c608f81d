/*
 * Derives an AES key and IV from a client's two identifiers and decrypts byte arrays or streams
 * with them. The key and IV depend only on those ids, so every cipher built for the same client
 * can read anything encrypted under them.
 */
package com.nokia.odnp.security;

import com.nokia.odnp.config.OdnpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {

	protected static String decryptString(OdnpClient client, byte[] encryptedSecret) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
		String decryptedString = null;
		ByteArrayInputStream bais = new ByteArrayInputStream(encryptedSecret);
		CipherInputStream cis = new CipherInputStream(bais, createCipher(client, Cipher.DECRYPT_MODE));
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				// Reads the decrypted bytes in 32-byte chunks until end of stream, skipping
				// zero-length reads, then decodes them with the platform default charset.
				byte[] buf = new byte[32];
				int len = cis.read(buf);
				while (len != -1) {
					if (len > 0) {
						baos.write(buf, 0, len);
					}
					len = cis.read(buf);
				}
				baos.flush();
				decryptedString = new String(baos.toByteArray());
			} finally {
				baos.close();
			}
		} finally {
			cis.close();
		}
		return decryptedString;
	}

	protected static Cipher createCipher(OdnpClient client, int mode) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException {
		final int iterations = 1000;
		final int keyLength = 128;
		// The full client id is the PBKDF2 salt and the plain client id is the password, giving a
		// 128-bit key after 1000 HMAC-SHA1 iterations.
		final byte[] salt = client.getFullClientId().getBytes();
		PBEKeySpec keySpec = new PBEKeySpec(client.getClientId().toCharArray(), salt, iterations, keyLength);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] key = keyFactory.generateSecret(keySpec).getEncoded();
		SecretKeySpec keySpecification = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// IV starts with the salt bytes, padded with a checksum of the salt
		byte[] iv = new byte[cipher.getBlockSize()];
		// All 16 AES block bytes are filled with the checksum, then the front is overwritten with
		// the salt. A 5-byte salt leaves bytes 5 to 15 as checksum, while a salt of 16 or more
		// bytes fills the whole IV.
		Arrays.fill(iv, checksum(salt));
		System.arraycopy(salt, 0, iv, 0, Math.min(salt.length, iv.length));
		IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
		cipher.init(mode, keySpecification, ivParamSpec);
		return cipher;
	}

	private static final byte checksum(byte[] data) {
		// Null or empty data yields the fixed start value. Otherwise the last byte seeds the sum,
		// each byte is added and the carry above 8 bits is folded back and masked to 0..255. For
		// {1, 2}: start 2, then 3, then 5.
		byte checksum = '>';
		if (data != null && data.length != 0) {
			int cs = data[data.length - 1];
			for (byte d : data) {
				cs = cs + d;
				cs = (cs + (cs >>> 8) & 0xFF);
			}
			checksum = (byte) cs;
		}
		return checksum;
	}

}
