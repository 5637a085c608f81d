/*
 * Builds SecureCodec instances that encrypt with AES/CBC/PKCS5Padding and hash with HMAC-MD5. Each
 * CipherConfig derives its key with PBKDF2 from a fixed password, using its name as salt, and
 * builds its IV by repeating the name's bytes. The same name therefore always yields the same key
 * and IV, so data written under it can be decoded later by a new factory. The device config is
 * named after the device id and the global config "global". Each codec gets its own Mac and Cipher
 * objects, while the key and IV are cached in the config they share.
 */
package com.nokia.odnp.util;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Secure codec factory.
 */

public class SecureCodecFactory
	{
	// Password of cache data encryption, shared by all the implementations of this class.
	private static final String CACHE_KEY_PASSWORD = "CACHE_KEY_PASSWORD_PLACEHOLDER";

	// Symmetric key defining scope of cache protection. One config is derived from device id, another one is
	// shared.
	private final CipherConfig deviceConfig; // config derived from device id
	private final CipherConfig globalConfig; // config shared by all devices

	/**
	 * The key and IV are built lazily on first use and then kept, so every cipher from one config
	 * shares them.
	 */
	class CipherConfig // configuration for secure codecs
		{
		Key key; // shared secret key used by secure codecs
		AlgorithmParameterSpec iv; // initialization vectors shared by all cipher instances
		final String name; // object name

		CipherConfig(String name)
			{
			// A null or empty device id falls back to "unknown", which also keeps the name
			// non-empty as repeatToLength requires.
			this.name = (name == null || name.length() == 0) ? "unknown" : name;
			}

		Cipher getEncryptCipher()
			{
			return createCipher(Cipher.ENCRYPT_MODE);
			}

		Cipher getDecryptCipher()
			{
			return createCipher(Cipher.DECRYPT_MODE);
			}

		Mac createMac()
			{
			try
				{
				Mac mac = Mac.getInstance("HmacMD5");
				// Any failure here, key derivation included, yields null, and computeHash then
				// returns null.
				mac.init(getOrCreateKey());
				return mac;
				}
			catch (Exception e)
				{
				return null;
				}
			}

		Cipher createCipher(int mode)
			{
			try
				{
				Cipher cipher;
				// From API level 18 the "BC" provider is requested by name. Earlier versions take
				// the default provider.
				if (Build.VERSION.SDK_INT >= 18)
					cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
				else
					cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				// AES has a 16-byte block, so the IV is 16 bytes. Any exception during lookup or
				// init yields null, which the codec methods check.
				cipher.init(mode, getOrCreateKey(), getOrCreateIv(cipher.getBlockSize()));
				return cipher;
				}
			catch (Exception e)
				{
				return null;
				}
			}

		String getName()
			{
			return name;
			}

		private Key getOrCreateKey() throws NoSuchAlgorithmException, InvalidKeySpecException
			{
			if (key == null)
				key = new SecretKeySpec(deriveKey(name.getBytes()), "AES");
			return key;
			}

		private AlgorithmParameterSpec getOrCreateIv(int size)
			{
			if (iv == null)
				iv = new IvParameterSpec(repeatToLength(size, name.getBytes()));
			return iv;
			}
		}

	/**
	 * Initializes this factory with device-local cipher config.
	 * @param context Mandatory android context, used to derive per device cipher settings.
	 */

	public SecureCodecFactory(Context context)
		{
		// The one-argument form reads the device id from LocationSettings.
		this(context, LocationSettings.getStringSetting(context, LocationSettings.SettingKey.ANDROID_ID));
		}

	/**
	 * Initializes this factory.
	 * @param context android context.
	 * @param deviceId Optional device ID, used to derive per device cipher settings.
	 */

	public SecureCodecFactory(Context context, String deviceId)
		{
		this.deviceConfig = new CipherConfig(deviceId);
		this.globalConfig = new CipherConfig("global");
		}

	/**
	 * Returns codec instance to be used on per device basis. The generated codec instances are full access objects
	 * usable for read and write operations. It is responsibility of the user to synchronize access to codecs from
	 * multiple threads.
	 * @return codec instance to be used on per device basis.
	 */

	public SecureCodec getDeviceCodec()
		{
		return createCodec(deviceConfig);
		}

	/**
	 * Returns codec instance sharing its cipher config among all devices. The generated codec instances are full
	 * access objects usable for read and write operations. It is responsibility of the user to synchronize access
	 * to codecs from multiple threads.
	 * @return codec instance with shared cipher config.
	 */

	public SecureCodec getGlobalCodec()
		{
		return createCodec(globalConfig);
		}

	/**
	 * Creates a secure codec used for cache encoding/decoding. Stream errors are rethrown unchecked.
	 * @param config cipher config to be used for created codec.
	 * @return cache codec created on AES cipher.
	 */

	private SecureCodec createCodec(final CipherConfig config)
		{
		return new SecureCodec()
			{
			// Created once per codec instance. A Mac or Cipher that could not be created stays
			// null, and each operation below has its own fallback.
			Mac mac = config.createMac();
			final Cipher encryptCipher = config.getEncryptCipher();
			final Cipher decryptCipher = config.getDecryptCipher();

			@Override
			public LongBuffer computeHash(String message)
				{
				// HMAC-MD5 gives 16 bytes, read as two big-endian longs. doFinal also resets the
				// Mac for the next call. A null message throws.
				return mac != null ? ByteBuffer.wrap(mac.doFinal(message.getBytes())).asLongBuffer() : null;
				}

			@Override
			public byte[] serialize(WriteAction action)
				{
				try
					{
					if (encryptCipher != null)
						{
						ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(1024);
						CipherOutputStream enc = new CipherOutputStream(bytesOut, encryptCipher);
						DataOutputStream out = new DataOutputStream(enc);
						try
							{
							action.write(out);
							}
						finally
							{
							// Closing the chain makes CipherOutputStream call doFinal and emit the
							// final padded block, so toByteArray must come after close. This also
							// resets the cipher for reuse with the same key and IV. The output is
							// the plaintext length rounded up to the next multiple of 16, so 20
							// bytes give 32 and 16 bytes give 32.
							out.close();
							}
						return bytesOut.toByteArray();
						}
					else
						return null;
					}
				catch (IOException e)
					{
					throw sneakyThrow(e);
					}
				}

			@Override
			public void deserialize(byte[] data, ReadAction action)
				{
				try
					{
					// With no decrypt cipher, the action is never called and the method returns
					// silently.
					if (decryptCipher != null)
						{
						ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
						CipherInputStream dec = new CipherInputStream(bytesIn, decryptCipher);
						DataInputStream in = new DataInputStream(dec);
						try
							{
							action.read(in);
							}
						finally
							{
							in.close();
							}
						}
					}
				catch (IOException e)
					{
					throw sneakyThrow(e);
					}
				}

			@Override
			public byte[] encrypt(byte[] in)
				{
				// Encrypts the whole array. A null array throws NullPointerException on length.
				return encrypt(in, 0, in.length);
				}

			public byte[] encrypt(byte[] in, int off, int len)
				{
				try
					{
					if (encryptCipher != null)
						{
						ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(1024);
						CipherOutputStream enc = new CipherOutputStream(bytesOut, encryptCipher);
						DataOutputStream out = new DataOutputStream(enc);
						try
							{
							out.write(in, off, len);
							}
						finally
							{
							out.close();
							}
						return bytesOut.toByteArray();
						}
					else
						return null;
					}
				catch (IOException e)
					{
					throw sneakyThrow(e);
					}
				}

			@Override
			public byte[] decrypt(byte[] in)
				{
				try
					{
					ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
					// Without a decrypt cipher an empty array is returned, unlike encrypt, which
					// returns null.
					if (decryptCipher != null)
						{
						ByteArrayInputStream bytesIn = new ByteArrayInputStream(in);
						CipherInputStream dec = new CipherInputStream(bytesIn, decryptCipher);
						DataInputStream decIn = new DataInputStream(dec);
						try
							{
							byte[] buf = new byte[1024];
							for (;;)
								{
								// Reads 1024-byte chunks until end of stream. Closing in finally
								// lets the cipher finish and reset.
								int length = decIn.read(buf);
								if (length == -1)
									break;
								bytesOut.write(buf, 0, length);
								}
							bytesOut.flush();
							}
						finally
							{
							decIn.close();
							}
						}
					return bytesOut.toByteArray();
					}
				catch (IOException e)
					{
					throw sneakyThrow(e);
					}
				}

			@Override
			public synchronized String getId()
				{
				// The id is the config name, which DbUtils.computeKey mixes into database keys.
				return config.getName();
				}
			};
		}

	/**
	 * Derives encryption key from @p salt using PBKDF2 with HMAC-SHA1.
	 * @param salt arbitrary salt.
	 * @return encryption key derived from @p salt byte sequence.
	 * @throws NoSuchAlgorithmException.
	 * @throws InvalidKeySpecException.
	 */

	private static byte[] deriveKey(byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException
		{
		// Uses 1000 PBKDF2 iterations and produces 128 bits. The salt is the config name's bytes
		// in the platform default charset.
		KeySpec spec = new PBEKeySpec(CACHE_KEY_PASSWORD.toCharArray(), salt, 1000, 128);
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		SecretKey secretKey = factory.generateSecret(spec);
		return secretKey.getEncoded();
		}

	/**
	 * Prepares byte buffer of given desired length, repeating @p content as many times as needed to fill the
	 * buffer.
	 * @param length desired length of byte buffer.
	 * @param content non-empty bytes to be copied sequentially to output buffer.
	 * @return @p length long byte buffer filled with @p content sequence.
	 */

	private static byte[] repeatToLength(int length, byte[] content)
		{
		byte[] buf = new byte[length];
		int bytesLeft = buf.length;
		while (bytesLeft > 0)
			{
			// Each pass copies at most one full copy of content. An empty content would make
			// toCopy zero and loop forever, which CipherConfig's non-empty name rules out.
			int toCopy = Math.min(content.length, bytesLeft);
			System.arraycopy(content, 0, buf, buf.length - bytesLeft, toCopy);
			bytesLeft -= toCopy;
			}
		return buf;
		}

	/**
	 * Rethrows given throwable without declaring it.
	 * @param t throwable to rethrow.
	 * @return never returns.
	 */

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
		{
		// The unchecked cast is erased, so a checked IOException leaves the codec methods without
		// being declared.
		throw (T)t;
		}
	}
