package com.nokia.odnp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.LongBuffer;

/**
 * Service interface for obfuscating/serializing data.
 */

public interface SecureCodec
	{
	/**
	 * Returns identifier of this codec.
	 * @return codec identifier.
	 */

	public String getId();

	/**
	 * Computes HMAC-MD5 hash of @p message, encoded with the platform's default charset.
	 * @param message string value representing message to compute hash of.
	 * @return hash value of message determined by its content only or @c null if hash cannot be computed for any
	 * reason.
	 */

	public LongBuffer computeHash(String message);

	/**
	 * Stream write action that writes data out to given stream.
	 */

	public interface WriteAction
		{
		/**
		 * Write data to given stream.
		 * @param out output stream to write to.
		 */

		public void write(DataOutputStream out);
		}

	/**
	 * Stream read action that reads data from given stream.
	 */

	public interface ReadAction
		{
		/**
		 * Read data from given stream.
		 * @param in input stream to read from.
		 */

		public void read(DataInputStream in);
		}

	/**
	 * Applies read access to data provided with secure codec.
	 * @param data data to deserialize during call to @p action.
	 * @param action read action to run on secure codec.
	 */

	public void deserialize(byte[] data, ReadAction action);

	/**
	 * Applies write access to data provided with secure codec.
	 * @param action write action to run on secure codec.
	 * @return data serialized with secure codec during call to @p action or @c null if no cipher is available.
	 */

	public byte[] serialize(WriteAction action);

	/**
	 * Encrypts given data read and returns encrypted data.
	 * @param in input data to encrypt.
	 * @return encrypted data input or @c null if no cipher is available.
	 */

	public byte[] encrypt(byte[] in);

	/**
	 * Decrypts given data read and returns decrypted data.
	 * @param in input data to decrypt.
	 * @return decrypted data.
	 */

	public byte[] decrypt(byte[] in);
	}
